package com.zallavia.bp.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.CloudCapParameter;
import com.zallavia.pcbd.domain.BackupPolicy;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupPolicyServiceImpl implements BackupPolicyService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<BackupPolicy> getMspBackupPoliciesForActiveSubscription(int cloudId) {
		throw new UnsupportedOperationException("BackupPolicyService.getMspBackupPoliciesForActiveSubscription");
	}

	@Override
	public CloudCapParameter mspCalculateBackupPoliciesParameter(int cloudId) {
		// each policy document carries the storage (MB), servers and users allotted to it
		CloudCapParameter total = new CloudCapParameter();
		for (CloudCapParameter policy : mongoTemplate.find(query(where("cloudId").is(cloudId).and("active").is(true)),
				CloudCapParameter.class, "backupPolicy")) {
			total.setStorageSizeInMb(total.getStorageSizeInMb() + policy.getStorageSizeInMb());
			total.setServerCount(total.getServerCount() + policy.getServerCount());
			total.setUserCount(total.getUserCount() + policy.getUserCount());
		}
		return total;
	}
}
