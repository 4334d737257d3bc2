/*
 * Applies device policies for each licensed cloud whose registry entry enables
 * autoDeviceBlockerTimerTrigger. On each firing the clouds come from the license service. For each
 * enabled cloud, the user management service is called twice, first to block devices and then to
 * delete devices based on policy. Quartz annotations keep two runs from overlapping, and the
 * services must be set through their setters before the first run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AutoDeviceBlockerTimer extends QuartzJobBean {

	private Logger logger = LogManager.getLogger(AutoDeviceBlockerTimer.class);
	
	private UserManagementService userManagementService;
	
	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}


	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		logger.debug("   start of job autoDeviceBlockerTimerTrigger .... ");
		List<Cloud> clouds = licenseService.getClouds();
		// Clouds are handled one at a time in list order. A cloud's block and delete calls both
		// finish before the next cloud is checked.
		for (Cloud cloud : clouds) {
			// A disabled cloud is skipped and the job moves on to the next cloud.
			if(!(registry.get(cloud.getCloudId()).isJobEnabled("autoDeviceBlockerTimerTrigger"))) {
				logger.debug("autoDeviceBlockerTimerTrigger ............. disabled");
				continue;
			}
			// The block pass always runs before the delete pass for the same cloud. An exception
			// in the block pass skips the delete pass and every later cloud in this run.
			userManagementService.autoDeviceBlockBasedOnPolicy(cloud);
			
			userManagementService.autoDeviceDeleteBasedOnPolicy(cloud);

		}
		logger.debug("   end of job autoDeviceBlockerTimerTrigger .... ");
	
	}

	
	/**
	 * @return the userManagementService
	 */
	public UserManagementService getUserManagementService() {
		return userManagementService;
	}

	
	
	/**
	 * @param userManagementService the userManagementService to set
	 */
	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	/**
	 * @return the licenseService
	 */
	public LicenseService getLicenseService() {
		return licenseService;
	}

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
}
