package com.zallavia.pc.timer;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.bluvault.settings.listener.InitiateSettings;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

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

/**
 * Quartz never overlaps runs of this job; executeInternal also checks for another instance on the
 * same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UserDriveRegistryJob extends QuartzJobBean implements Job{

	private static Logger logger = LogManager.getLogger(UserDriveRegistryJob.class);
	
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	@Autowired
	CloudConfigRegistry registry;
	
	
    @Autowired
	private InitiateSettings initiateSettings;
	
	public void setInitiateSettings(InitiateSettings initiateSettings) {
		this.initiateSettings = initiateSettings;
	}
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	// Thread pool setup
	private static final int THREAD_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());

	/**
	 * Threads above the core size are created only once the 1000-slot queue is full. When the
	 * queue is full and the maximum is reached, the submitting thread runs the task itself.
	 */
	private final ExecutorService executorService = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE * 2, 60L, TimeUnit.SECONDS, 
			new LinkedBlockingQueue<>(1000), new ThreadPoolExecutor.CallerRunsPolicy() // If thread pool is full, run in caller thread
	);
	
	@Autowired
	private DeviceManagementService deviceManagementService;
	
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

	public void setPciAuthorizationTokensService(PciAuthorizationTokensService pciAuthorizationTokensService) {
		this.pciAuthorizationTokensService = pciAuthorizationTokensService;
	}
	
 	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		try {
			// If another job instance is already executing on the same trigger, this run returns
			// without doing anything.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) { 
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger()) && job.getJobInstance().equals(this) == false) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this); 
						return;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e); logger.error("" + e.getCause());
		}
		
		List<Cloud> clouds = licenseService.getClouds();
		List<Future<?>> futures = new CopyOnWriteArrayList<>();

		for (Cloud cloud : clouds) {
			// Each cloud is processed as a separate task. An exception is logged per cloud so one
			// failing cloud does not stop the others.
			Future<?> future = executorService.submit(() -> {
				String cloudId = "" + cloud.getCloudId();
				try {
					boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
					boolean isRegistryAllowed = isRegistryAllowed(cloud);

					if (isOneDriveForBusinessBackupEnabled && isRegistryAllowed) {
						logger.debug("{} UserDriveRegistryJob started...", cloudId);
						registerDevices(cloud);
						logger.debug("{}  UserDriveRegistryJob ended.", cloudId);
					} else {
						logger.debug("{}  Skipped \u2014 ExchangeBackupEnabled={}, RegistryAllowed={}", 
								cloudId, isOneDriveForBusinessBackupEnabled, isRegistryAllowed);
					}
				} catch (Exception e) {
					logger.error("{}  Exception in UserDriveRegistryJob: {}", cloudId, e.getMessage(), e);
				}
			});
			futures.add(future);
		}

		// Wait for all clouds to finish processing
		for (Future<?> f : futures) {
			try {
				f.get(); // Wait until each Future completes
			} catch (Exception e) {
				logger.error("\u274c Error while waiting for task completion: {}", e.getMessage());
			}
		}
		// every task has ended: the pool's threads are released
		executorService.shutdown();
	}
	
	/**
	 * Checks cloud object to see if OneDrive backup property is found
	 * 
	 * @param cloud Cloud 
	 * @return whether OneDrive backup property is found
	 */	
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean oneDriveBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// Null entries are removed from the cloud's own list in place, not from a copy.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()))
					if ("OneDrive Backup Enabled"
							.equalsIgnoreCase(cloudPluginDetails.getName())) {
						oneDriveBackupEnabled = true;
						break;
					}
			}
		}
		return oneDriveBackupEnabled;
	}
	
	private void registerDevices(Cloud cloud)
	{
		// Only users without a device are considered. Each is handled in parallel, and one user's
		// failure is logged without stopping the rest.
		List<User> usersWithoutDeviceList = userManagementService.getUsersWithoutDevices(cloud.getCloudId());
		if (!CollectionUtils.isEmpty(usersWithoutDeviceList)) 
		{
			usersWithoutDeviceList.parallelStream().forEach(user -> {
				try 
				{
					if(user != null) {
						String emailId = user.getEmailId();
						// The name has the same "<name> (Microsoft OneDrive)" form built after
						// registration, so a user whose device exists is not registered twice.
						String deviceName = emailId + " (Microsoft OneDrive)";
						Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(), cloud.getCloudName(), deviceName);
						if(device == null) {
							registerOneDriveDevice(user, cloud);
							logger.debug(user.getUserName() +" %%%%%%% user process completed..."+ user.getEmailId());
						}else {
							BaseController.printLogs("..device already registered for different user, check for same user email or odbLoginId: " + emailId, registry.get(cloud.getCloudId()).isBrevityLogging());
						}							
					}
				}catch(Exception e)
				{
					logger.error("Exception inside BackupUploadJob: " + e.getMessage(), e);
				}
				
			});

		}
	}
	
	/**
	 * Finds the user's OneDrive and registers it as a device. When Graph answers that there is no
	 * drive, the user is stored in the O365 blacklist with response code "404"; a lookup that
	 * fails otherwise throws, and the user is left for a later run.
	 */
	public void registerOneDriveDevice(User user,Cloud cloud)
	{
		try
		{
			String userName = user.getUserName();
			int cloudId = cloud.getCloudId();
			BaseController.printLogs("Processing1 " + userName, registry.get(cloudId).isBrevityLogging());
			Drive drive = getDriveForUser(cloud, user, true);
			if(!StringUtils.isEmpty(user.getAadLoginId()) && drive == null) {
				userName = user.getAadLoginId();
				drive = getDriveForUser(cloud,user, true);
			}
			if (drive != null) {
				DeviceElement deviceElement = new DeviceElement();
				// The device UUID is the MD5 of email plus drive id, so the same user and drive
				// always produce the same UUID.
				String md5 = MD5Generator.generateMD5OfString(user.getEmailId() + drive.id);
				logger.debug(md5 + "...userodbcombine...." + user.getEmailId() + drive.id);
				deviceElement.setDeviceUUID(md5);
				deviceElement.setDeviceName("Microsoft OneDrive");
				deviceElement.setUserName(userName);
				boolean isRegistered = deviceManagementService.registerOneDriveBkpDevice(cloud,deviceElement);
				if (isRegistered) {
					String deviceName = deviceElement.getUserName() + " (" + deviceElement.getDeviceName() + ")";
					deviceManagementService.saveStatisticToDatabase(cloud.getCloudId(), cloud.getCloudName(), "Office 365 user "+userName+" registered for OneDrive for Business backup", userName, "", deviceName, System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
				}
			} else {
				logger.error(".......... drive not available for user .... " + userName);
				// add to blacklist as no drive found for that user
				O365BlackListUser o365BlackListUser = new O365BlackListUser();
				o365BlackListUser.setUserName(userName);
				o365BlackListUser.setResponseCode("404");
				
				// The blacklist entry records which component's host saw the missing drive.
				o365BlackListUser.setLocalHost(registry.get(cloudId).getPropertyValueComponentName());
				deviceManagementService.saveO365BlackListUser(cloud.getCloudId(), o365BlackListUser);

			}
		} 
		catch (Exception e) 
		{
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}

	}// end of method

	// get the drive of a user
	private Drive getDriveForUser(Cloud cloud, User user, boolean retryOn401) {
		// Resolves the user in Microsoft Graph by email and returns their drive, or null when Graph
		// answers 404. It throws when no MS client id is configured, no Graph client could be built
		// or the lookup fails otherwise.
		String userName = user.getUserName();
		Drive drive = null;
		try {
			String emailId = user.getEmailId();

			GraphServiceClient<Request> graphClient = null;
			int cloudId = cloud.getCloudId();
			
			if(StringUtils.isEmpty(registry.get(cloudId).getMSClientId()))
			{
				throw new IllegalStateException("no MS client id for cloud " + cloudId);
			}
			// The tenant id must be 36 characters of hex digits and hyphens, the GUID form.
			// Anything else reloads the app settings into the registry before a client is built.
			if(StringUtils.isEmpty(registry.get(cloudId).getMSTenantId()) || !registry.get(cloudId).getMSTenantId().matches("^[0-9a-fA-F-]{36}$"))
			{
				logger.debug("....invalid tenantId....."+registry.get(cloudId).getMSTenantId());
				MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
				if(msAppSetting != null) {
					logger.debug(msAppSetting.getTenantId() + "....msAppSetting1...>" + msAppSetting.getClientId());
					registry.get(cloudId).setMSClientId(msAppSetting.getClientId());
					registry.get(cloudId).setMSClientSecret(msAppSetting.getClientSecretKey());
					registry.get(cloudId).setMSTenantId(msAppSetting.getTenantId());
					registry.get(cloudId).setMSSharePointUrl(msAppSetting.getClientTokenURL());

					GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
					graphClient = provider.createGraphClient();
				}
				if(graphClient == null)
				{
					throw new IllegalStateException("no Graph client for cloud " + cloudId);
				}
			}
			// With a valid tenant id, the client is built from the stored app settings, which also
			// refresh the registry values, or without them from the registry entry as it is.
			if(graphClient == null)
			{
				MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
				logger.debug("msAppSetting...>" + msAppSetting);
				if (msAppSetting != null) {
					logger.debug("msAppSetting1...>" + msAppSetting.getClientId());
					registry.get(cloudId).setMSClientId(msAppSetting.getClientId());
					registry.get(cloudId).setMSClientSecret(msAppSetting.getClientSecretKey());
					registry.get(cloudId).setMSTenantId(msAppSetting.getTenantId());
					registry.get(cloudId).setMSSharePointUrl(msAppSetting.getClientTokenURL());
				}

				GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
				graphClient = provider.createGraphClient();
			}

			// An HTML-encoded apostrophe is turned back into a quote. It is then doubled for
			// OData, so "o&#39;b" becomes "o'b" and then "o''b".
			if (emailId.contains("&#39;")) {
				emailId = emailId.replace("&#39;", "'");
			}
			List<Option> requestOptions = new ArrayList<>();

			// escape single quotes for the OData filter
			String safeEmail = emailId.replace("'", "''");

			// A match on either userPrincipalName or mail finds the user.
			String query = "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'";

			requestOptions.add(new QueryOption("$filter", query));

			logger.debug(".. get drive1 for user given name.... " + safeEmail);
			
			// Only the first matching user is fetched; with no match, userId stays empty.
			int limit = 1;
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(limit).get();
			String userId= "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			drive = getDrive(graphClient, userId);
			if (drive != null) {
				logger.debug(userName + "....drive id for user ... " + drive.id);
			}
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());
			// On a first 401 the method waits 90 seconds and then repeats the whole lookup from the
			// start, once; any other error than 404, or an interrupt of the wait, is thrown.
			if(e.getResponseCode() == 401 && retryOn401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					drive = getDriveForUser(cloud, user, false);
				} catch (InterruptedException e1) {
					throw e;
				}
			}else if(e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + userName);
			}else {
				throw e;
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			throw ee;
		}
		return drive;
	}
	
	/**
	 * gets the drive of a user
	 * 
	 * @param graphClient
	 * @param userId
	 * 
	 * @return drive of the user
	 */
	private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		
		return graphClient.users(userId).drive().buildRequest().get();
	}
	
	/**
	 * Checks whether a cloud is SMB licensed and Tenant consent is approved.
	 * 
	 * @param cloud
	 * 
	 * @return whether device registry is allowed for the cloud
	 */
	private boolean isRegistryAllowed(Cloud cloud) {
		// Defaults to allowed: clouds without an SMB licence, or without a consent record, are not
		// blocked.
		boolean isRegistryAllowed = true;
		boolean isSMBLicenseEnabled = isSMBLicenseEnabled(cloud.getCloudCustomisableDetails());
		if (isSMBLicenseEnabled) {
			TenantConsentStatus result = userManagementService.findTenantConsentStatus(cloud.getCloudId());
			if (result != null) {
				// call bootup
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
	 * Checks if SMB license is enabled for cloud
	 * 
	 * @param licenseDetails List of cloudCustomisableDetails
	 * 
	 * @return whether SMB licene is Enabled
	 */
	private boolean isSMBLicenseEnabled(List<CloudCustomisableDetails> licenseDetails) {
		
		// Null entries are skipped, and a case-insensitive name match on any entry is enough.
		for (CloudCustomisableDetails license : licenseDetails)
		{
		    if (license != null && "SMB License Enabled".equalsIgnoreCase(license.getName()))
		    {
		        return true;
		    }
		}
		return false;
	}
	
}
