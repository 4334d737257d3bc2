/*
 * Runs as a Quartz job that registers SharePoint sites as backup devices for every cloud returned
 * by the license service, one executor task per cloud. Each task first checks two conditions: the
 * cloud carries a "Sharepoint Backup Enabled" detail, and, for SMB-licensed clouds, tenant consent
 * has been given. If both pass, it walks the sites that have no device yet. For each site it
 * applies the default SharePoint policy, checks the site quota, creates the site, and registers a
 * device whose UUID is the MD5 of the site id, unless a device with the same name already exists.
 * Sites without a site id are stored as blacklist entries instead. The shared executor field
 * carries the per-cloud tasks, and executeInternal waits on every future before shutting the pool
 * down.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.settings.listener.InitiateSettings;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPDeviceRegistryJob extends QuartzJobBean implements Job {
	private static Logger logger = LogManager
			.getLogger(SPDeviceRegistryJob.class);

	/**
	 * Injected only through its setter and never autowired; it supplies the list of clouds that
	 * drives each run.
	 */
	private LicenseService licenseService;

	private UserManagementService userManagementService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	CloudConfigRegistry registry;

	@Autowired
	private InitiateSettings initiateSettings;

	public void setDeviceManagementService(
			DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setInitiateSettings(InitiateSettings initiateSettings) {
		this.initiateSettings = initiateSettings;
	}

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	

	/**
	 * The core pool size is never below 4: with 2 processors it is 4, and with 16 processors it is
	 * 16.
	 */
	private static final int THREAD_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors()); 

	/**
	 * With core N, max 2N and a queue of 1000, threads beyond N are only started once the queue is
	 * full. When both the queue and the max threads are exhausted, CallerRunsPolicy runs the task
	 * on the submitting job thread, so a burst slows submission rather than rejecting clouds.
	 */
	private final ExecutorService executorService = new ThreadPoolExecutor(
	    THREAD_POOL_SIZE, THREAD_POOL_SIZE * 2, 
	    60L, TimeUnit.SECONDS,
	    new LinkedBlockingQueue<>(1000),
	    new ThreadPoolExecutor.CallerRunsPolicy()
	);
	
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		logger.debug("@@@@SPDeviceRegistryJob started ..... ");

		// Check for duplicate job execution
		try {
			// Skips this run when another executing job shares the same trigger but is a different
			// job instance. A SchedulerException during the check is only logged, and the run goes
			// ahead.
			List<JobExecutionContext> jobs = context.getScheduler()
					.getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				// search through each of the job and check if the instance
				// already exists
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						// there is already an instance running
						if (!job.getJobInstance().equals(this)) {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "
									+ this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

		List<Cloud> clouds = licenseService.getClouds();
		// Holds one future per submitted cloud so the loop below can block on each of them.
		List<Future<?>> futures = new CopyOnWriteArrayList<>();

		for (Cloud cloud : clouds) {
		    // The task catches every exception itself, so one failing cloud is only logged and
		    // does not surface through its future.
		    futures.add(executorService.submit(() -> {
		        String cloudId = cloud.getCloudId() + "";
		        try {
		            // Both checks are evaluated before the decision is made. isRegistryAllowed can
		            // register a new cloud configuration as a side effect, so it runs even when
		            // SharePoint backup is off.
		            boolean isSharePointBackupEnabled = isSharePointBackupEnabled(cloud);
		            boolean isRegistryAllowed = isRegistryAllowed(cloud);
		            
		            if (isSharePointBackupEnabled && isRegistryAllowed) {
		                logger.debug("{} SPDeviceRegistryJob started...", cloudId);
		                registerDevices(cloud);
		                logger.debug("{}  SPDeviceRegistryJob ended.", cloudId);
		            } else {
		                logger.debug("{}  Skipped \u2014 ExchangeBackupEnabled={}, RegistryAllowed={}",
		                        cloudId, isSharePointBackupEnabled, isRegistryAllowed);
		            }

		        } catch (Exception e) {
		            logger.error("{}  Exception in SPDeviceRegistryJob: {}", cloudId, e.getMessage(), e);
		        }
		    }));
		}

		// Wait for all tasks to complete
		for (Future<?> f : futures) {
		    // get() blocks until that cloud's task finishes, so executeInternal returns only after
		    // all clouds are processed.
		    try {
		        f.get();
		    } catch (Exception e) {
		        logger.error("\u274c Error while waiting for task completion: {}", e.getMessage());
		    }
		}
		// every task has ended: the pool's threads are released
		executorService.shutdown();
		
	}

	/*
	 * To check if SP backup enabled for a cloud
	 */
	private boolean isSharePointBackupEnabled(Cloud cloud) {
		// Only the presence of a detail named "Sharepoint Backup Enabled" (any case) counts; the
		// detail's value is not read.
		boolean isSharePointBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// Removes null entries in place from the list the cloud returns before scanning it.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()) 
						&& "Sharepoint Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isSharePointBackupEnabled = true;
					break;
				}
			}
		}
		return isSharePointBackupEnabled;
	}

	/**
	 * Fetches the sites that still lack a device and the cloud's SharePoint properties. Nothing is
	 * done when either the site list is empty or the properties are null.
	 */
	private void registerDevices(Cloud cloud) {
		
		List<User> sitesWithoutDevices = userManagementService.getSitesWithoutDevices(cloud.getCloudId());

		SharePointProperties sharePointProperties = userManagementService.getSharePointProperties(cloud.getCloudId());
		int cloudId = cloud.getCloudId();

		if (!CollectionUtils.isEmpty(sitesWithoutDevices) && sharePointProperties != null) {

			for (User user : sitesWithoutDevices) {

				try {
					if (user != null) {

						String userName = user.getUserName();
						
						logger.debug("...policy and user..."
								+ user.getUserName() + "...."
								+ sharePointProperties.getDefaultSPPolicyName());

						// Sets the default policy on the user before createSite, so the site is
						// created with that policy.
						user.setSpPolicyName(sharePointProperties.getDefaultSPPolicyName());

						// The quota is queried again for every site. Once the limit is reached,
						// each remaining site in this loop is skipped with an error log.
						int code = validateSPUserRestrictions(cloudId, cloud);

						logger.debug("...trying to validate users ... " + code);

						// 1536: site limit reached
						if (code == 1536) {
							
							logger.error("...unable to create site limit reached...");
							continue;
							
							
						}
						
						userManagementService.createSite(cloud.getCloudId(), user);
						
						// Builds the name in the same format that registerDeviceForUserSite uses.
						// The lookup by this name is what prevents registering a second device for
						// the same site.
						String deviceName = userName+ " (Microsoft SharePoint)";
						Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(), cloud.getCloudName(), deviceName);

						if (device == null) {

							registerDeviceForUserSite(user, cloud);

							logger.debug(user.getUserName() + " %%%%%%% user process completed completed..." + user.getEmailId());
						} else {

							BaseController.printLogs(
									"..device already registered for diff user check for same usermail or odbloginid...."+ userName, 
									registry.get(cloudId).isBrevityLogging());

						}
					}
				} catch (Exception e) {
					logger.error("exception inside BackupUploadJob .... "
							+ e.getMessage());
					logger.trace("exception inside BackupUploadJob ...." + e);
				}
			}
		}
	}
	

	/**
	 * Returns 1536 when the allowed site count is at most the present count, and 1500 otherwise.
	 * For example, 10 allowed with 10 present gives 1536, and 10 allowed with 9 present gives
	 * 1500.
	 */
	public int validateSPUserRestrictions(int cloudId, Cloud cloud) {

		if (cloud.getNoOfSPSitesAllowed() <= (userManagementService.countOfPresentSite(cloudId, true))) {
			return 1536;
		}
		return 1500;
	}
	
	/**
	 * Hashing the site id makes the device UUID deterministic, so the same site always yields the
	 * same UUID. A statistic is saved only when registration reports success. A user with an empty
	 * site id gets an O365BlackListUser record with response code "404" instead.
	 */
	public void registerDeviceForUserSite(User user, Cloud cloud) {
		try {
			String userName = user.getUserName();
			int cloudId = cloud.getCloudId();

			// Assumes registry.get(cloudId) returns a config, whose brevity flag controls this
			// log.
			BaseController.printLogs("Processing1 " + userName,	registry.get(cloudId).isBrevityLogging());

			if (!StringUtils.isEmpty(user.getSiteId())) {

				DeviceElement deviceElement = new DeviceElement();
				String deviceUUID = MD5Generator.generateMD5OfString(user
						.getSiteId());
				deviceElement.setDeviceUUID(deviceUUID);
				String deviceName = userName
						+ " (Microsoft SharePoint)";
				deviceElement.setDeviceName(deviceName);
				deviceElement.setUserName(userName);

				boolean isRegistered = deviceManagementService
						.registerSharepointBkpDevice(cloud, deviceElement,
								"AUTO");

				if (isRegistered) {

					deviceManagementService.saveStatisticToDatabase(
							cloud.getCloudId(), cloud.getCloudName(),
							" registered a SharePoint Online site ", "Auto",
							userName, "Portal",
							System.currentTimeMillis(),
							PCActionTypes.LOGIN.getActionTypeValue());
				}
			} else {

				logger.error(".......... drive not available for user .... "
						+ userName);

				O365BlackListUser o365BlackListUser = new O365BlackListUser();

				o365BlackListUser.setUserName(userName);
				o365BlackListUser.setResponseCode("404");
				// Records the cloud config's component name as the local host of the blacklist
				// entry.
				o365BlackListUser.setLocalHost(registry.get(cloudId).getPropertyValueComponentName());

				deviceManagementService.saveO365BlackListUser(
						cloud.getCloudId(), o365BlackListUser);
			}
		} catch (Exception e) {
			logger.trace("" + e);

			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !"
					+ e.getMessage());
		}

	}

	/*
	 * Checks the following conditions 1) if the tenant consent is given 2) if
	 * the SMb license is enabled
	 */
	private boolean isRegistryAllowed(Cloud cloud) {
		boolean isRegistryAllowed = true;

		boolean isSMBLicenseEnabled = this.isSMBLicenseEnabled(cloud.getCloudCustomisableDetails());
		if (isSMBLicenseEnabled) {
			TenantConsentStatus result = userManagementService.findTenantConsentStatus(cloud.getCloudId());
			if (result != null) {
				if (result.isMsAppConsented() && registry.get(cloud.getCloudId()) == null) {
					initiateSettings.registerNewCloud(cloud);
				}
				if (!result.isMsAppConsented()) {
					isRegistryAllowed = false;
				}
			}
		}

		return isRegistryAllowed;
	}
	
	/**
	 * Returns true on the first non-null detail named "SMB License Enabled", compared
	 * case-insensitively.
	 */
	private boolean isSMBLicenseEnabled(List<CloudCustomisableDetails> licenseDetails) {
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "SMB License Enabled".equalsIgnoreCase(license.getName())) {
				return true;
			}
		}
		return false;
    }

}
