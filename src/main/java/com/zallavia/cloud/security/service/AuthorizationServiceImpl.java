package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class AuthorizationServiceImpl implements AuthorizationService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteAllExpiredTokensByUserBasedOnDevicesAllowed(int cloudId, String cloudName, User user, Cloud cloud) {
		throw new UnsupportedOperationException("AuthorizationService.deleteAllExpiredTokensByUserBasedOnDevicesAllowed");
	}

	@Override
	public void deleteAllLimitedValiditoryPeriodTokens(int cloudId, String cloudName, User user) {
		throw new UnsupportedOperationException("AuthorizationService.deleteAllLimitedValiditoryPeriodTokens");
	}
}
