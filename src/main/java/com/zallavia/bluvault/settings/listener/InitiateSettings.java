/*
 * Fills the CloudConfigRegistry. init walks the clouds the LicenseService returns and registers
 * each by id, and registerNewCloud does the same for a single cloud. Both use the registry passed
 * to the constructor.
 */
package com.zallavia.bluvault.settings.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

/** Registers every cloud of the installation in the CloudConfigRegistry at start. */
public class InitiateSettings {

	private static final Logger logger = LogManager.getLogger(InitiateSettings.class);

	private final LicenseService licenseService;
	private final CloudConfigRegistry registry;

	public InitiateSettings(LicenseService licenseService, CloudConfigRegistry registry) {
		this.licenseService = licenseService;
		this.registry = registry;
	}

	public void init() {
		for (Cloud cloud : licenseService.getClouds()) {
			registerNewCloud(cloud);
		}
	}

	public void registerNewCloud(Cloud cloud) {
		// Only the cloud id goes to the registry; the name appears only in the log line.
		registry.register(cloud.getCloudId());
		logger.info("Registered cloud " + cloud.getCloudId() + " " + cloud.getCloudName());
	}
}
