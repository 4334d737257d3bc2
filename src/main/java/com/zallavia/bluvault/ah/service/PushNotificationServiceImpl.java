/*
 * Records push notifications as plain documents in the pushNotification collection, one insert per
 * call, through an injected MongoTemplate.
 */
package com.zallavia.bluvault.ah.service;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class PushNotificationServiceImpl implements PushNotificationService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void saveNotificationToDatabase(int cloudId, String cloudName, int notificationType, String userName) {
		// The creation time comes from the server clock at insert time, in epoch milliseconds, not
		// from the caller.
		mongoTemplate.insert(new Document("cloudId", cloudId).append("cloudName", cloudName).append("notificationType", notificationType)
				.append("userName", userName).append("createdTimestamp", System.currentTimeMillis()), "pushNotification");
	}
}
