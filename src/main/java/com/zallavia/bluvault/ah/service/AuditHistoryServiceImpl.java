/*
 * Keeps audit history in MongoDB through an injected MongoTemplate. One insert writes a flat
 * document per action into the auditHistory collection, and two cleanups remove a cloud's
 * documents older than a cutoff from auditHistory and unusualActivity. The methods share no state
 * besides the template and may be called in any order.
 */
package com.zallavia.bluvault.ah.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class AuditHistoryServiceImpl implements AuditHistoryService {

	private static final String AUDIT_HISTORY = "auditHistory";

	private static final String UNUSUAL_ACTIVITY = "unusualActivity";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void cleanAuditHistoryByTimeStamp(int cloudId, String cloudName, long timestamp) {
		// The comparison is strictly less than, so a record whose timestamp equals the cutoff
		// stays; a cutoff of 1000 removes 999 but keeps 1000.
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp").lt(timestamp)), AUDIT_HISTORY);
	}

	@Override
	public void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timestamp) {
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp").lt(timestamp)), UNUSUAL_ACTIVITY);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, String device, long timestamp, int actionType) {
		// The field names written here must match those the cleanup queries filter on (cloudId,
		// timestamp), or the inserted records would never be removed.
		mongoTemplate.insert(new Document("cloudId", cloudId).append("cloudName", cloudName).append("action", action)
				.append("actionBy", actionBy).append("actionOn", actionOn).append("device", device)
				.append("timestamp", timestamp).append("actionType", actionType), AUDIT_HISTORY);
	}
}
