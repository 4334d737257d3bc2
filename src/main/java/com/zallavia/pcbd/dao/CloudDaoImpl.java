package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.CloudProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDaoImpl implements CloudDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		throw new UnsupportedOperationException("CloudDao.getCloudProperties");
	}
}
