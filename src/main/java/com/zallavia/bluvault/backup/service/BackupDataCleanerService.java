/*
 * Declares the cleanup of backup metadata. It covers policy-based expiry of versions, paging
 * through a user's backup files, and finding the backup files no live image refers to. It also
 * removes the records of a deleted user or device, and lets callers check whether a user's removal
 * is complete.
 */
package com.zallavia.bluvault.backup.service;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import java.util.List;
import org.bson.types.ObjectId;

public interface BackupDataCleanerService {

	void deleteBackupFileByPolicy(Cloud cloud);

	long getCountOfODTable(int cloudId, String cloudName, String userName);

	List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int page);

	List<ObjectId> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<ObjectId> backupIds);

	void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName, List<BackupFile> filesToDelete);

	void deleteDBEntriesForDeletedUser(int cloudId, String cloudName, String userName);

	void dereferenceChunksInBackupImages(int cloudId, String cloudName, String userName, Device device);

	void deleteDBEntriesForDeletedDevice(int cloudId, Device device);

	boolean isDeletedUserCleaned(int cloudId, String cloudName, String userName);
}
