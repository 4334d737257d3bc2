package com.zallavia.mt.service;

import com.zallavia.pcbd.domain.Cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class LdapServiceImpl implements LdapService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void autoMigrateUsersFormAD(Cloud cloud) {
		throw new UnsupportedOperationException("LdapService.autoMigrateUsersFormAD");
	}
}
