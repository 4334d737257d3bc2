package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Cloud;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class LicenseServiceImpl implements LicenseService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Cloud> getClouds() {
		return new ArrayList<>(mongoTemplate.findAll(Cloud.class));
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudPropertyElement properties = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), CloudPropertyElement.class,
				"cloudProperties");
		return properties == null ? new CloudPropertyElement() : properties;
	}

	@Override
	public CloudLicenseTo validateLicense(String cloudName) {
		// Read only: carries the stored cloud and never changes or extends its licence.
		CloudLicenseTo cloudLicenseTo = new CloudLicenseTo();
		cloudLicenseTo.setCloud(mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class));
		return cloudLicenseTo;
	}

	@Override
	public CloudLicenseTo validateLicenseNew(String cloudName) {
		throw new UnsupportedOperationException("LicenseService.validateLicenseNew");
	}

	@Override
	public int updateLicenseFromZallaviaApi(String cloudName) {
		throw new UnsupportedOperationException("LicenseService.updateLicenseFromZallaviaApi");
	}

	@Override
	public void reInitialiseCloudMappings() {
		throw new UnsupportedOperationException("LicenseService.reInitialiseCloudMappings");
	}
}
