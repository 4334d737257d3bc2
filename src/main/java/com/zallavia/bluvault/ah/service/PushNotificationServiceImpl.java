package com.zallavia.bluvault.ah.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class PushNotificationServiceImpl implements PushNotificationService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void saveNotificationToDatabase(int cloudId, String cloudName, int notificationType, String userName) {
		throw new UnsupportedOperationException("PushNotificationService.saveNotificationToDatabase");
	}
}
