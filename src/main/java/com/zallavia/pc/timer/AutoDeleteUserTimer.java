/*
 * Triggers automatic user deletion for each licensed cloud whose registry configuration enables
 * the job under the name autoDeleteUserTimerTrigger. A run walks the clouds returned by the
 * license service in order and hands each enabled one to the user management service, which does
 * all user-level work. Quartz annotations keep two runs from overlapping, and both services must
 * be set through their setters before the scheduler fires.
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
public class AutoDeleteUserTimer extends QuartzJobBean {

	private Logger logger = LogManager.getLogger(AutoDeleteUserTimer.class);
	
	private UserManagementService userManagementService;
	
	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job autoDeleteUserTimerTrigger .... ");
		// This is read on every run, so the clouds acted on are whatever the license service
		// reports at that moment.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
		    // Checked per cloud before any deletion. A disabled cloud is skipped, and the
		    // clouds after it are still processed.
		    if(!(registry.get(cloud.getCloudId()).isJobEnabled("autoDeleteUserTimerTrigger"))) {
					logger.debug("autoDeleteUserTimerTrigger ............. disabled");
					continue;
				}
			// No try/catch surrounds this call, so an exception for one cloud ends the run and the
			// clouds after it are not processed until the next firing.
			userManagementService.autoDeleteUser(cloud);
		}
		
		logger.debug("   end of job autoDeleteUserTimerTrigger .... ");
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
