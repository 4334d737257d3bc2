package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.CloudProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDaoImpl implements CloudDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		CloudProperties cloudProperties = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), CloudProperties.class);
		// The jobs read the flag without a null check: a cloud without a document does not validate tokens.
		return cloudProperties == null ? new CloudProperties() : cloudProperties;
	}
}
