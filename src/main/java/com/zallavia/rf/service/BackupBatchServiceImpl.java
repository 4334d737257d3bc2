package com.zallavia.rf.service;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupBatchServiceImpl implements BackupBatchService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupBatch> getAllBackupBatchForStatus(int cloudId, String cloudName, String status) {
		throw new UnsupportedOperationException("BackupBatchService.getAllBackupBatchForStatus");
	}

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device) {
		throw new UnsupportedOperationException("BackupBatchService.getLastBackupOnly");
	}

	@Override
	public void cleanBackupBatchForDeviceUUID(int cloudId, String deviceUUID, int noOfBackupBatchToKeep) {
		throw new UnsupportedOperationException("BackupBatchService.cleanBackupBatchForDeviceUUID");
	}
}
