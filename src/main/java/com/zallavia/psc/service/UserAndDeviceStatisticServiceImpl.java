package com.zallavia.psc.service;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class UserAndDeviceStatisticServiceImpl implements UserAndDeviceStatisticService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Device> getAllDevices(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getAllDevices");
	}

	@Override
	public List<BackupPolicy> getAllPolicies(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getAllPolicies");
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getDeviceBkpOverviewForDeviceUUID");
	}

	@Override
	public User getUserDetails(int cloudId, String userName) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getUserDetails");
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getDeviceInfoByUUID");
	}

	@Override
	public List<LatestDeviceBackupInfo> getAllLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getAllLatestDeviceBkpInfo");
	}

	@Override
	public List<Device> getNewlyCreatedAndModifiedDevices(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getNewlyCreatedAndModifiedDevices");
	}

	@Override
	public long getNumberOfDevicePresent(int cloudId, String cloudName, boolean deleted) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getNumberOfDevicePresent");
	}

	@Override
	public long getNumberOfUserPresent(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getNumberOfUserPresent");
	}
}
