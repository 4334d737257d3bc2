package com.zallavia.bluvault.ah.service;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class AuditHistoryServiceImpl implements AuditHistoryService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void cleanAuditHistoryByTimeStamp(int cloudId, String cloudName, long timestamp) {
		throw new UnsupportedOperationException("AuditHistoryService.cleanAuditHistoryByTimeStamp");
	}

	@Override
	public void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timestamp) {
		throw new UnsupportedOperationException("AuditHistoryService.deleteUnusualActivityRecordsBasedOnTimeStamp");
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, String device, long timestamp, int actionType) {
		mongoTemplate.insert(new Document("cloudId", cloudId).append("cloudName", cloudName).append("action", action)
				.append("actionBy", actionBy).append("actionOn", actionOn).append("device", device).append("timestamp", timestamp)
				.append("actionType", actionType), "auditHistory");
	}
}
