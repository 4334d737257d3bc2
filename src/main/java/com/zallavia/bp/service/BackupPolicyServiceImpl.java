package com.zallavia.bp.service;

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
		throw new UnsupportedOperationException("BackupPolicyService.mspCalculateBackupPoliciesParameter");
	}
}
