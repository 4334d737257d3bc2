/*
 * For each enabled cloud the job first counts the latest file revisions, then calls the revision
 * delete in batches of 500, and finally records a task through saveTask. Clouds whose
 * "deleteTimerTrigger" flag is off, or whose base path is missing, are skipped.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.rf.service.DeleteTimerService;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz job that deletes older file revisions for every cloud whose storage
 * base path is attached.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeleteFileTimerImpl extends QuartzJobBean {

	private Logger logger = LogManager.getLogger(DeleteFileTimerImpl.class);
	private DeleteTimerService deleteTimerService;
	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setDeleteTimerService(DeleteTimerService deleteTimerService) {
		this.deleteTimerService = deleteTimerService;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		// A null cloud list ends the run quietly; an empty list runs no iterations.
		if(clouds == null){
			return;
		}
		int limit=500;
		for(Cloud cloud : clouds){		
			if (!registry.get(cloud.getCloudId()).isJobEnabled("deleteTimerTrigger")) {
				logger.debug("DeleteFileTimerImpl ........ disabled");
				continue;
			}
			if(!checkIfDeviceIsAttached(cloud.getCloudId(),cloud.getCloudName())) {
				continue;
			}
			Long fileRevisionCount = deleteTimerService.getCountOfAllLatestFileRevisions(cloud.getCloudId(), cloud.getCloudName(),cloud.getVersioningEnabled());
			// The loop counter only sets how many batch calls are made, since every call passes
			// offset 0 and limit 500: a count of 1200 gives calls at i = 0, 500 and 1000, three in
			// all, and a count of 0 gives none.
			for(int i=0;i<fileRevisionCount;i+=limit){
				deleteTimerService.deleteOlderFileRevisionsBasedOnRevisionCount(cloud.getCloudId(), cloud.getCloudName(), cloud, cloud.getVersioningEnabled(), 0, limit);
			}
			// saveTask runs after the batches even when no revisions were counted.
			deleteTimerService.saveTask(cloud.getCloudId(), cloud.getCloudName());
		}
	}
	
	/**
	 * Treats the cloud's storage as attached when the folder base path that the registry gives for
	 * this cloud name exists on the local file system; no other check is made.
	 */
	protected boolean checkIfDeviceIsAttached(int cloudId, String cloudName) {
		if (new File(
				registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)).exists()) {
			return true;
		}
		return false;
	}
}
