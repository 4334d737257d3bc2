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
		// only an MSP sells its policies in packs
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("packs.subscriptionActive").is(true)),
				BackupPolicy.class);
	}

	@Override
	public CloudCapParameter mspCalculateBackupPoliciesParameter(int cloudId) {
		throw new UnsupportedOperationException("BackupPolicyService.mspCalculateBackupPoliciesParameter");
	}
}
