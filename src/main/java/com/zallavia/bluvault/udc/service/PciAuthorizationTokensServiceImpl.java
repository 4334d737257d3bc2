package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class PciAuthorizationTokensServiceImpl implements PciAuthorizationTokensService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId) {
		throw new UnsupportedOperationException("PciAuthorizationTokensService.getMSGTokensForUserId");
	}

	@Override
	public boolean updateTokenForODBBackup(int cloudId) {
		throw new UnsupportedOperationException("PciAuthorizationTokensService.updateTokenForODBBackup");
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		throw new UnsupportedOperationException("PciAuthorizationTokensService.getPciAuthorizationTokensForUserId");
	}

	@Override
	public String getAccessTokenForOffice365(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens) {
		throw new UnsupportedOperationException("PciAuthorizationTokensService.getAccessTokenForOffice365");
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		throw new UnsupportedOperationException("PciAuthorizationTokensService.getAccessTokenForODBBackup");
	}
}
