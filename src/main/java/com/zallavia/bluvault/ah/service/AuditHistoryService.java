/*
 * Declares the audit-history operations: writing one audit record per action, and removing a
 * cloud's audit and unusual-activity records older than a timestamp.
 */
package com.zallavia.bluvault.ah.service;

public interface AuditHistoryService {

	void cleanAuditHistoryByTimeStamp(int cloudId, String cloudName, long timestamp);

	void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timestamp);

	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, String device, long timestamp, int actionType);
}
