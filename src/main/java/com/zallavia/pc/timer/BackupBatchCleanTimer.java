/*
 * Trims stored backup batches so each device keeps at most noOfBackupBatchToKeep of them, across
 * all enabled clouds. A run ends at once when that setting is zero or negative. Otherwise, for
 * each cloud enabled under backupBatchCleanerTrigger, it pages through the cloud's devices with
 * the device management service. Each device UUID on each page is handed to the backup batch
 * service together with the keep count. Paging for a cloud stops at the first empty or null page.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.rf.service.BackupBatchService;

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
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupBatchCleanTimer extends QuartzJobBean implements StatefulJob {
	private Logger logger = LogManager.getLogger(BackupBatchCleanTimer.class);

	@Autowired
	private BackupBatchService backupBatchService;
	@Autowired
	private LicenseService licenseService;
	/**
	 * This is the count passed to the batch service for every device. Zero or a negative value
	 * disables the whole job instead of deleting everything.
	 */
	@Autowired
	private int noOfBackupBatchToKeep;
	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		// The check runs after the clouds are fetched but before any cloud is touched, so a
		// non-positive setting removes nothing at all.
		if (noOfBackupBatchToKeep <= 0) {
			logger.debug("noOfBackupBatchToKeep is lesser than 0 so return");
			return;
		}
		for (Cloud cloud : clouds) {
			// This resets for each cloud, so every cloud's device paging starts again from zero.
			int skipValue = 0;
			// A disabled cloud is skipped; the remaining clouds are still cleaned.
			if (!(registry.get(cloud.getCloudId()).isJobEnabled("backupBatchCleanerTrigger"))) {
				logger.debug("BackupBatchCleanTimer ............... disabled");
				continue;
			}
			// walk the devices page by page until an empty page comes back
			while (true) {
				logger.debug("..........................." + cloud.getCloudId());
				// The device count is queried on every page, but its result is only logged and
				// does not affect the loop.
				logger.debug("..........................."
						+ deviceManagementService.getAllDeviceCount(cloud.getCloudId(), "ALL"));
				// The current skipValue, a null argument, and an empty string are passed. The
				// service alone decides what each page holds.
				List<DeviceElement> deviceList = deviceManagementService.getAllDevicesWithPagination(cloud.getCloudId(),
						skipValue, null, "");
				// Spring's CollectionUtils.isEmpty is true for both null and empty lists. This is
				// the only exit from the loop, so paging must eventually return an empty result.
				if (CollectionUtils.isEmpty(deviceList)) {
					break;
				}
				for (DeviceElement device : deviceList) {
					logger.debug("Cleaning the backupBatch for deviceUUID : " + device.getDeviceUUID());
					// Each device is cleaned independently with the same keep count, and there is
					// no try/catch. A failure ends the run for every remaining device and cloud.
					backupBatchService.cleanBackupBatchForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID(),
							noOfBackupBatchToKeep);
				}
				// skipValue goes up by exactly one after each non-empty page. Starting at 0, the
				// calls use 0, 1, 2, and so on until a page comes back empty.
				skipValue++;
			}
		}
	}

	/**
	 * @return the backupBatchService
	 */
	public BackupBatchService getBackupBatchService() {
		return backupBatchService;
	}

	/**
	 * @param backupBatchService the backupBatchService to set
	 */
	public void setBackupBatchService(BackupBatchService backupBatchService) {
		this.backupBatchService = backupBatchService;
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

	/**
	 * @return the noOfBackupBatchToKeep
	 */
	public int getNoOfBackupBatchToKeep() {
		return noOfBackupBatchToKeep;
	}

	/**
	 * @param noOfBackupBatchToKeep the noOfBackupBatchToKeep to set
	 */
	public void setNoOfBackupBatchToKeep(int noOfBackupBatchToKeep) {
		this.noOfBackupBatchToKeep = noOfBackupBatchToKeep;
	}

	public DeviceManagementService getDeviceManagementService() {
		return deviceManagementService;
	}

	public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

}
