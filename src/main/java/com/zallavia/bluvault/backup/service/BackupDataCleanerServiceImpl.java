package com.zallavia.bluvault.backup.service;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupDataCleanerServiceImpl implements BackupDataCleanerService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteBackupFileByPolicy(Cloud cloud) {
		throw new UnsupportedOperationException("BackupDataCleanerService.deleteBackupFileByPolicy");
	}

	@Override
	public long getCountOfODTable(int cloudId, String cloudName, String userName) {
		throw new UnsupportedOperationException("BackupDataCleanerService.getCountOfODTable");
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int page) {
		throw new UnsupportedOperationException("BackupDataCleanerService.getBackupFiles");
	}

	@Override
	public List<ObjectId> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<ObjectId> backupIds) {
		throw new UnsupportedOperationException("BackupDataCleanerService.getDeletedBackupIds");
	}

	@Override
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName, List<BackupFile> filesToDelete) {
		throw new UnsupportedOperationException("BackupDataCleanerService.deleteODTableEntriesAndMarkchunksToDelete");
	}

	@Override
	public void deleteDBEntriesForDeletedUser(int cloudId, String cloudName, String userName) {
		throw new UnsupportedOperationException("BackupDataCleanerService.deleteDBEntriesForDeletedUser");
	}

	@Override
	public void dereferenceChunksInBackupImages(int cloudId, String cloudName, String userName, Device device) {
		throw new UnsupportedOperationException("BackupDataCleanerService.dereferenceChunksInBackupImages");
	}

	@Override
	public void deleteDBEntriesForDeletedDevice(int cloudId, Device device) {
		throw new UnsupportedOperationException("BackupDataCleanerService.deleteDBEntriesForDeletedDevice");
	}

	@Override
	public boolean isDeletedUserCleaned(int cloudId, String cloudName, String userName) {
		throw new UnsupportedOperationException("BackupDataCleanerService.isDeletedUserCleaned");
	}
}
