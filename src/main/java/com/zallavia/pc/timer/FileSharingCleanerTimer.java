/*
 * Runs as a Quartz job that deletes expired file shares for each licensed cloud whose cleaner
 * trigger is enabled. For each such cloud it lists the shared file images by cloud name and
 * collects the ids of those whose validUntil is set and already past. It then deletes the per-user
 * share entries for that cloud, followed by the images themselves. An exception anywhere ends the
 * run for all remaining clouds and is logged.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.rf.service.ResourceFunnelDatabaseReadAndWriteService;
import com.zallavia.share.service.SharedFileImageService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class FileSharingCleanerTimer extends QuartzJobBean {
    
	private static Logger logger = LogManager.getLogger(FileSharingCleanerTimer.class);
	private SharedFileImageService sharedFileImageService;
	private ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService;
	private LicenseService licenseService;

	/**
	 * Per-cloud configuration: the job enable flag and the brevity logging switch.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	private MiniCloudAccessControlService miniCloudAccessControlService;

	public void setSharedFileImageService(SharedFileImageService sharedFileImageService) {
		this.sharedFileImageService = sharedFileImageService;
	}

	public void setResourceFunnelDatabaseReadAndWriteService(
			ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService) {
		this.resourceFunnelDatabaseReadAndWriteService = resourceFunnelDatabaseReadAndWriteService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setMiniCloudAccessControlService(MiniCloudAccessControlService miniCloudAccessControlService) {
		this.miniCloudAccessControlService = miniCloudAccessControlService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {

			List<Cloud> clouds = licenseService.getClouds();
			List<ObjectId> shareIds = new ArrayList<ObjectId>();

			for (Cloud cloud : clouds) {

				int cloudId = cloud.getCloudId();
				// A disabled cloud is skipped; later clouds are still cleaned.
				if (!registry.get(cloud.getCloudId())
						.isJobEnabled("fileSharingCleanerTrigger")) {
					logger.debug("FileSharingCleanerTimer ............ disabled");
					continue;
				}

				List<SharedFileImage> sharedFileImages = sharedFileImageService
						.getAllSharedFileImages(cloud.getCloudName());
				for (SharedFileImage sharedFileImage : sharedFileImages) {
					// The clock is read for each share. A share with validUntil 0 has no expiry
					// and is never collected.
					long currentTime = System.currentTimeMillis();
					if (sharedFileImage.getValidUntil() != 0) {
						logger.debug("FileSharingCleanerTime : Current Time : " + currentTime + " Valid Until : "
								+ sharedFileImage.getValidUntil());
						// The check is strictly later than validUntil, so a share that expires at
						// exactly the current millisecond waits for the next run.
						if (currentTime > sharedFileImage.getValidUntil())
							shareIds.add(sharedFileImage.getId());
					} else {
						BaseController.printLogs("valid until is zero 00 so skip >>>>>>>>", registry.get(cloudId)
								.isBrevityLogging());
					}
				}
				// Per-user share entries are deleted before the images. An empty id list skips
				// both calls.
				if (!CollectionUtils.isEmpty(shareIds)) {
					sharedFileImageService.deleteUsersSharedFilesBySharedFileImageIds(cloudId, shareIds);
					sharedFileImageService.deleteSharedFileImages(shareIds);
				}

				// Reset so ids from one cloud are never passed to the next cloud's deletes.
				shareIds = new ArrayList<ObjectId>();

			}
		} catch (Exception e) {
			logger.debug("Exception trying to delete expired shared files ... " + e);
			logger.error("Exception trying to delete expired shared files ... " + e.getMessage());
		}
	}

}
