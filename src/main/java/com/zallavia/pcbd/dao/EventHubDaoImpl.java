package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.ApiGateWayProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class EventHubDaoImpl implements EventHubDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		throw new UnsupportedOperationException("EventHubDao.getApiGateWayProperties");
	}
}
