package com.zallavia.bluvault.settings.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SupportServiceImpl implements SupportService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteOldSupportLogs(int cloudId, int noOfDays) {
		throw new UnsupportedOperationException("SupportService.deleteOldSupportLogs");
	}
}
