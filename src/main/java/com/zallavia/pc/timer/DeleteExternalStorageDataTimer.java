/*
 * Runs as a Quartz job that, for each licensed cloud whose "deleteBackupDataTrigger" flag is on,
 * goes through every user of that cloud in user-name order and removes backup-file entries whose
 * backups are reported deleted. Each user's backup files are read page by page. Each page's ids go
 * to the cleaner service, which returns the ids of deleted backups, and the matching files go back
 * to the cleaner service to drop their entries and mark their chunks for deletion. The three
 * services come from setters and the registry is field-autowired.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DeleteExternalStorageDataTimer extends QuartzJobBean implements
		StatefulJob {
	private static Logger logger = LogManager
			.getLogger(DeleteExternalStorageDataTimer.class);
	private BackupDataCleanerService backupDataCleanerService;
	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	private UserManagementService userManagementService;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	public void setBackupDataCleanerService(
			BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		// Any exception is logged and swallowed, so it ends the whole run and skips the remaining
		// clouds and users, while executeInternal still returns normally to Quartz.
		try {
			List<Cloud> clouds = licenseService.getClouds();
			for(Cloud cloud : clouds){	
				if (!registry.get(cloud.getCloudId()).isJobEnabled("deleteBackupDataTrigger")) {
					logger.debug("DeleteExternalStorageDataTimer ............... disabled");
					continue;
				}
				getAllDeletedBackupImagesAndDeleteFromExternalStorage(cloud);
			}

			logger.debug("@@@@ Delete JOB ENDED...");
		} catch (Exception e) {
			logger.error("Exception : " + e.getMessage());
			logger.debug("Exception : " + e);
		}

	}

	

	private void getAllDeletedBackupImagesAndDeleteFromExternalStorage(
			Cloud cloud) {
		List<UserElement> users = userManagementService.getAllUsers(cloud.getCloudId(), cloud.getCloudName(), false, false);
		// Sorting by user name keeps the processing order the same from run to run.
		Collections.sort(users, new Comparator<UserElement>() {
			@Override
			public int compare(UserElement d1, UserElement d2) {
				return d1.getUserName().compareTo(d2.getUserName());
			}
		});
		for (UserElement user : users) {
			long count=backupDataCleanerService.getCountOfODTable(cloud.getCloudId(),cloud.getCloudName(), user.getUserName());
			// Pages 0 to lastPage are requested, where lastPage is count/300 once count exceeds
			// 300: a count of 300 requests page 0 only, 650 requests pages 0 to 2, and 600 also
			// requests pages 0 to 2, so the last page may come back empty, which the empty check
			// below tolerates.
			long lastPage=0;
			if(count>300){
				lastPage=count/300;
			}
			for(int i=0;i<=lastPage;i++){
				List<BackupFile> backupFiles = backupDataCleanerService
						.getBackupFiles(cloud.getCloudId(), cloud.getCloudName(),user.getUserName(),i);
				logger.debug(user.getUserName()+"<<<<<<<<<<user name backup  file list size>>>>>> for"+i+"is>>>"+backupFiles.size());
				if(CollectionUtils.isEmpty(backupFiles)){
					logger.debug("BackupList Size is zeroooooooooooooo");
				}else{
					// Only files whose ids the cleaner service reports as deleted backups pass
					// this filter, so the delete call below gets a subset of the page, possibly
					// empty.
					List<BackupFile> filesToDelete = checkWithBackupImageTableGetFilesToDelete(backupFiles,cloud,user.getUserName());
					logger.debug(user.getUserName()+"<<<<<<<<<<user name file list size after check with backup image table>>>>>> for"+i+"is>>>"+filesToDelete.size());
					backupDataCleanerService.deleteODTableEntriesAndMarkchunksToDelete(cloud.getCloudId(), cloud.getCloudName(),user.getUserName(),filesToDelete);
					
				}
			}
		}
	}

	/**
	 * Collects the page's ids in file order and asks the cleaner service which of them belong to
	 * deleted backups.
	 */
	private List<BackupFile> checkWithBackupImageTableGetFilesToDelete(
			List<BackupFile> backupFiles,Cloud cloud,String user) {
		List<ObjectId> objectIds = new ArrayList<>();
		for(BackupFile backupFile : backupFiles){
			objectIds.add(backupFile.getId());
		}
		List<ObjectId> deletedBackupIds = backupDataCleanerService.getDeletedBackupIds(cloud.getCloudId(), cloud.getCloudName(), user, objectIds);
		return compareAndGetDeletedBackupFiles(deletedBackupIds,backupFiles);
	}

	/**
	 * Matches each returned id against the page by comparing string forms and keeps the order of
	 * deletedBackupIds. An id with no matching file is dropped, and the break adds at most one
	 * file per id; the cost is ids times files comparisons.
	 */
	private List<BackupFile> compareAndGetDeletedBackupFiles(
			List<ObjectId> deletedBackupIds, List<BackupFile> backupFiles) {
		List<BackupFile> deletedBackupFilesList = new ArrayList<BackupFile>();
		for(ObjectId backupId : deletedBackupIds){
			for(BackupFile backupFile : backupFiles){
				if(backupFile.getId().toString().contentEquals(backupId.toString())){
					deletedBackupFilesList.add(backupFile);
					break;
				}
			}
		}
		return deletedBackupFilesList;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

}
