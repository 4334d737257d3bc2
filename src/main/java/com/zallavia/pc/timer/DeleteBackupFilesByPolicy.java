/*
 * Runs as a Quartz job that walks the clouds returned by the license service. For each cloud whose
 * "deleteBackupDataByPolicyTrigger" flag is on in the cloud config registry, it hands the cloud to
 * the backup cleaner service for policy-based deletion of backup files. The registry is
 * field-autowired and also has a setter, while both services are set only through setters, so all
 * three must be in place before the first run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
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
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not start a second run of this job while one is still going, and it stores the job
 * data map back after each run, though executeInternal never reads the context.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeleteBackupFilesByPolicy extends QuartzJobBean implements
		StatefulJob {
	private static Logger logger = LogManager
			.getLogger(DeleteBackupFilesByPolicy.class);

	private BackupDataCleanerService backupDataCleanerService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	private LicenseService licenseService;

	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public BackupDataCleanerService getBackupDataCleanerService() {
		return backupDataCleanerService;
	}

	public void setBackupDataCleanerService(
			BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}
	

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		logger.debug("@@@ deleteBackupDataByPolicyTrigger JOB STARTED...");
		List<Cloud> clouds = licenseService.getClouds();
		// Nothing here catches exceptions, so a failure for one cloud ends the run and the later
		// clouds wait for the next trigger.
		for(Cloud cloud : clouds){
			if (!registry.get(cloud.getCloudId()).isJobEnabled("deleteBackupDataByPolicyTrigger")) {
				logger.debug("deleteBackupDataByPolicyTrigger ............... disabled");
				continue;
			}
			backupDataCleanerService.deleteBackupFileByPolicy(cloud);
		}		
	}

}
