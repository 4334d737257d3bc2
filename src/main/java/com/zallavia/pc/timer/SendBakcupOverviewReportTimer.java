/*
 * Runs as a Quartz job that, for each licensed cloud with this job enabled, finds a report
 * scheduler configuration by the job's description. It asks the cloud's paracloud REST endpoint to
 * generate a backup overview Excel report. On a 2xx reply it mails each active user picked by
 * SchedulerResponseHandler.getValidUsers, pointing at the report file under the cloud's mount
 * folder. executeInternal drives the per-cloud loop and calls sendmail once per recipient. The
 * services arrive through setters (registry also through @Autowired) and must be set before a run,
 * since they are used without null checks. setDynamicDeviceTemplate separately counts backups by
 * state and device type and renders them as HTML tables, using isLicenseEnabled to choose which
 * tables appear.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.constant.Report;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.report.service.ReportService;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring's QuartzJobBean calls executeInternal each time the trigger fires. Fields other than the
 * logger and constants are instance state, so a run on one instance is not isolated from another
 * run on the same instance.
 */
public class SendBakcupOverviewReportTimer extends QuartzJobBean {
	/**
	 * Filled by String.format with the paracloud base URL from the registry, then the cloud name.
	 * For example, base "B" and cloud "c1" give "B/paracloud/versions/2.2/clouds/c1/report".
	 */
	private static final String URL = "%s/paracloud/versions/2.2/clouds/%s/report";

	private static Logger logger = LogManager.getLogger(SendBakcupOverviewReportTimer.class);

	private LicenseService licenseService;

	private UserManagementService userManagementService;

	private CloudMailService cloudMailService;

	private ReportService reportService;
	
	/**
	 * Overwritten at the start of each enabled cloud's pass and read when the API URL is built. It
	 * therefore holds the name of the last enabled cloud that was reached, not a per-call value.
	 */
	private String cloudName;
	
	/**
	 * Evaluated once when the instance is constructed, in LocalDate's ISO form (year-month-day).
	 * It does not move forward while the same instance lives on.
	 */
	private String currentDate = LocalDate.now().toString();
	
	/**
	 * Per-cloud configuration source. It supplies the job-enabled flag, the paracloud base URL and
	 * the report mount point. registry.get must return non-null for every cloud id it is asked
	 * about.
	 */
	@Autowired
	CloudConfigRegistry registry;

	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	
	private BackupService backupService;

	/**
	 * QuartzJobBean can fill these fields by property name from the scheduler context or the job
	 * data map before executeInternal runs. Each setter only stores its argument.
	 */
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}

	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	/**
	 * Processes every cloud in one pass. The cloud must have the job enabled and a matching
	 * scheduler configuration. Then it builds the query element, requests report generation over
	 * REST and mails recipients only if the call succeeded. Failures in the config lookup, token
	 * fetch, REST response or mailing are logged and do not stop the loop for other clouds.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job SendBakcupOverviewReportTimer .... ");

		// An empty list simply ends the run with no work. Each cloud is handled independently in
		// list order.
		List<Cloud> clouds = licenseService.getClouds();

		for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();

			// The job key is matched as spelled here. A disabled cloud is skipped before cloudName
			// is updated, so that field keeps the previous cloud's name until the next enabled
			// cloud.
			if (!registry.get(cloudId).isJobEnabled("sendBakcupOverviewReport")) {
				logger.debug("SendBakcupOverviewReportTimer .............. disabled");
				continue;
			}
			this.cloudName = cloud.getCloudName();
			// A new element per cloud keeps properties copied from one cloud's configuration from
			// leaking into the next cloud's request.
			ReportQueryElement reportQueryElement = new ReportQueryElement();

			ReportSchedulerElement reportConfigBySchedulerName = null;
			try {
				// The same scheduler id, taken from the JobDetail description, is used to look up
				// configuration in every cloud.
				String schedulerId = context.getJobDetail().getDescription();

				logger.debug("schedulerId.... " + schedulerId);

				reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
				if (reportConfigBySchedulerName != null) {

					// Commons BeanUtils takes the destination first: matching properties are
					// copied from the scheduler configuration onto the query element. If the
					// copy throws, the element keeps its defaults.
					BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
				}
			} catch (Exception e) {
				// This catches both a failed lookup and a failed property copy. If the lookup
				// returned a configuration but the copy then threw, reportConfigBySchedulerName is
				// still non-null and the cloud continues.
				logger.debug("" + e);
				logger.error("" + e.getCause());
			}
			// A cloud that does not hold this configuration (or whose lookup failed) is skipped.
			if (reportConfigBySchedulerName == null) {
				continue;
			}

			// Falls back to BACKUP when the configuration gave no product type.
			String productType = "BACKUP";
			// isNotEmpty rejects both null and "". So a copied product type of "" or null leaves
			// "BACKUP", while "OFFICE" would be used as given.
			if (StringUtils.isNotEmpty(reportQueryElement.getProductType())) {

				productType = reportQueryElement.getProductType();
			}

			// User selection runs before productType is written back. getValidUsers therefore sees
			// the product type exactly as copied from the configuration, which may be empty, not
			// the BACKUP fallback.
			List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, reportQueryElement,
					cloud, userManagementService);

			// Written back only now, after user selection, so the request body carries either the
			// configured value or "BACKUP".
			reportQueryElement.setProductType(productType);

			// The operation and report name are set after the bean copy, so they replace any
			// copied values. The request is always for the backup overview report in Excel form.
			reportQueryElement.setOperationType(ReportQueryElement.ReportOperation.GENERATE_EXCEL);
			reportQueryElement.setReport(Report.BACKUP_OVERVIEW.toString());
			// The base URL is read per cloud from the registry. It differs from the download link
			// in sendmail, which uses a static helper value.
			String paracloudUrl = registry.get(cloudId).getPropertyFileValueParacloudUrl();

			String apiUrl = String.format(URL, paracloudUrl, cloudName);
			// A new RestTemplate with default settings is made for every cloud, so no connection
			// or interceptor setup is shared between requests.
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();

			// Attach an Azure token when the cloud requires auth token validation
			CloudProperties cloudProperties = userManagementService.getCloudProperties(cloud.getCloudId());

			// getCloudProperties must return non-null here, since its flag is read directly.
			if (cloudProperties.isValidateAuthToken()) {
				// Both generator objects are created fresh for each cloud and dropped afterwards.
				// Any caching done by CachedTokenGenerator cannot carry over to another cloud or
				// another run.
				AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
				ApiGateWayProperties apiGateWayProperties = userManagementService
						.getApiGateWayProperties(cloudId);

				// If fetching the token throws, the error is logged and the request is still sent,
				// only without the token header.
				try {
					String authToken = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
							apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
							apiGateWayProperties.getTenantId());
					// The header name is sent exactly as written. Any change to it must be matched
					// wherever the request is read.
					headers.set("azuretToken", authToken);
				} catch (Exception e) {
					logger.error("Error generating token", e);
				}
			}

			headers.setContentType(MediaType.APPLICATION_JSON);
			// The whole query element becomes the request body. RestTemplate's message converters
			// serialize it as JSON because of the content type set above.
			HttpEntity<ReportQueryElement> requestEntity = new HttpEntity<>(reportQueryElement, headers);

			logger.debug("making a call to api={}, for generating the data protection scorecard report", apiUrl);
			// With RestTemplate's default error handler, a 4xx or 5xx status throws instead of
			// returning. The error is logged and the response stays null, so the else branch
			// skips only this cloud.
			ResponseEntity<Object> response = null;
			try {
				// Only RestClientResponseException is caught. A transport failure such as a
				// refused connection raises ResourceAccessException, which is not a subclass of
				// it. That exception leaves executeInternal, and later clouds in the list are not
				// processed in this run.
				response = restTemplate.postForEntity(apiUrl, requestEntity, Object.class);
			} catch (RestClientResponseException e) {
				logger.error("Error creating the report", e);
			}
			logger.debug("Received a response from the api to create report");

			// Users are mailed only when the report call returned a response with a 2xx status.
			// Otherwise the users list is not used.
			if (response != null && response.getStatusCode().is2xxSuccessful()) {
				logger.debug("creating a report is successfully completed");
				// userCount includes inactive users, but userProccessed advances only for active
				// ones. The delete flag therefore turns on only at the last user, and only if
				// every user is active. Three active users give false, false, true. If the second
				// is inactive the count reaches only 2 of 3, and no mail asks for deletion.
				int userCount = users.size();
				int userProccessed = 0;
				boolean deleteAttachment = false;
				logger.debug("usercount:" + userCount);

				for (User user : users) {
					logger.debug("processing user:" + user.getEmailId());
					// Inactive users are skipped before the counter advances, which is what keeps
					// the delete flag from being reached when any user is inactive.
					if (!user.isActive()) {
						logger.debug("user is not active so skip sending mail:" + user.getEmailId());
						continue;
					}
					// The prefix increment runs before the comparison, so the first active user
					// compares 1 against userCount.
					if (userCount == ++userProccessed) {
						deleteAttachment = true;
					}
					// Each user gets a separate mail with a single recipient and the same
					// attachment path.
					sendmail(user, reportConfigBySchedulerName, deleteAttachment, cloud);
				}
			} else {
				logger.debug("There is an error while creating a report");
			}
		}
	}

	/**
	 * Builds one message for one user and passes it to CloudMailService. The attachment path is
	 * put together here from the mount point, cloud name and display name. It is not returned by
	 * the report call. Send failures are logged and swallowed, so the caller's loop goes on to the
	 * next user.
	 */
	private void sendmail(User user, ReportSchedulerElement reportConfigBySchedulerName, boolean deleteAttachment,
			Cloud cloud) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("backup-overview-report");
		// Prepare Email Recipent
		EmailRecipent emailRecipent = new EmailRecipent();

		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());

		// The user name is used both as the recipient's name and as the acting user.
		email.setActionBy(user.getUserName());

		email.setToUser(true);

		// The start-date field is given the scheduler's display name, not a date. The same display
		// name also decides the attachment file name below.
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		// The base URL comes from the static ParaMailHelperConstant rather than the per-cloud
		// registry, so the download link base is the same for every cloud.
		String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl()
				+ "/portal/report/incompleteBackup/backup";
		logger.debug("......incomplete bkp overview report url...." + url);
		email.setDownloadLink(url);
		logger.debug("........." + email.getStartDate());
		String fileName = "Backup_OverviewStatus.xlsx";

		// StringUtils.isEmpty treats null and "" alike. A display name of "Weekly" gives
		// "Backup_OverviewStatus_From_Scheduler_Weekly.xlsx", while null or "" keeps
		// "Backup_OverviewStatus.xlsx".
		if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
			fileName = "Backup_OverviewStatus_From_Scheduler_" + reportConfigBySchedulerName.getDisplayName()
					+ ".xlsx";
		}

		// Mount point "M" and cloud "c1" give "M/reports/c1" followed by
		// GeneralHelperConstant.CLOUD_PATH_SEPARATOR. The file name is appended to that.
		String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/reports/"
				+ cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		email.setAttachFileName(filePath + fileName);
		// The flag comes from executeInternal and is true only on the last active user's mail,
		// when all users were active.
		email.setDeleteAttachment(deleteAttachment);
		logger.debug("............");
		emailRecipents.add(emailRecipent);

		// Send Mail To Available recipients
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			try {
				// Catching every exception here means one user's failed mail does not stop mails
				// to the remaining users.
				cloudMailService.sendMail(cloud, email);
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("Error in Sending Mail");
			}

			// This line runs whether or not sendMail threw.
			logger.error("after sending mail");
		}
	}

	/**
	 * Builds an HTML summary of backup states for one cloud, for each product whose license is
	 * enabled. Tables appear in the order Exchange, OneDrive, then Backup, separated by <br>. If
	 * no license matches, the result is "". Any exception during counting or rendering makes it
	 * return null, so callers must handle null as well as "".
	 */
	@SuppressWarnings("unused")
	private String setDynamicDeviceTemplate(Cloud cloud) {

		StringBuilder finalBodyData = new StringBuilder();

		try {
			logger.debug(".....setDynamicDeviceTemplate......");
			long bkpUsersCount = 0;
			long oneDrivebkpUsersCount = 0;
			long exchangebkpUsersCount = 0;
			long noOfFullBackupsDone = 0;
			long noOfOnedriveFullBackupsDone = 0;
			long noOfExchangeFullBackupsDone = 0;
			List<BackupBatch> currentlyRunningBkp = new ArrayList<>();
			long currentlyRunningBkpcount = 0;
			long currentlyRunningOnedriveBkpcount = 0;
			long currentlyRunningExchangeBkpcount = 0;
			// License flags come from the cloud's customisable detail names, compared ignoring
			// case. isLicenseEnabled also removes null entries from the cloud's own list.
			boolean isBkpEnabled = isLicenseEnabled(cloud, "Backup Enabled");
			boolean isOnedriveBkpEnabled = isLicenseEnabled(cloud, "OneDrive Backup Enabled");
			boolean isExchangeBkpEnabled = isLicenseEnabled(cloud, "Exchange Backup Enabled");
			// Running batches are counted by their device's type: BACKUP, ONEDRIVE or OUTLOOK. A
			// batch whose device is not found or has another type adds to no count. Unlike the
			// incomplete counts, this count has no blocked-device or inactive-user filter.
			currentlyRunningBkp = reportService.getAllBackupBatchForStatus(cloud.getCloudId());
			for (BackupBatch bkpBatch : currentlyRunningBkp) {
				Device device = null;
				// These checks only log. The lookup below still runs, so a null service throws
				// there, and the outer catch makes the method return null.
				if (userAndDeviceStatisticService != null) {
					logger.debug("userAndDeviceStatisticService  not null..");
				} else {
					logger.debug("userAndDeviceStatisticService  null..");
				}
				if (bkpBatch.getDeviceUUID() != null) {
					logger.debug("getDeviceUUID  not null..");
				} else {
					logger.debug("getDeviceUUID  null..");
				}

				device = userAndDeviceStatisticService.getDeviceInfoByUUID(cloud.getCloudId(), cloud.getCloudName(),
						bkpBatch.getDeviceUUID());
				if (device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
					currentlyRunningBkpcount++;
				} else if (device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
					currentlyRunningOnedriveBkpcount++;
				} else if (device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
					currentlyRunningExchangeBkpcount++;
				}
			}
			// One query element is shared by the four reason queries and the later agent queries.
			// Each step changes only the reason, so the 7-day window set here applies to all of
			// them.
			ReportQueryElement reportQueryElement = new ReportQueryElement();
			long usersWithoutAgent = 0;

			long onedriveUsersWithoutAgent = 0;
			long exchangeUsersWithoutAgent = 0;
			reportQueryElement.setNoOfDays(7);
			long notHeardDevicesCount = 0;
			
			long interruptedRecordsCount = 0;
			long onedriveInterruptedRecordsCount = 0;
			long exchangeInterruptedRecordsCount = 0;
			
			long pausedRecordsCount = 0;
			long onedrivePausedRecordsCount = 0;
			long exchangepausedRecordsCount = 0;

			long stoppedRecordsCount = 0;
			long onedriveStoppedRecordsCount = 0;
			long exchangeStoppedRecordsCount = 0;

			long exitedRecordsCount = 0;
			long onedriveExitedRecordsCount = 0;
			long exchangeExitedRecordsCount = 0;
			
			long totalIncompleteRecordsCount = 0;
			long totalOnedriveIncompleteRecordsCount = 0;
			long totalExchangeIncompleteRecordsCount = 0;
			
			// Interrupted counts calculations
			List<BackupBatch> bkpBatchForInterrupted = null;
			List<BackupBatch> bkpBatchForPaused = null;
			List<BackupBatch> bkpBatchForStopped = null;
			List<BackupBatch> bkpBatchForExit = null;
			// A batch counts only if its device is found and not blocked, and the device's user is
			// found and active. For example, five interrupted batches, one on a blocked device and
			// one whose user is inactive, add three to the per-type counters.
			reportQueryElement.setReason("INTERRUPTED");
			bkpBatchForInterrupted = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(), 0,
					reportQueryElement);
			for (BackupBatch bkpBatch : bkpBatchForInterrupted) {
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(cloud.getCloudId(),
						cloud.getCloudName(), bkpBatch.getDeviceUUID());
				User user = device != null
						? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(), device.getUserName())
						: null;
				if (device != null && !device.isBlocked() && user != null && user.isActive()) {
					if (device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						interruptedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						onedriveInterruptedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						exchangeInterruptedRecordsCount++;
					}
				}
			}

			// Same filter and per-type split as the interrupted pass, now for paused batches.
			reportQueryElement.setReason("PAUSED");
			bkpBatchForPaused = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(), 0,
					reportQueryElement);
			for (BackupBatch bkpBatch : bkpBatchForPaused) {
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(cloud.getCloudId(),
						cloud.getCloudName(), bkpBatch.getDeviceUUID());
				User user = device != null
						? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(), device.getUserName())
						: null;
				if (device != null && !device.isBlocked() && user != null && user.isActive()) {
					if (device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						pausedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						onedrivePausedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						exchangepausedRecordsCount++;
					}
				}
			}

			// Same filter and per-type split, for stopped batches.
			reportQueryElement.setReason("STOPPED");
			bkpBatchForStopped = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(), 0,
					reportQueryElement);
			for (BackupBatch bkpBatch : bkpBatchForStopped) {
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(cloud.getCloudId(),
						cloud.getCloudName(), bkpBatch.getDeviceUUID());
				User user = device != null
						? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(), device.getUserName())
						: null;
				if (device != null && !device.isBlocked() && user != null && user.isActive()) {
					if (device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						stoppedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						onedriveStoppedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						exchangeStoppedRecordsCount++;
					}
				}
			}

			// Same filter and per-type split, for exited batches. The element keeps reason
			// "EXITED" for the calls that follow.
			reportQueryElement.setReason("EXITED");
			bkpBatchForExit = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(), 0,
					reportQueryElement);
			for (BackupBatch bkpBatch : bkpBatchForExit) {
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(cloud.getCloudId(),
						cloud.getCloudName(), bkpBatch.getDeviceUUID());
				User user = device != null
						? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(), device.getUserName())
						: null;
				if (device != null && !device.isBlocked() && user != null && user.isActive()) {
					if (device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						exitedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						onedriveExitedRecordsCount++;
					} else if (device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						exchangeExitedRecordsCount++;
					}
				}
			}

			// The backup counts are gathered only when the backup license is present. Otherwise
			// they stay 0 and the backup table is not rendered.
			if (isBkpEnabled) {
				// Counts only active users whose backup flag is set, not the whole active list.
				List<User> allUsers = userManagementService.getAllActiveUsers(cloud.getCloudId());
				for (User user : allUsers) {
					if (user.isBackupEnabled()) {
						bkpUsersCount++;
					}
				}

				// A first backup counts as done when the device is not blocked, the user is
				// active, and either the first backup end time or the last successful backup is
				// non-empty. A device with only a last successful backup still counts.
				List<DeviceBackupOverView> overViewList = userManagementService
						.getAllOverviewsBasedOnProductType(cloud.getCloudId(), "BACKUP");
				for (DeviceBackupOverView deviceBackupOverView : overViewList) {
					if (!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()
							&& (!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())
									|| !StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp()))) {
						noOfFullBackupsDone++;
					}
				}

				logger.debug(".....setDynamicDeviceTemplate.....22222222.");
				// The window is set to 7 again. The element still carries reason "EXITED" from the
				// last batch query when it is passed here.
				reportQueryElement.setNoOfDays(7);
				List<DevicePolicyDetailsElement> notHeardDevices = reportService
						.getLastAgentServerConnectionDetails(cloud, reportQueryElement);

				// The not-communicated figure is just the size of the returned list.
				notHeardDevicesCount = notHeardDevices.size();
				List<UserElement> userWitoutAgent = userManagementService.getAllUsersWithoutdevice(
						cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false, "BACKUP");

				// Null entries are removed before counting, so the returned list must be
				// modifiable. For example, [u1, null, u2] counts as 2.
				userWitoutAgent.removeAll(Collections.singleton(null));

				usersWithoutAgent = userWitoutAgent.size();

			}
			// The office overviews are fetched whether or not either license is enabled. The
			// OneDrive and Exchange passes then filter this one list by device type.
			List<DeviceBackupOverView> overViewList = userManagementService.getAllOverviewsBasedOnProductType(
							cloud.getCloudId(), "office");
			

			if (isOnedriveBkpEnabled) {
				List<User> activeOneDriveUsers = userManagementService.getActiveOneDriveUsers(cloud.getCloudId());
				// The OneDrive active user count is the list size as returned, with no extra flag
				// filter as the backup count has.
				oneDrivebkpUsersCount=activeOneDriveUsers.size();
			
				for (DeviceBackupOverView deviceBackupOverView : overViewList) {
					if (!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()
							&& deviceBackupOverView.getDeviceType().equalsIgnoreCase("ONEDRIVE") && 
							(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())
									|| !StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp()))) {
						noOfOnedriveFullBackupsDone++;
					}
				}
				
				// Same null removal as the backup case, so the list must be modifiable.
				List<UserElement> userWithoutAgentOnedrive = userManagementService.getAllUsersWithoutdevice(
						cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false, "ONEDRIVE");

				userWithoutAgentOnedrive.removeAll(Collections.singleton(null));

				onedriveUsersWithoutAgent = userWithoutAgentOnedrive.size();

			}

			if (isExchangeBkpEnabled) {
				// The Exchange active user count is also the plain size of the returned list.
				List<User> activeExchangeUsers = userManagementService.getActiveExchangeUsers(cloud.getCloudId());
				exchangebkpUsersCount=activeExchangeUsers.size();
				
				// Exchange devices are matched by type "OUTLOOK" in the shared office list, with
				// the same blocked, active and backup-time test as OneDrive.
				for (DeviceBackupOverView deviceBackupOverView : overViewList) {
					if (!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()
							&& deviceBackupOverView.getDeviceType().equalsIgnoreCase("OUTLOOK") && 
							(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())
									|| !StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp()))) {
						noOfExchangeFullBackupsDone++;
					}
				}
				
				// The users-without-agent query for Exchange passes product "MAIL", while the
				// device counts use type "OUTLOOK".
				List<UserElement> userWithoutAgentMail = userManagementService.getAllUsersWithoutdevice(
						cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false, "MAIL");

				userWithoutAgentMail.removeAll(Collections.singleton(null));

				exchangeUsersWithoutAgent = userWithoutAgentMail.size();

			}

			// Each total adds its type's four reason counts. For example, interrupted 2, paused 1,
			// stopped 0 and exited 3 give 6 incomplete.
			totalIncompleteRecordsCount=interruptedRecordsCount+pausedRecordsCount+stoppedRecordsCount+exitedRecordsCount;
			totalOnedriveIncompleteRecordsCount=onedriveInterruptedRecordsCount+onedrivePausedRecordsCount+onedriveStoppedRecordsCount+onedriveExitedRecordsCount;
			totalExchangeIncompleteRecordsCount=exchangeInterruptedRecordsCount+exchangeStoppedRecordsCount+exchangepausedRecordsCount+exchangeExitedRecordsCount;
			// Each table puts the totals in header cells spanning four columns and the per-reason
			// breakdown in ordinary cells. String.valueOf of a long never returns null, so
			// orElse("0") is never chosen and each cell shows the count as is.
			if (isExchangeBkpEnabled) {
			StringBuilder bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");
			bodyData.append("<thead>")
					// First row
					.append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of Exchange Backup").append("<br>")
					.append("Users Allowed").append("</th>")
					.append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(cloud.getNoOfExchangeUsersAllowed()).append("</th>")
					.append("</tr>")
					// Second row
					.append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of active users").append("</th>").append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append((Optional
							.ofNullable(String.valueOf(exchangebkpUsersCount))
							.orElse("0"))).append("</th>").append("</tr>")

					// Third row
					.append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of first backups completed").append("</th>")
					.append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(
							String.valueOf(noOfExchangeFullBackupsDone)).orElse(
							"0")).append("</th>").append("</tr>")

					.append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups currently running")
					.append("</th>")
					.append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(
							String.valueOf(currentlyRunningExchangeBkpcount))
							.orElse("0")).append("</th>").append("</tr>")
					.append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups incomplete").append("</th>")
					.append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(
							String.valueOf(totalExchangeIncompleteRecordsCount))
							.orElse("0")).append("</th>").append("</tr>")
					// Interupted
					.append(
							"<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append("Interrupted").append("</td>").append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(
							String.valueOf(exchangeInterruptedRecordsCount))
							.orElse("0")).append("</td>").append("</tr>")
					// Paused
					.append(
							"<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append("Paused").append("</td>").append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append((Optional
							.ofNullable(String.valueOf(exchangepausedRecordsCount))
							.orElse("0"))).append("</td>").append("</tr>")
					// Stopped
					.append(
							"<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append("Stopped").append("</td>").append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append((Optional
							.ofNullable(String.valueOf(exchangeStoppedRecordsCount))
							.orElse("0"))).append("</td>").append("</tr>")
					.append(
							"<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append("User exited the agent").append("</td>").append(
							"<td style=\"border: 1px solid black;text-align: center;\">")
					.append((Optional
							.ofNullable(String.valueOf(exchangeExitedRecordsCount))
							.orElse("0"))).append("</td>").append("</tr>")
                    .append(
							"<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append(
							"<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of users without agent").append("</th>")
					.append(
							"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional
							.ofNullable(
									String.valueOf(exchangeUsersWithoutAgent))
							.orElse("0")).append("</th>").append("</tr>");

			// Every table is closed and followed by <br> before being appended, so tables stack
			// with a gap between them.
			bodyData.append("</tbody>").append("</table>").append("<br>");

			finalBodyData.append(bodyData);
			}

			// The OneDrive table has the same rows as the Exchange table, with its own allowed
			// count and counters, and is appended second.
			if (isOnedriveBkpEnabled) {
				StringBuilder bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");

				bodyData.append("<thead>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of Onedrive Backup Users Allowed")
						.append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(cloud.getNoOfOneDriveUsersAllowed())
						.append("</th>").append("</tr>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of active users").append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(oneDrivebkpUsersCount))
								.orElse("0")).append("</th>").append("</tr>")

						// Third row
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of first backups completed").append(
								"</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(noOfOnedriveFullBackupsDone))
								.orElse("0")).append("</th>").append("</tr>")

						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups currently running")
						.append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(currentlyRunningOnedriveBkpcount))
								.orElse("0")).append("</th>").append("</tr>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups incomplete").append(
								"</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(String
										.valueOf(totalOnedriveIncompleteRecordsCount))
								.orElse("0")).append("</th>").append("</tr>")
						// Interupted
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Interrupted").append("</td>")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional
								.ofNullable(String
										.valueOf(onedriveInterruptedRecordsCount))
								.orElse("0")).append("</td>").append("</tr>")
						// Paused
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Paused").append("</td>")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional
								.ofNullable(String
										.valueOf(onedrivePausedRecordsCount))
								.orElse("0")).append("</td>").append("</tr>")
						// Stopped
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Stopped").append("</td>")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional
								.ofNullable(String
										.valueOf(onedriveStoppedRecordsCount))
								.orElse("0")).append("</td>").append("</tr>")
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("User exited the agent").append("</td>")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional
								.ofNullable(String
										.valueOf(onedriveExitedRecordsCount))
								.orElse("0")).append("</td>").append("</tr>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of users without agent").append(
								"</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(onedriveUsersWithoutAgent))
								.orElse("0")).append("</th>").append("</tr>");

				bodyData.append("</tbody>").append("</table>").append("<br>");

				finalBodyData.append(bodyData);

			}

			// The backup table is appended last and is the only one with the not-communicated row.
			// Its label text says 7 days, matching setNoOfDays(7) above, so a change to either
			// needs the other.
			if (isBkpEnabled) {
				StringBuilder bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");

				bodyData.append("<thead>")
						// First row
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of Backup Users Allowed").append("</th>").append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(cloud.getNoOfBackupUsersAllowed()).append("</th>")
						.append("</tr>")
						// Second row
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of active users").append("</th>").append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append((Optional
								.ofNullable(String.valueOf(bkpUsersCount))
								.orElse("0"))).append("</th>").append("</tr>")

						// Third row
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of first backups completed").append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(noOfFullBackupsDone))
								.orElse("0")).append("</th>").append("</tr>")

						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups currently running").append(
								"</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(String
										.valueOf(currentlyRunningBkpcount))
								.orElse("0")).append("</th>").append("</tr>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups incomplete").append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional.ofNullable(String.valueOf(totalIncompleteRecordsCount)).orElse("0"))
						.append("</th>").append("</tr>")
						// Interupted
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Interrupted").append("</td>").append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append((Optional
								.ofNullable(String.valueOf(interruptedRecordsCount))
								.orElse("0"))).append("</td>").append("</tr>")
						// Paused
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Paused").append("</td>").append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append((Optional
								.ofNullable(String.valueOf(pausedRecordsCount))
								.orElse("0"))).append("</td>").append("</tr>")
						// Stopped
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("Stopped").append("</td>").append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append((Optional
								.ofNullable(String.valueOf(stoppedRecordsCount))
								.orElse("0"))).append("</td>").append("</tr>")
						.append(
								"<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append("User exited the agent").append("</td>").append(
								"<td style=\"border: 1px solid black;text-align: center;\">")
						.append((Optional
								.ofNullable(String.valueOf(exitedRecordsCount))
								.orElse("0"))).append("</td>").append("</tr>")
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of devices that have").append("<br>")
						.append("not communicated for 7 days").append("</th>")
						.append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(String.valueOf(notHeardDevicesCount))
								.orElse("0")).append("</th>").append("</tr>")
						// row9
						.append(
								"<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append(
								"<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of users without agent").append("</th>").append(
								"<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional
								.ofNullable(
										String.valueOf(usersWithoutAgent))
								.orElse("0")).append("</th>").append("</tr>");

				bodyData.append("</tbody>").append("</table>").append("<br>");

				finalBodyData.append(bodyData);
			}

			// The whole generated HTML is written to the debug log.
			logger.debug("....bodydatamy...." + finalBodyData.toString());

		} catch (Exception e) {
			// Any failure throws away the partial HTML and returns null instead of a shortened
			// string.
			logger.error("...Exception.....", e);
			e.printStackTrace();
			return null;
		}
		return finalBodyData.toString();

	}

	/**
	 * Returns true as soon as one customisable detail's name equals licenseName ignoring case, so
	 * "backup enabled" matches "Backup Enabled". removeAll runs before the emptiness check, so
	 * getCloudCustomisableDetails must return a non-null, modifiable list. The removal also
	 * changes the cloud's own list for later callers.
	 */
	private boolean isLicenseEnabled(Cloud cl, String licenseName) {
		boolean isLicenseScanEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));

		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				// Details with a null or empty name are skipped rather than compared.
				if (cloudPluginDetails == null || StringUtils.isEmpty(cloudPluginDetails.getName())) {
					continue;
				}
				if (licenseName.equalsIgnoreCase(cloudPluginDetails.getName())) {
					isLicenseScanEnabled = true;
					break;
				}
			}
		}
		logger.debug("is " + licenseName + " License Enabled...." + isLicenseScanEnabled);
		return isLicenseScanEnabled;
	}
}
