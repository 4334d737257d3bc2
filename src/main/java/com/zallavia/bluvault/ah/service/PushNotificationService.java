/*
 * Declares the one call that records a push notification for a user of a cloud.
 */
package com.zallavia.bluvault.ah.service;

public interface PushNotificationService {

	void saveNotificationToDatabase(int cloudId, String cloudName, int notificationType, String userName);
}
