/*
 * Emails every admin of a cloud when a legal-hold user's device has not started a backup for at
 * least a day. For each enabled cloud the run loads the admins and the legal-hold users once, then
 * walks each legal-hold user's devices. It resolves the device owner, fetches that device's last
 * backup batch, and compares its start timestamp with the current time. For each device past the
 * limit, sendEmail builds one message per admin and passes it to the mail service. The five
 * services are set through setters and all must be present before a run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.service.BackupBatchService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupActivityNotifierTimer extends QuartzJobBean
		implements StatefulJob {

	private Logger logger = LogManager
			.getLogger(BackupActivityNotifierTimer.class);

	private BackupBatchService backupBatchService;
	private LicenseService licenseService;
	private CloudMailService cloudMailService;
	private UserManagementService userManagementService;
	private DeviceManagementService deviceManagementService;
	
	@Autowired
	CloudConfigRegistry registry;
						
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setBackupBatchService(BackupBatchService backupBatchService) {
		this.backupBatchService = backupBatchService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = this.licenseService.getClouds();
		int cloudId;
		for (Cloud cloud : clouds) {
			// The registry is looked up by this id, and the services below use the same id through
			// cloud.getCloudId().
			cloudId = cloud.getCloudId();
			// A disabled cloud is skipped; later clouds still get their notifications.
			if (!(registry.get(cloudId).isJobEnabled("backupActivityNotifierTrigger"))) {
				logger.debug("BackupActivityNotifierTimer ............ disabled");
				continue;
			}
			// The admins are loaded once per cloud and reused for every stale device in it, so
			// each stale device produces one email per admin.
			List<User> adminUsers = userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());
			List<UserElement> legalHoldUserElements = userManagementService.getAllLegalHoldUsers(cloud.getCloudId(), cloud.getCloudName());
			for (UserElement userElement : legalHoldUserElements) {
				logger.debug("legal hold user>>>>>>>>>"+userElement.getUserName()+"cloud name>>>>>>"+cloud.getCloudName()+"legalHoldUserElements size"+legalHoldUserElements.size()+"deviceManagementService"+deviceManagementService);
				List<Device> devices = deviceManagementService.getAllDevicesForUser(cloud.getCloudId(), cloud.getCloudName(),
						userElement.getUserName());
				for (Device device : devices) {
					// A device is skipped unless it has both a name and a user name. The user is
					// then looked up by the device's user name, not by the legal-hold user name
					// from the outer loop.
					if (device != null && null != device.getDeviceName() && device.getUserName() != null) {
						User user = userManagementService.getUserDetails(cloud.getCloudId(),cloud.getCloudName(), device.getUserName());
						if (user == null)
							continue;

						BackupBatch lastBackupStatus = backupBatchService.getLastBackupOnly(cloud.getCloudId(),
								cloud.getCloudName(), user, device);
						// A device with no backup batch on record sends no email here; only
						// devices that have backed up at least once can trigger one.
						if (lastBackupStatus == null)
							continue;
						// The difference is in milliseconds. 86400000 is 24 × 60 × 60 × 1000, one
						// day. For example, a batch that started 90,000,000 ms before now gives a
						// diff at least that large, so an email is sent. A batch that started
						// 3,600,000 ms ago does not.
						Long diffTime = System.currentTimeMillis()
								- lastBackupStatus.getBatchStartTimestamp();
						// notify when the last backup started one day or more ago
						if (diffTime >= 86400000L) {
							// No record is kept of earlier notices, so a device that stays stale
							// is reported again on every firing of this trigger.
							sendEmail(cloud, lastBackupStatus, "no-backup-activity",adminUsers);
						}
					}

				}
			}
		}
	}

	private void sendEmail(Cloud cloud, BackupBatch backupBatch, String action, List<User> adminUsers) {
		 // Each admin gets a separate EmailProps with a single recipient, so one admin's address
		 // never appears on another admin's message.
		 for (User user : adminUsers) {
			EmailProps email = new EmailProps();
			email.setCloudName(cloud.getCloudName());
			List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();

			email.setAction(action);
			
			// actionBy is the receiving admin, while actionOn and the device name come from the
			// backup batch.
			email.setActionBy(user.getUserName());
			email.setDeviceName(backupBatch.getDeviceName());
			email.setActionOn(backupBatch.getUserName());  

				EmailRecipent emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(user.getUserName());
				emailRecipent.setEmail(user.getEmailId());
				// The batch's start time is formatted by getDate.
				email.setStartDate(getDate(backupBatch.getBatchStartTimestamp()));
				emailRecipents.add(emailRecipent);
			logger.debug(" @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send no backup activity job timer " + backupBatch.getId());
			
			if(!emailRecipents.isEmpty()) {
				logger.debug(" @@@ Before sending mail ");
				email.setRecipents(emailRecipents);
				cloudMailService.sendMail(cloud, email);
			}
		}
	}

	/**
	 * Formats epoch milliseconds as day, abbreviated month, four-digit year, then 24-hour time. It
	 * uses the JVM's default time zone and locale, and it makes a new formatter on every call.
	 */
	private String getDate(long dateVal) {
		Date date = new Date(dateVal);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return dateFormat.format(date);
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

}
