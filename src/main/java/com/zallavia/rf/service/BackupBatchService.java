/*
 * Contract for reading a cloud's backup batches by status or by device, and for trimming a
 * device's batch history to a fixed count.
 */
package com.zallavia.rf.service;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import java.util.List;

public interface BackupBatchService {

	List<BackupBatch> getAllBackupBatchForStatus(int cloudId, String cloudName, String status);

	BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device);

	void cleanBackupBatchForDeviceUUID(int cloudId, String deviceUUID, int noOfBackupBatchToKeep);
}
