/*
 * Runs as a Quartz job that, for each licensed cloud whose "deletedUserCleanerTrigger" flag is on,
 * cleans up after deleted users and deleted devices through the backup cleaner service. Both lists
 * are read from the user and device management services before either is processed. Each deleted
 * user then has its database entries removed. Each deleted device first has its chunks
 * dereferenced in backup images and then its database entries deleted. Services arrive through
 * setters, the registry by field autowiring, and any exception is logged and ends the run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeletedUserCleanerTimer extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(DeletedUserCleanerTimer.class);
	
	private BackupDataCleanerService backupDataCleanerService;
	private LicenseService licenseService;
	
	private UserManagementService userManagementService;
	
	private DeviceManagementService deviceManagementService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setBackupDataCleanerService( BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		try {
			List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {

				
				if (!registry.get(cloud.getCloudId()).isJobEnabled("deletedUserCleanerTrigger")) {
					logger.debug("DeletedUserCleanerTimer ........... disabled");
					continue;
				}
				
				logger.debug("deviceManagementService>>>"+deviceManagementService);
				
				List<DeletedUser> deletedUsers = userManagementService.getAllDeletedUsers(cloud.getCloudId(), cloud.getCloudName());
				// The device list is read once here, so changes made by the user loop do not alter
				// which devices this run processes.
				List<Device> deletedDevices = deviceManagementService.getAllDeletedDevicesOsTypeNotLikeGmailGdrive(cloud.getCloudId(), cloud.getCloudName());
				for (DeletedUser deletedUser : deletedUsers) {
					logger.debug(deletedUser.getUserName()+"<<<<<<<<<<username for delete");
					triggerJobToDeleteUserData(cloud.getCloudId(),cloud.getCloudName(),deletedUser.getUserName());
					deleteDevicePathForDeviceUUIDs(cloud,deletedUser);
				}
				// trigger chunk dereference job for the deleted devices (GDRIVE and GMAIL device types are excluded by the query)
				for (Device device : deletedDevices) {
					logger.debug("Inside device Block for deviceUUID :"
							+ device.getDeviceUUID());
					// Chunk dereferencing runs while the device's database entries still exist,
					// since their deletion comes right after; the user argument is null here.
					triggerChunkDereferenceJob(cloud.getCloudId(),cloud.getCloudName(),null,device);
					triggerJobToDeleteDeviceData(cloud.getCloudId(),device);
				} 
				
			}

			logger.debug("@@@@ Delete JOB ENDED...");
		} catch (Exception e) {
			// Catching everything means one failing cloud stops the rest of this run without
			// Quartz seeing an error; the stack trace goes to standard error as well as the log.
			e.printStackTrace();
			logger.debug("Exception for delete stack : " + e);
			logger.error("Exception for delete message: " + e.getMessage());
		}

	}
		
	/**
	 * Device-level dereferencing; its only caller passes a null user.
	 */
	private void triggerChunkDereferenceJob(int cloudId, String cloudName,String user,
			Device device) {
		backupDataCleanerService.dereferenceChunksInBackupImages(cloudId, cloudName,user,device);
	}
	
	private void deleteDevicePathForDeviceUUIDs(Cloud cloud, DeletedUser deletedUser) {
		List<String> deviceUUIDs = deletedUser.getDeviceUUIDs();
		deviceUUIDs.forEach(deviceUUID -> {});
		
	}

	/**
	 * Removes the database entries of one deleted user, identified by cloud id, cloud name and
	 * user name.
	 */
	private void triggerJobToDeleteUserData(int cloudId, String cloudName, String user) {
		backupDataCleanerService.deleteDBEntriesForDeletedUser(cloudId, cloudName,user);
		
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * Removes the database entries of one deleted device; unlike the user call it passes only the
	 * cloud id, not the cloud name.
	 */
	private void triggerJobToDeleteDeviceData(int cloudId, Device device) {
		backupDataCleanerService.deleteDBEntriesForDeletedDevice(cloudId,device);
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}
	
	private void deleteDevicePathForDeviceUUID(int cloudId, String cloudName,String deviceUUID) {
				
			String devicePath="/zallavia//"+cloudName+"/upload/"+deviceUUID;
			try {
				logger.debug("Deleting Device Files in PG , Path :"+devicePath);
				FileUtils.deleteDirectory(new File(devicePath));
			} catch (IOException e) {
				logger.debug(""+e);
				logger.error("Error in deleting Directory");
			}
		
	}

}
