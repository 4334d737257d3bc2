package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.ApiGateWayProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class EventHubDaoImpl implements EventHubDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		// Null when the cloud has none; the jobs then send the report request without a token.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), ApiGateWayProperties.class);
	}
}
