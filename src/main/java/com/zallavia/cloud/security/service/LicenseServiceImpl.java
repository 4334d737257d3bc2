package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class LicenseServiceImpl implements LicenseService {

	private static final Logger logger = LogManager.getLogger(LicenseServiceImpl.class);
	/** What updateLicenseFromZallaviaApi returns when the vendor gave no status or no usable licence. */
	private static final int STATUS_FAILED = -10;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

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
		// local: the licence as stored with the cloud, read afresh
		CloudLicenseTo cloudLicenseTo = new CloudLicenseTo();
		cloudLicenseTo.setCloud(mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class));
		return cloudLicenseTo;
	}

	/**
	 * Asks the vendor's licence API for the cloud's licence. Only a licence key that the vendor sends
	 * back is stored (in the key file and with the cloud); a refusal or an error returns its status, or
	 * STATUS_FAILED, and changes nothing.
	 */
	@Override
	public int updateLicenseFromZallaviaApi(String cloudName) {
		Cloud cloud = mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class);
		if (cloud == null) {
			return STATUS_FAILED;
		}
		Map<String, String> request = new HashMap<>();
		request.put("cloudName", cloudName);
		request.put("licenseKey", cloud.getLicenseKey());
		try {
			ResponseEntity<String> answer = new RestTemplate().postForEntity(
					ParaMailHelperConstant.getProperty("vendorApiUrl") + "/license/update", request, String.class);
			String licenseKey = answer.getBody();
			if (StringUtils.isEmpty(licenseKey) || StringUtils.isEmpty(cloud.getLicenseKeyFileName())) {
				logger.error("No licence key for cloud " + cloudName + " in the vendor's answer");
				return STATUS_FAILED;
			}
			File keyFile = new File(registry.get(cloud.getCloudId()).value("licenseKeyFolder", "/zallavia/license"),
					cloud.getLicenseKeyFileName());
			Files.writeString(keyFile.toPath(), licenseKey);
			mongoTemplate.updateFirst(query(where("cloudId").is(cloud.getCloudId())),
					Update.update("licenseKey", licenseKey), Cloud.class);
			return answer.getStatusCode().value();
		} catch (HttpStatusCodeException e) {
			logger.error("Licence update of cloud " + cloudName + " refused: " + e.getStatusCode());
			return e.getStatusCode().value();
		} catch (RestClientException | IOException e) {
			logger.error("Licence update of cloud " + cloudName + " failed: " + e);
			return STATUS_FAILED;
		}
	}

	/** Registers the clouds stored since the start, so that the jobs find their settings. */
	@Override
	public void reInitialiseCloudMappings() {
		for (Cloud cloud : getClouds()) {
			registry.register(cloud.getCloudId());
		}
	}
}
