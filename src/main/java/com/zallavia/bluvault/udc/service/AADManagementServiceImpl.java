package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class AADManagementServiceImpl implements AADManagementService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public boolean checkTokenExpired(int cloudId) {
		throw new UnsupportedOperationException("AADManagementService.checkTokenExpired");
	}

	@Override
	public AADAuthorizationToken getAADAuthorizationToken(int cloudId) {
		throw new UnsupportedOperationException("AADManagementService.getAADAuthorizationToken");
	}

	@Override
	public IdentityProviderSettingsElement getAADCredentials(int cloudId) {
		throw new UnsupportedOperationException("AADManagementService.getAADCredentials");
	}

	@Override
	public void synUserAttributes(Cloud cloud) {
		throw new UnsupportedOperationException("AADManagementService.synUserAttributes");
	}

	@Override
	public void syncNewUserAttributes(Cloud cloud) {
		throw new UnsupportedOperationException("AADManagementService.syncNewUserAttributes");
	}

	@Override
	public void syncGmailGroups(Cloud cloud) {
		throw new UnsupportedOperationException("AADManagementService.syncGmailGroups");
	}

	@Override
	public void syncOktaGroups(Cloud cloud) {
		throw new UnsupportedOperationException("AADManagementService.syncOktaGroups");
	}

	@Override
	public void syncOneLoginGroups(Cloud cloud) {
		throw new UnsupportedOperationException("AADManagementService.syncOneLoginGroups");
	}
}
