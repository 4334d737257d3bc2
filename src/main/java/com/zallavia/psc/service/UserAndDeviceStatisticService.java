/*
 * Declares per-cloud lookups used for statistics: full lists of devices and backup policies,
 * single records found by device UUID or user name, latest-backup records of a device, and counts
 * of devices (split by a deleted flag) and of users.
 */
package com.zallavia.psc.service;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.User;
import java.util.List;

public interface UserAndDeviceStatisticService {

	List<Device> getAllDevices(int cloudId, String cloudName);

	List<BackupPolicy> getAllPolicies(int cloudId, String cloudName);

	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	User getUserDetails(int cloudId, String userName);

	Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID);

	List<LatestDeviceBackupInfo> getAllLatestDeviceBkpInfo(int cloudId, String deviceUUID);

	List<Device> getNewlyCreatedAndModifiedDevices(int cloudId, String cloudName);

	long getNumberOfDevicePresent(int cloudId, String cloudName, boolean deleted);

	long getNumberOfUserPresent(int cloudId, String cloudName);
}
