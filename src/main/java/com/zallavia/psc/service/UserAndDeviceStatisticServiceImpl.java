/*
 * Answers the statistics lookups with MongoTemplate queries keyed by cloudId. Where a collection
 * name is passed it is used; otherwise the collection mapped for the class applies. Single-record
 * lookups return null when nothing matches, and list lookups return an empty list. Counts treat a
 * record as not deleted unless its deleted field is exactly true.
 */
package com.zallavia.psc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

public class UserAndDeviceStatisticServiceImpl implements UserAndDeviceStatisticService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Device> getAllDevices(int cloudId, String cloudName) {
		// Returns every device of the cloud, deleted ones included, because no deleted filter is
		// applied.
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), Device.class, "device");
	}

	@Override
	public List<BackupPolicy> getAllPolicies(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), BackupPolicy.class, "backupPolicy");
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		// findOne returns null when no overview matches, and only one document when several share
		// the pair.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("deviceUUID").is(deviceUUID)),
				DeviceBackupOverView.class, "deviceBackupOverView");
	}

	@Override
	public User getUserDetails(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), User.class, "user");
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("deviceUUID").is(deviceUUID)), Device.class,
				"device");
	}

	@Override
	public List<LatestDeviceBackupInfo> getAllLatestDeviceBkpInfo(int cloudId, String deviceUUID) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceUUID").is(deviceUUID)),
				LatestDeviceBackupInfo.class, "latestDeviceBackupInfo");
	}

	@Override
	public List<Device> getNewlyCreatedAndModifiedDevices(int cloudId, String cloudName) {
		// Always throws UnsupportedOperationException; nothing is queried.
		throw new UnsupportedOperationException("UserAndDeviceStatisticService.getNewlyCreatedAndModifiedDevices");
	}

	@Override
	public long getNumberOfDevicePresent(int cloudId, String cloudName, boolean deleted) {
		// The deleted clause is left open here so that one of two operators can finish it below.
		Criteria criteria = where("cloudId").is(cloudId).and("deleted");
		// deleted=true counts only documents whose deleted field is true; false uses ne(true),
		// which also counts documents with no deleted field, so the two counts add up to all the
		// cloud's devices.
		return mongoTemplate.count(query(deleted ? criteria.is(true) : criteria.ne(true)), Device.class);
	}

	@Override
	public long getNumberOfUserPresent(int cloudId, String cloudName) {
		// Uses the same not-deleted rule as the device count, so users with no deleted field are
		// counted.
		return mongoTemplate.count(query(where("cloudId").is(cloudId).and("deleted").ne(true)), User.class);
	}
}
