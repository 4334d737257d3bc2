package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * For each cloud, adds up the file sizes under every mini cloud and allows or blocks upload to
 * that mini cloud against its quota, given in megabytes.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MCSizeCheckJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(MCSizeCheckJob.class);

	private LicenseService licenseService;

	private MiniCloudAccessControlService miniCloudAccessControlService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	 public void setRegistry(CloudConfigRegistry registry) {
			this.registry = registry;
		}

	// setter for license service instance
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public MiniCloudAccessControlService getMiniCloudAccessControlService() {
		return miniCloudAccessControlService;
	}

	public void setMiniCloudAccessControlService(MiniCloudAccessControlService miniCloudAccessControlService) {
		this.miniCloudAccessControlService = miniCloudAccessControlService;
	}

	/**
	 * A cloud with the job disabled is skipped. After every enabled cloud the job
	 * sleeps five minutes, even when the cloud has no mini clouds, so a run with N clouds lasts at
	 * least N times five minutes. An exception stops the remaining mini clouds of that cloud only.
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@@MCSizeCheckJob started ..... ");
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			if (registry.get(cloud.getCloudId()).isJobEnabled("mCSizeCheckJobTrigger")) {	
				logger.debug("@@@@MCSizeCheckJob started flag ..... ");
			}else {
				logger.debug("mCSizeCheckJobTrigger ........... disabled");
	    		continue;
			}
			int cloudId = cloud.getCloudId();
			MiniCloudElementList allMiniClouds = miniCloudAccessControlService.getAllMiniClouds(cloudId, cloud.getCloudName());

			if (allMiniClouds == null || CollectionUtils.isEmpty(allMiniClouds.getMiniClouds())) {
				// no miniclouds to check for this cloud
			} else {

				try {
					logger.debug("@@@@MCSizeCheckJob started ..... ");
					for (MiniCloudElement miniCloudElement : allMiniClouds.getMiniClouds()) {

						MiniCloud miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId,
								miniCloudElement.getMiniCloudName());
						long folderSize = 0L;
						// A mini cloud with an empty name keeps size 0 and gets no quota update.
						if (!StringUtils.isEmpty(miniCloudElement.getMiniCloudName())) {
							logger.debug("..........filepath..." + miniCloudElement.getMiniCloudName());
							List<BackUpImage> syncFolderList = new ArrayList<>();

							BackUpImage syncFile = miniCloudAccessControlService.getBackUpImageForMC(cloudId,
									miniCloud.getMiniCloudName(), miniCloud);
							if (syncFile != null) {
								syncFolderList.add(syncFile);
							}

								List<BackUpImage> subFolders = new ArrayList<>();
								// The walk starts at "ZallaVia", then the path separator, then the
								// mini cloud name.
								String filePath = "ZallaVia";
								filePath = filePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
										+ miniCloudElement.getMiniCloudName();
								// to get all child files and folders
								syncFileFolderRecursion(filePath, cloudId, subFolders,miniCloud);
								syncFolderList.addAll(subFolders);

								if (!CollectionUtils.isEmpty(syncFolderList)) {
									// Paths are put in a set so that the same device path and file
									// name is sized only once.
									Set<String> pathSet = new HashSet<>();

									for (BackUpImage backUpImage : syncFolderList) {
										String path = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();

										pathSet.add(path);

									}

									for (String path : pathSet) {
										List<BackUpImage> files = miniCloudAccessControlService
												.getAllChildFilesOfFolderMC(cloudId, "", path, false, miniCloud);

									long folderSpaceSize	= totalFileSize(cloud, files);
									folderSize = folderSize + folderSpaceSize;
									logger.debug("...path and size..." + path+"...."+folderSpaceSize+"..."+folderSize);
								}
							}
								
								int mcQuota=miniCloudElement.getMcQuota();
							// The quota is in megabytes: 100 gives 100*1024*1024 = 104857600
							// bytes. The 1024L keeps the product in long so large quotas do not
							// overflow int. A quota of 0 or less never blocks, and a size equal to
							// the limit is allowed.
							if(mcQuota >0 && folderSize >mcQuota*1024L*1024) {
								logger.debug("...disaallow for upload...."+mcQuota*1024L*1024+"....quota..."+folderSize);
								miniCloudAccessControlService.updateMiniCloudforQuota(cloudId, miniCloudElement.getMiniCloudName(), false);
							}else {
								logger.debug("...allowed for upload...."+mcQuota*1024L*1024+"....quota..."+folderSize);
								miniCloudAccessControlService.updateMiniCloudforQuota(cloudId, miniCloudElement.getMiniCloudName(), true);
							}
						}
						
						logger.debug("...overall size for minicloud.." + miniCloudElement.getMiniCloudName()+"..size.." + folderSize);
					}
					logger.debug("@@@@MCSizeCheckJob ended ..... ");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(" exception in MCSizeCheckJob ......." + e.getMessage());
					logger.trace("exception in MCSizeCheckJob ......." + e);
				}
				logger.debug("@@@@MCSizeCheckJob started ..... ");
			}
			try {
				logger.debug("...wait for 5 mins and retry...");
				// 300000 ms is five minutes. An interrupt only ends this wait early, and the loop
				// goes on to the next cloud.
				Thread.sleep(300000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}

}

	// returns the total size of the given files
	private long totalFileSize(Cloud cloud,List<BackUpImage> files) {
		long folderSize = 0L;
		for (BackUpImage backUpImage : files) {
			
			// Null entries and zero sizes add nothing, and an empty list gives 0.
			if (backUpImage != null
					&& backUpImage.getSize() != 0l) {
				
				folderSize = folderSize + backUpImage.getSize();
				
			}
		}

		return folderSize;
}

	/**
	 * Adds the children of filePath to the shared list, then recurses into each child using device
	 * path + "/" + file name, or the file name alone when the device path is empty. The walk ends
	 * where a lookup returns no children. Children are visited one after another, since they are
	 * all added to the one shared list.
	 */
	private void syncFileFolderRecursion(String filePath, int cloudId, List<BackUpImage> subFolders,MiniCloud miniCloud) {
		List<BackUpImage> syncFilesTemp = miniCloudAccessControlService.getAllChildFilesOfFolderMC(cloudId, "", filePath, true, miniCloud);
		subFolders.addAll(syncFilesTemp);
		if (!CollectionUtils.isEmpty(syncFilesTemp)) {
			syncFilesTemp.stream().forEach(syncFile -> {
				String devicePath = syncFile.getDevicePath() + "/" + syncFile.getFileName();
				if(StringUtils.isEmpty(syncFile.getDevicePath())) {
					devicePath = syncFile.getFileName();
				}
				syncFileFolderRecursion(devicePath, cloudId, subFolders,miniCloud);
			});
		}
	}
}
