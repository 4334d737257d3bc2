/*
 * Answers backup-activity reports on incomplete batches. A report reason is mapped through
 * INCOMPLETE_REASONS to a list of error codes, and a batch is selected when its errorCode is in
 * that list and it started within the last noOfDays days. The display method builds its criteria
 * from ReportQueries.batches and converts each batch to a BackupActivityHistoryElement. The count
 * is the size of the unmapped list returned by the other query.
 */
package com.zallavia.bluvault.backup.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.report.service.ReportQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

public class BackupServiceImpl implements BackupService {

	/** The error codes of the batches that did not complete, by reason. */
	private static final Map<String, List<String>> INCOMPLETE_REASONS = Map.of("INTERRUPTED", List.of("909", "912", "2304"),
			"PAUSED", List.of("1992", "1208"), "STOPPED", List.of("1207", "1209"), "EXITED", List.of("911"));

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement, boolean count) {
		// The reason lookup ignores case here: "paused" becomes PAUSED and selects codes 1992 and
		// 1208. An unknown reason gives an empty list, and an in-criterion on an empty list
		// matches no batch.
		List<String> errorCodes = INCOMPLETE_REASONS.getOrDefault(StringUtils.upperCase(reportQueryElement.getReason()), List.of());
		// ReportQueries.batches supplies the base criteria for cloud, policy names and product
		// type, and the error-code and start-time conditions are added to it.
		Criteria criteria = ReportQueries.batches(mongoTemplate, cloud.getCloudId(), reportQueryElement.getPolicyNames(),
				reportQueryElement.getProductType()).and("errorCode").in(errorCodes).and("batchStartTimestamp")
				.gte(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays()));
		List<BackupActivityHistoryElement> elements = new ArrayList<>();
		// Sorted by start time ascending, so the oldest batch comes first.
		for (BackupBatch batch : mongoTemplate.find(query(criteria).with(Sort.by("batchStartTimestamp")), BackupBatch.class)) {
			BackupActivityHistoryElement element = new BackupActivityHistoryElement();
			// The ObjectId is exposed in its 24-character hex form.
			element.setBatchId(batch.getId().toHexString());
			element.setUserName(batch.getUserName());
			element.setDeviceName(batch.getDeviceName());
			element.setStatus(batch.getStatus());
			element.setErrorCode(batch.getErrorCode());
			element.setStartTimeInMillis(batch.getBatchStartTimestamp());
			// Both the raw milliseconds and a formatted time from ReportQueries.time are kept.
			element.setStartTime(ReportQueries.time(batch.getBatchStartTimestamp()));
			elements.add(element);
		}
		return elements;
	}

	@Override
	public List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		// With noOfDays 7, since is now minus 604,800,000 ms, and gte keeps a batch that started
		// exactly at since.
		long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		// Reads the backupBatch collection filtered on cloudId only, so the report's policy and
		// product filters do not apply here. The reason must equal a map key exactly, such as
		// PAUSED.
		return mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("batchStartTimestamp").gte(since)
				.and("errorCode").in(INCOMPLETE_REASONS.getOrDefault(reportQueryElement.getReason(), List.of()))), BackupBatch.class,
				"backupBatch");
	}

	@Override
	public long getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		// Loads every matching batch and returns the list size, so the count follows this unmapped
		// query and its filters.
		return getAllBackupBatchWthoutPagination(cloud, cloudName, page, reportQueryElement).size();
	}
}
