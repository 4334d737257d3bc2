package com.zallavia.bluvault.backup.service;

import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupServiceImpl implements BackupService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement, boolean count) {
		throw new UnsupportedOperationException("BackupService.getAllBackupBatchWthPagination");
	}

	@Override
	public List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("BackupService.getAllBackupBatchWthoutPagination");
	}

	@Override
	public long getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int page, ReportQueryElement reportQueryElement) {
		throw new UnsupportedOperationException("BackupService.getCountAllBackupBatchWthPagination");
	}
}
