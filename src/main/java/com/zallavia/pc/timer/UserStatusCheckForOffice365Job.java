/*
 * Quartz job that checks users with OneDrive or Exchange backup against Microsoft Graph and blocks
 * their backup devices when the account is gone or lacks the matching service plan.
 * executeInternal reads the scheduler's currently executing jobs and returns early when another
 * job instance runs under the same trigger. The Quartz annotations keep job data after each run
 * and stop two runs of the same job definition from overlapping.
 * checkForLicenseAndUserstatusToBlockDevices drives the per-user work for one cloud: it builds the
 * device name, finds the device, asks getLicenseDetailsForUser for a UserOfficeElement and blocks
 * the device based on its flags. Each license lookup builds a fresh Graph client from the cloud id
 * and the shared registry.
 */
package com.zallavia.pc.timer;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.LicenseDetails;
import com.microsoft.graph.models.ServicePlanInfo;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.LicenseDetailsCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UserStatusCheckForOffice365Job extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(UserStatusCheckForOffice365Job.class);

	private LicenseService licenseService;
	/**
	 * Set only through its setter; the device check dereferences it for both user lists, so it
	 * must be set before that method runs.
	 */
	private UserManagementService userManagementService;
	/**
	 * Set only through its setter; every license lookup calls it first, so it must be set before
	 * any lookup.
	 */
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	/**
	 * Autowired and also settable; every Graph client is built from it through getGraphClient.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Autowired; used to find each user's device by name and to block it.
	 */
	@Autowired
	private DeviceManagementService deviceManagementService;

	public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setPciAuthorizationTokensService(PciAuthorizationTokensService pciAuthorizationTokensService) {
		this.pciAuthorizationTokensService = pciAuthorizationTokensService;
	}

	/**
	 * The list from getCurrentlyExecutingJobs normally includes this run's own context, so the
	 * loop compares job instances to skip its own entry. A SchedulerException is logged and
	 * swallowed rather than rethrown as a JobExecutionException.
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs == null || jobs.isEmpty()) {
				return;
			}
			for (JobExecutionContext job : jobs) {
				// Trigger equality groups runs fired by the same schedule, and the instance check
				// leaves out the entry whose job instance is this object.
				if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
					logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
					return;
				}
			}

		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + String.valueOf(e.getCause()));
		}
	}

	/**
	 * Returns true only when a customisable detail is named 'Exchange Backup Enabled' in any
	 * letter case, so a detail named 'exchange backup enabled' also matches. A list that is empty
	 * after nulls are removed returns false.
	 */
	private boolean isExchangeBackupEnabled(Cloud cloud) {
		boolean exchangeBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// removeAll edits the list the getter returned in place and drops every null element
		// before the scan; a null list throws NullPointerException here.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					exchangeBackupEnabled = true;
					break;
				}
			}
		}
		return exchangeBackupEnabled;
	}

	/**
	 * Same scan as the Exchange check, but it matches the name 'OneDrive Backup Enabled' in any
	 * letter case.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean oneDriveBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					oneDriveBackupEnabled = true;
					break;
				}
			}
		}
		return oneDriveBackupEnabled;
	}

	/**
	 * Makes two passes over one cloud, first the OneDrive users and then the Exchange users. Each
	 * user is handled in its own try block, so a failure for one user is logged and the loop moves
	 * on to the next.
	 */
	private void checkForLicenseAndUserstatusToBlockDevices(Cloud cloud) {
		List<User> oneDriveBkpEnabledUsers = userManagementService.getAllOneDriveBkpEnabledUsers(cloud.getCloudId());
		if(!CollectionUtils.isEmpty(oneDriveBkpEnabledUsers)) {
		for (User user : oneDriveBkpEnabledUsers) {
			try {
				if(user!=null) {
				String emailId = user.getEmailId();
				// A non-empty ODB login id replaces the email as the account name; for example,
				// email a@x with login id b@x gives the device name 'b@x (Microsoft OneDrive)'.
				if (!StringUtils.isEmpty(user.getOdbLoginId())) {
					emailId = user.getOdbLoginId();
				}
				String deviceName = emailId + " (Microsoft OneDrive)";
				// Users with no device of exactly this name are skipped and cost no Graph call.
				Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(), cloud.getCloudName(),
						deviceName);
				if (device != null) {
					logger.debug(deviceName + "... user device .... " + user.getUserName());
					// Asks for a OneDrive check with one retry on 401, but the lookup fills both
					// plan flags whatever check flags are passed.
					UserOfficeElement userOfficeElement = getLicenseDetailsForUser(cloud, user, true, false, true);
					// When no token is mapped or the lookup failed, no device is touched for this
					// user. A user who is inactive or holds no OneDrive licence gets the device
					// blocked; devices are only ever blocked here, never unblocked.
					if (!userOfficeElement.isTokenExpired()) {
						if (!userOfficeElement.isUserActive() || !userOfficeElement.isOneDriveEnabled()) {
							deviceManagementService.blockUnblockDevice(cloud.getCloudId(), cloud.getCloudName(),
									device, true);
							logger.debug("...device is blocked...." + deviceName + "....user..." + user.getUserName());

						}
					}
				}
				}
			} catch (Exception e) {
				logger.error("exception inside UserStatusCheckForOffice365Job .... " + e.getMessage());
				logger.trace("exception inside UserStatusCheckForOffice365Job ...." + e);
			}
		}
		}

		// The Exchange pass repeats the same steps with the ' (Microsoft Exchange)' suffix and the
		// isExchangeEnabled flag, so a user on both lists is checked once per device.
		List<User> exchangeBkpEnabledUsers = userManagementService.getAllExchangeBkpEnabledUsers(cloud.getCloudId());
		if(!CollectionUtils.isEmpty(exchangeBkpEnabledUsers)) {
		for (User user : exchangeBkpEnabledUsers) {
			try {
				if(user!=null) {
				String emailId = user.getEmailId();
				if (!StringUtils.isEmpty(user.getOdbLoginId())) {
					emailId = user.getOdbLoginId();
				}
				String deviceName = emailId + " (Microsoft Exchange)";
				Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(), cloud.getCloudName(),
						deviceName);
				if (device != null) {
					logger.debug(deviceName + "... user device .... " + user.getUserName());
					UserOfficeElement userOfficeElement = getLicenseDetailsForUser(cloud, user, false, true, true);
					if (!userOfficeElement.isTokenExpired()) {
						if (!userOfficeElement.isUserActive() || !userOfficeElement.isExchangeEnabled()) {
							deviceManagementService.blockUnblockDevice(cloud.getCloudId(), cloud.getCloudName(),
									device, true);
							logger.debug("...device is blocked...." + deviceName + "....user..." + user.getUserName());
						}
					}
				}
				}
			} catch (Exception e) {
				logger.error("exception inside UserStatusCheckForOffice365Job .... " + e.getMessage());

				logger.trace("exception inside UserStatusCheckForOffice365Job ...." + e);
			}
		}
		}
	}

	/**
	 * Looks the user up in Microsoft Graph by mail, then reads the service plans of their
	 * licenses. Flags not reached before a return keep their default of false; an exception sets
	 * tokenExpired, since the lookup then says nothing about the user.
	 */
	private UserOfficeElement getLicenseDetailsForUser(Cloud cloud, User user, boolean checkOneDrive,
			boolean checkMail, boolean retryOn401) {
		UserOfficeElement userOfficeElement = new UserOfficeElement();
		String userName = user.getUserName();
		// The token is only null-checked here; the Graph client is built separately from the cloud
		// id and the registry.
		String accessToken = pciAuthorizationTokensService.getAccessTokenForODBBackup(cloud.getCloudId());

		if (accessToken == null) {
			logger.error("....Token not mapped....");
			userOfficeElement.setTokenExpired(true);
				return userOfficeElement;
		}
		try {
			String emailId = user.getEmailId();
			if (!StringUtils.isEmpty(user.getOdbLoginId())) {
				emailId = user.getOdbLoginId();
			}
			GraphServiceClient<Request> graphClient = getGraphClient(cloud.getCloudId());
			if(graphClient==null) {
				userOfficeElement.setTokenExpired(true);
			}
			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			// single quotes are doubled to keep them inside the OData string literal
			requestOptions.add(new QueryOption("$filter", "mail eq '"+StringUtils.replace(emailId, "'", "''")+"'"));

			 // top(1) with the mail filter asks for at most one user, and the loop keeps the id of
			 // the last user on the page, so an empty page leaves userId empty.
			 int limit =1;
			 UserCollectionPage iUserCollectionPage = graphClient.users()
					.buildRequest(requestOptions).top( limit ).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj: iUserCollectionPage.getCurrentPage())
			  {
				logger.debug(userObj.userPrincipalName + "... vals..." +  userObj.givenName);
				
				userId = userObj.id;
			   }
			logger.debug(userId + ".. get license for user given name.... " + userName);

			// When Graph has no user with that mail, the user counts as inactive and the method
			// returns before reading licenses, so both plan flags stay false.
			if (StringUtils.isEmpty(userId)) {
				userOfficeElement.setUserActive(false);
			} else {
				userOfficeElement.setUserActive(true);

			}
			if (!userOfficeElement.isUserActive()) {
				logger.error("... user is not active in office " + emailId);
				return userOfficeElement;
			}
			LicenseDetailsCollectionPage licenseDetails = graphClient
				    .users(userId)
				    .licenseDetails()
				    .buildRequest()
				    .get();
			
			// A plan counts only when its name contains the marker and provisioningStatus equals
			// 'Success' exactly; a plan whose name contains EXCHANGE with status 'Success' sets
			// the Exchange flag, and any other status leaves it false. Only the first page of
			// license details is read.
			boolean isOneDriveLicenseEnabled = false;
			boolean isExchangeLicenseEnabled = false;
			if (licenseDetails != null) {
				logger.debug("..... license exists  .... " +  userName);

				for (LicenseDetails licenDetails: licenseDetails.getCurrentPage()) {
					logger.debug(licenDetails + "..... license not empty .... ");
					Iterator<ServicePlanInfo> iterator = licenDetails.servicePlans.iterator();
					logger.debug(licenDetails  
							+ "..... license not empty .12... " + licenDetails.servicePlans);
					while (iterator.hasNext()) {
						ServicePlanInfo licenSor = iterator.next();
						logger.debug(user.getUserName() + "... licenDetails ..." + licenSor.servicePlanName);
						if (licenSor.servicePlanName.contains("EXCHANGE")) {
							if (licenSor.provisioningStatus.equals("Success")) {
								isExchangeLicenseEnabled = true;
							}
						}
						// OneDrive is keyed on plan names that contain SHAREPOINT_S_DEVELOPER, and
						// the provisioning rule is the same as for Exchange.
						if (licenSor.servicePlanName.contains("SHAREPOINT_S_DEVELOPER")) {
							if (licenSor.provisioningStatus.equals("Success")) {
								isOneDriveLicenseEnabled = true;
							}
						}
					}
				}
			}
			logger.debug(userName + "......status of license for user..... " + isExchangeLicenseEnabled + "......" + isOneDriveLicenseEnabled);
			userOfficeElement.setExchangeEnabled(isExchangeLicenseEnabled);
			userOfficeElement.setOneDriveEnabled(isOneDriveLicenseEnabled);
			} catch (GraphServiceException e) {
				logger.error(" ... error trying to get token ..." + e.getResponseCode());
				userOfficeElement.setTokenExpired(true);
				// On a first 401 the method waits 90 seconds and runs the whole lookup once more,
				// and that result replaces this one. An interrupt during the wait returns the element
				// as filled so far.
				if(e.getResponseCode()== 401 && retryOn401) {
		try {
					logger.debug("..sleep for 90 sec...");
					Thread.sleep(90000);
					// Passing false for retryOn401 limits the recursion to one level, and the
					// 90-second sleep holds the job thread for each user it hits.
					userOfficeElement =getLicenseDetailsForUser(cloud, user, checkOneDrive, checkMail, false);
				} catch (InterruptedException ee) {
					return userOfficeElement;
				}	
				}
				// A 404 only adds this log line; the element stays flagged tokenExpired, so the
				// caller leaves the device as it is.
				if(e.getResponseCode()==404) {
					logger.error("... not able to access resource check right user token is mapped .... " +  userName);
				}

			}catch(Exception ee) {
				logger.error(".... exception......" + ee.getMessage());
				userOfficeElement.setTokenExpired(true);
			}
		return userOfficeElement;

}
	/**
	 * Creates a new provider and client on every call, so nothing is cached between users or
	 * clouds.
	 */
	private GraphServiceClient<Request> getGraphClient(int cloudId) {
		GraphClientProvider provider=new GraphClientProvider(cloudId,registry);
		return provider.createGraphClient();
	}

	/**
	 * Result of one license lookup. All flags start false. tokenExpired set to true means the
	 * lookup did not complete, so the other flags say nothing about the user.
	 */
	public class UserOfficeElement {
		private boolean tokenExpired;
		private boolean isOneDriveEnabled;
		private boolean isExchangeEnabled;
		private boolean userActive;

		public boolean isOneDriveEnabled() {
			return isOneDriveEnabled;
		}

		public void setOneDriveEnabled(boolean isOneDriveEnabled) {
			this.isOneDriveEnabled = isOneDriveEnabled;
		}

		public boolean isExchangeEnabled() {
			return isExchangeEnabled;
		}

		public void setExchangeEnabled(boolean isExchangeEnabled) {
			this.isExchangeEnabled = isExchangeEnabled;
		}

		public boolean isUserActive() {
			return userActive;
		}

		public void setUserActive(boolean userActive) {
			this.userActive = userActive;
		}

		public boolean isTokenExpired() {
			return tokenExpired;
		}

		public void setTokenExpired(boolean tokenExpired) {
			this.tokenExpired = tokenExpired;
		}
	}

}
