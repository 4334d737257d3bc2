/*
 * Runs as a Quartz job that compares each enabled cloud's storage use with its licensed size and
 * emails users when use falls in a near-full band. For each enabled cloud it validates the license
 * to read the allowed size, works out a whole-number percentage, and calls sendEmail on a band
 * match. sendEmail takes the first notice, 90 and then 99, whose marker is not in the cloud's
 * cache. It builds recipients from all users or only admins, sends the mail and stores a marker,
 * so the same notice is not sent again while the marker lives.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.util.CacheHelper;
import com.zallavia.pcbd.domain.Cloud;

import java.io.IOException;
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
public class DiskUsageNotifierTimer extends QuartzJobBean {
    
	private Logger logger = LogManager.getLogger(DiskUsageNotifierTimer.class);
	/**
	 * Per-cloud configuration: the job enable flag and the admins-only mail setting. It is also
	 * handed to each cache helper.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	private LicenseService licenseService;

	private UserManagementService managementService;

	private CloudMailService cloudMailService;

	/**
	 * Cache key prefixes. The cloud name is appended to form the per-cloud marker key, e.g. the
	 * prefix followed by a cloud named north.
	 */
	private static String diskSpaceNotifierEmail90 = "DISK_SPACE_NOTIFIER_MAIL_90";
	private static String diskSpaceNotifierEmail99 = "DISK_SPACE_NOTIFIER_MAIL_99";
	private static final String IO_EXCEPTION = "IOException : ";

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();

		for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();
			// A disabled cloud is skipped; later clouds are still checked.
			if (!registry.get(cloudId).isJobEnabled("diskSpaceNotifierTrigger")) {
				logger.debug("DiskUsageNotifierTimer .............. disabled");
				continue;
			}
			CloudLicenseTo cloudLicenseTo = licenseService.validateLicense(cloud.getCloudName());
			long used = 0L;
			// The allowed size comes from the license validated by cloud name, not from the cloud
			// row in the loop.
			long total = cloudLicenseTo.getCloud().getCloudSizeAllowed();
			// A cloud without a size allowed (0) counts as 0 percent used.
			long usagePercent = total > 0 ? (used * 100) / total : 0;

			// Integer division truncates, e.g. 899 used of 1000 gives 89 and lands in the first
			// band. Values 93 and 94 match neither band, and neither does anything over 100.
			if (usagePercent <= 92 && usagePercent >= 88) {
				logger.debug("SENDING EMAIL..90 used: " + used + " total: " + total);
				sendEmail(cloud, cloud.getCloudName());
			} else if (usagePercent <= 100 && usagePercent >= 95) {
				logger.debug(" SENDING EMAIL..99 used: " + used + " total: " + total);
				sendEmail(cloud, cloud.getCloudName());
			}
		}
	}

	/**
	 * Sends at most one notice per call: the 90 notice if its marker is absent, else the 99 notice
	 * if that marker is absent, else nothing. The choice rests on the cache markers, not on which
	 * band matched.
	 */
	private void sendEmail(Cloud cloud, String cloudName) {
		int cloudId = cloud.getCloudId();
		if (!isEmailAlreadySent(cloudId, cloudName, diskSpaceNotifierEmail90)) {
			EmailProps props = new EmailProps();
			props.setAction("disk-space-90-notifier");

			// send mail to all users, or only to admins when so configured
			List<UserElement> elements = managementService.getAllUsers(cloudId, cloudName, false,
					false);
			// A null or empty user list sends nothing and leaves the marker unset, so the next run
			// tries again.
			if (!CollectionUtils.isEmpty(elements)) {
				List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
				for (UserElement element : elements) {
					EmailRecipent emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(element.getUserName());
					emailRecipent.setEmail(element.getEmailId());

					// With the admins-only setting on, non-admin users are left out; otherwise
					// every listed user becomes a recipient.
					if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()) {
						if (element.isAdmin()) {
							emailRecipents.add(emailRecipent);
						}
					} else {
						emailRecipents.add(emailRecipent);
					}
				}

				// The marker is written only after a mail goes out, so a cloud with no qualifying
				// recipients is checked again on every run.
				if (!emailRecipents.isEmpty()) {
					props.setRecipents(emailRecipents);
					cloudMailService.sendMail(cloud, props);
					// The stored key is prefix plus cloud name, the same string isEmailAlreadySent
					// builds from its separate arguments.
					setEmailAlreadySent(cloudId, diskSpaceNotifierEmail90 + cloudName);
				}
			}
		}

		else if (!isEmailAlreadySent(cloudId, cloudName, diskSpaceNotifierEmail99)) {
			EmailProps props = new EmailProps();
			props.setAction("disk-space-99-notifier");

			// send mail to all users, or only to admins when so configured
			List<UserElement> elements = managementService.getAllUsers(cloudId, cloudName, false,
					false);
			if (!CollectionUtils.isEmpty(elements)) {
				List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
				for (UserElement element : elements) {
					EmailRecipent emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(element.getUserName());
					emailRecipent.setEmail(element.getEmailId());

					if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()) {
						if (element.isAdmin()) {
							emailRecipents.add(emailRecipent);
						}
					} else {
						emailRecipents.add(emailRecipent);
					}
				}

				if (!emailRecipents.isEmpty()) {
					props.setRecipents(emailRecipents);
					cloudMailService.sendMail(cloud, props);
					setEmailAlreadySent(cloudId, diskSpaceNotifierEmail99 + cloudName);
				}
			}
		}
	}

	/**
	 * Reports whether the marker for key plus cloud name is in the cloud's cache. An IOException
	 * counts as already sent, so a cache failure suppresses the mail.
	 */
	private boolean isEmailAlreadySent(int cloudId, String cloudName, String key) {
		CacheHelper cacheHelper;
		try {
			cacheHelper = new CacheHelper(cloudId, registry);
			String cachedValue = cacheHelper.getValueFromCache(key + cloudName);
			if (cachedValue != null) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			logger.error(IO_EXCEPTION + e.getMessage());
			logger.debug(IO_EXCEPTION + e);
			return true;
		}
	}

	/**
	 * Stores the marker with a lifetime of 60*60*24 = 86400, the number of seconds in a day. It
	 * returns true every time, even after a logged IOException.
	 */
	private boolean setEmailAlreadySent(int cloudId, String key) {
		CacheHelper cacheHelper;
		try {
			cacheHelper = new CacheHelper(cloudId, registry);
			cacheHelper.addValueToCache(key, "true", 60 * 60 * 24);
		} catch (IOException e) {
			logger.error(IO_EXCEPTION + e.getMessage());
			logger.debug(IO_EXCEPTION + e);
		}
		return true;
	}
}
