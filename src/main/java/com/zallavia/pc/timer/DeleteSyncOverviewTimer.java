/*
 * Runs as a Quartz job that, for each licensed cloud whose "deleteSyncOverviewTrigger" flag is on
 * in the cloud config registry, asks the user management service to delete old sync overview
 * records. Only the cloud id is passed, and which records count as old is decided inside that
 * service. Both services are set through setters and the registry is field-autowired.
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
public class DeleteSyncOverviewTimer extends QuartzJobBean{

	private Logger logger = LogManager
			.getLogger(DeleteSyncOverviewTimer.class);
	
	
	
	private UserManagementService userManagementService;
	
	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	
	
	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}



	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {	
		// There is no null check or exception handling here, so a null list or a failure for one
		// cloud ends the run and the remaining clouds wait for the next trigger.
		List<Cloud> clouds =licenseService.getClouds();
		
		for(Cloud cloud: clouds){
			if (!registry.get(cloud.getCloudId()).isJobEnabled("deleteSyncOverviewTrigger")) {
				logger.debug("DeleteSyncOverviewTimer .......... disabled");
				continue;
			}
			logger.debug(" before deleting records in overview table .... ");
			userManagementService.deleteOldSyncOverView(cloud.getCloudId());
			logger.debug(" end of deleting records in overview table .... ");
		}
	}

	 
	
	
	
}
