package com.zallavia.bluvault.backup.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupServiceImpl implements BackupService {

	/** The error codes of each reason a backup stayed incomplete. */
	private static final Map<String, List<String>> REASON_CODES = Map.of("INTERRUPTED", List.of("909", "912", "2304"), "PAUSED",
			List.of("1992", "1208"), "STOPPED", List.of("1207", "1209"), "EXITED", List.of("911"));

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement, boolean count) {
		throw new UnsupportedOperationException("BackupService.getAllBackupBatchWthPagination");
	}

	@Override
	public List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reportQueryElement.getNoOfDays());
		return mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId()).and("batchStartTimestamp").gte(since)
				.and("errorCode").in(REASON_CODES.getOrDefault(reportQueryElement.getReason(), List.of()))), BackupBatch.class,
				"backupBatch");
	}

	@Override
	public long getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("BackupService.getCountAllBackupBatchWthPagination");
	}
}
