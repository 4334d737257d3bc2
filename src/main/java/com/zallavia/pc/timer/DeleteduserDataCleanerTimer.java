/*
 * Runs as a Quartz job that removes deleted users once their backup data has been cleaned. For
 * each licensed cloud with its deleted-user cleaner trigger enabled, it lists that cloud's deleted
 * users and asks the backup cleaner service whether each one's data is cleaned. It collects the
 * names that pass and removes them in one call at the end of that cloud's pass. Services arrive
 * through setters, the registry also by autowiring, and Quartz never runs two instances of this
 * job at once.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeleteduserDataCleanerTimer extends QuartzJobBean {
    
	private static Logger logger = LogManager.getLogger(DeleteduserDataCleanerTimer.class);
	/**
	 * Per-cloud configuration, read only to check whether this job is enabled for a given cloud.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	private BackupDataCleanerService backupDataCleanerService;

	private LicenseService licenseService;

	private UserManagementService userManagementService;

	public BackupDataCleanerService getBackupDataCleanerService() {
		return backupDataCleanerService;
	}

	public void setBackupDataCleanerService(BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}

	public UserManagementService getUserManagementService() {
		return userManagementService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("Remove Deleted User Cleaner Timer started .......");

		// Every cloud the license service returns is visited in turn. A null list would throw
		// before any cloud is handled.
		List<Cloud> clouds = licenseService.getClouds();
		List<String> removableUserNames = new ArrayList<String>();
		for (Cloud cloud : clouds) {
			// A cloud with this trigger disabled is skipped; the clouds after it are still checked.
			if (!registry.get(cloud.getCloudId()).isJobEnabled("deleteduserDataCleanerTrigger")) {
				logger.debug("DeleteduserDataCleanerTimer ............ disabled");
				continue;
			}
			List<DeletedUser> deletedUsers = userManagementService
					.getAllDeletedUsers(cloud.getCloudId(), cloud.getCloudName());
			userManagementService.getAllDeletedUsers(cloud.getCloudId());

			for (DeletedUser user : deletedUsers) {
				logger.debug("...deleteduser ...." + user.getUserName());
				// Only users whose data the cleaner service reports as cleaned become removable.
				// The others stay in the deleted list and are checked again on a later run.
				boolean isDeletedUserCleaned = backupDataCleanerService.isDeletedUserCleaned(cloud.getCloudId(),
						cloud.getCloudName(), user.getUserName());
				if (isDeletedUserCleaned) {
					// we should delete the user.

					removableUserNames.add(user.getUserName());
				}
				logger.debug("...deleteduser ...." + isDeletedUserCleaned);
			}
			// The removal call is skipped when no user qualified, so a cloud with nothing cleaned
			// makes no write.
			if (!CollectionUtils.isEmpty(removableUserNames)) {
				logger.debug("...deleteduser3 ....");
				userManagementService.removeUsersByName(cloud.getCloudId(), removableUserNames);
				logger.debug("...deleteduser4 ....");
			}

			// A fresh list for each cloud keeps names found in one cloud out of the next cloud's
			// removal call.
			removableUserNames = new ArrayList<String>();
		}
		logger.debug("Remove Deleted User Cleaner Timer completed .......");
	}

}
