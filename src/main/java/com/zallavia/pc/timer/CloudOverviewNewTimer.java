/*
 * Sends each cloud's administrators a scheduled HTML mail that summarises backup activity for up
 * to three products: endpoint backup, OneDrive and Exchange. Quartz calls executeInternal, which
 * walks every cloud and calls sendBackupStatusToUser for each cloud where the registry has this
 * job enabled. sendBackupStatusToUser collects the active admins, builds the body with
 * setDynamicDeviceTemplate, sends the mail and then waits a per-cloud delay.
 * setDynamicDeviceTemplate first gathers counts of running and incomplete backup batches and
 * per-product user figures, then emits one table per product licence that isLicenseEnabled finds
 * on the cloud. The services live in fields set through setters and must all be wired before the
 * first run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.report.service.ReportService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz will not start a second firing of this job detail while one is still running. That
 * matters because a run sleeps between clouds and can take a long time.
 * PersistJobDataAfterExecution makes Quartz store the job data map after each run, but this class
 * neither reads nor writes that map.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CloudOverviewNewTimer extends QuartzJobBean {

	/**
	 * Logs the start and end of each run, per-cloud skips, every computed template and errors,
	 * which are always logged with their stack trace.
	 */
	private Logger logger = LogManager.getLogger(CloudOverviewNewTimer.class);
	/**
	 * Used only inside setDynamicDeviceTemplate, to map a batch's device UUID to a Device and a
	 * device's user name to a User. Every running or incomplete batch triggers one or two of these
	 * lookups.
	 */
	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	/**
	 * Supplies the running batches and the list of devices that have not been heard from. Must be
	 * set before a run, or the template builder fails and its exception is swallowed.
	 */
	private ReportService reportService;
	/**
	 * Read once per run to get the list of clouds. If it is not wired, executeInternal throws
	 * before any mail is sent.
	 */
	private LicenseService licenseService;
	
	/**
	 * Delivers the finished EmailProps for one cloud. It is only reached when that cloud has at
	 * least one active admin.
	 */
	private CloudMailService cloudMailService;
	/**
	 * Source of admins, active users, product overviews and users without a device. It is queried
	 * several times per cloud.
	 */
	private UserManagementService userManagementService;
	/**
	 * Returns the incomplete backup batches for one reason at a time. The reason is set on the
	 * shared ReportQueryElement before each call.
	 */
	private BackupService backupService;

	/**
	 * Per-cloud configuration. It decides whether this job runs for a cloud and how many seconds
	 * to pause after that cloud's mail. It can arrive by autowiring or through setRegistry.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public static final String PRESCAN_COMMAND_EXECUTION = "PRESCAN_COMMAND_EXECUTION";
	private static final String MM_DD_YYYY = "MM/dd/yyyy";

	
	private static final String INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER = " @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send cloud over view job timer ";
	private static final String BEFORE_SENDING_MAIL = " @@@ Before sending mail ";
	private static final String PARSE_EXCEPTION = "ParseException  ";
	private static final String NUMBER_FORMAT_EXCEPTION = "NumberFormatException  ";

	/**
	 * Lets the registry be injected explicitly, for example when the job bean is built from Quartz
	 * job data rather than by autowiring.
	 */
	public void setRegistry(final CloudConfigRegistry registry) {
		this.registry = registry;
	}

		
	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}


	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}


	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}


	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}


	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}


	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}


	/**
	 * Spring's QuartzJobBean calls this after it has copied job data into the bean properties.
	 * Clouds are handled one after another in the order the license service returns them. Errors
	 * inside one cloud's mail are caught in sendBackupStatusToUser, so a failing cloud does not
	 * stop later ones. An exception from getClouds or from the registry lookup still ends the
	 * whole run.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("....start of CloudOverviewNewTimer... ");
		List<Cloud> clouds = this.licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// A cloud with this job disabled is skipped. Clouds later in the list still get their
			// mail on this run if the job is enabled for them.
			if (!registry.get(cloud.getCloudId()).isJobEnabled("CloudOverviewNewTimer")) {
				logger.debug("CloudOverviewNewTimer ............... disabled");
				continue;
			}
			// The action string is stored unchanged on the EmailProps. Every cloud in a run gets
			// the same action.
			sendBackupStatusToUser(cloud, "backup-status-info");	
		}

		logger.debug("....end of CloudOverviewTimer... ");

	}
	
private void getDataForOverviewReport(Cloud cloud) {
		
		long bkpUsersCount=0;
		long syncUsersCount=0;

		long noOfFullBackupsDone=0;
		long currentlyRunningBkps=0;

		
		//Write logic for calculating No.of Users
		List<User> allUsers = userManagementService.getAllActiveUsers(cloud.getCloudId());
		for(User user : allUsers) {
			if(user.isBackupEnabled()) {
				bkpUsersCount++;
			}
			if(user.isSyncEnabled()) {
				syncUsersCount++;
			}
		}
		
		
		List<User> activeOneDriveUsers = userManagementService.getActiveOneDriveUsers(cloud.getCloudId());
		List<User> activeEmailUsers = userManagementService.getActiveExchangeUsers(cloud.getCloudId());


		//Write logic for calculating no.of first backups completed		
		List<DeviceBackupOverView> overViewList = userManagementService.getAllOverviewsBasedOnProductType(cloud.getCloudId(),"BACKUP");
		for(DeviceBackupOverView deviceBackupOverView:overViewList) {
			if(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime()) ||
					!StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())){
				noOfFullBackupsDone=noOfFullBackupsDone+1;
			}
		}
		
		
		//Write logic for calulcating currently running backups
		List<BackupBatch> bkpBatchList = reportService.getAllBackupBatchForStatus(cloud.getCloudId());
		currentlyRunningBkps = bkpBatchList.size();
		
		
		//Write Logic for calculating reports in admin dashboard mail
		ReportQueryElement reportQueryElement = new ReportQueryElement();
		reportQueryElement.setNoOfDays(7);
		List<DevicePolicyDetailsElement> notHeardDevices = reportService.getLastAgentServerConnectionDetails(cloud, reportQueryElement);
	
		List<UserElement> userList = userManagementService.getAllUsersWithoutdevice(cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false,"BACKUP");
		userList.removeAll(Collections.singleton(null));
		
		
		reportQueryElement.setReason("INTERRUPTED");
		long interruptedRecordsCount = backupService.getCountAllBackupBatchWthPagination(cloud, cloud.getCloudName(),0,reportQueryElement);

		reportQueryElement.setReason("PAUSED");
		long pausedRecordsCount = backupService.getCountAllBackupBatchWthPagination(cloud, cloud.getCloudName(), 0, reportQueryElement);

		reportQueryElement.setReason("STOPPED");
		long stoppedRecordsCount = backupService.getCountAllBackupBatchWthPagination(cloud, cloud.getCloudName(), 0, reportQueryElement);

		reportQueryElement.setReason("EXITED");
		long exitedRecordsCount = backupService.getCountAllBackupBatchWthPagination(cloud, cloud.getCloudName(), 0, reportQueryElement);

	}

	
/**
 * Builds and sends one overview mail for one cloud. Recipients are the cloud's admins whose active
 * flag is true. The body is whatever setDynamicDeviceTemplate returns, and the link points at the
 * incomplete-backup report. If there are no recipients, nothing is sent and there is no delay. Any
 * exception, including one from the mail service, is logged and swallowed, so the caller moves on
 * to the next cloud.
 */
private void sendBackupStatusToUser(final Cloud cloud, String action) {
		
		try {
			EmailProps email = new EmailProps();
			email.setCloudName(cloud.getCloudName());
			List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
			// Admins are looked up by both cloud id and cloud name. With three admins of whom one
			// is inactive, the mail gets two recipients.
			List<User> admins = userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());
			for (User user : admins) {
				if (user.isActive() == true) {
					EmailRecipent emailRecipent = new EmailRecipent();
					emailRecipent.setEmail(user.getEmailId());
					emailRecipent.setUserName(user.getUserName());
					emailRecipents.add(emailRecipent);
				}
			}
			
			email.setAction(action);
			StringBuilder bodyData = new StringBuilder();
			// The mail is about the whole cloud rather than one device, so the device UUID is left
			// empty.
			email.setDeviceUUID("");
			String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl()
					+ "/portal/report/incompleteBackup/backup";
			logger.debug("......incomplete bkp overview report url...."+url);
			email.setDownloadLink(url);
			
			// setDynamicDeviceTemplate returns an empty string when the cloud has none of the
			// three licences. It returns null if it hit an exception, and StringBuilder.append
			// then writes the text null into the body.
			bodyData.append(setDynamicDeviceTemplate(cloud));
			
			email.setBodyData(bodyData.toString());
			logger.debug(INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER);

			// Skipping the send when the list is empty also skips the delay below, so clouds
			// without active admins cost no waiting time.
			if (!emailRecipents.isEmpty()) {

				logger.debug(BEFORE_SENDING_MAIL);
				email.setRecipents(emailRecipents);
				cloudMailService.sendMail(cloud, email);
				// The delay is configured in seconds per cloud. A value of 5 pauses this thread
				// for 5000 ms before the next cloud is handled; zero or a negative value means no
				// pause.
				int delayTime = registry.get(cloud.getCloudId()).getBulkEmailDelay();
				if ((delayTime) > 0) {
					try {
						// The 1000L literal makes the multiplication run in long arithmetic, so a
						// large seconds value cannot overflow int before it reaches Thread.sleep.
						Thread.sleep(delayTime * 1000L);
					} catch (InterruptedException e) {
						// An interrupted sleep is only logged. The method then carries on and the
						// run continues with the next cloud.
						logger.error(" error in sleep >>" + e + "Message is>>" + e.getMessage());
					}
				}
				logger.debug("Delay time is..." + delayTime + " .so sleepinggggg......");
			}

		}catch(Exception e) {
			logger.error(".......Exception......",e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Gathers all counts first and then appends up to three HTML tables, in this order: Exchange,
	 * OneDrive, then endpoint backup. Each table appears only if the matching licence name is
	 * present on the cloud. The running and incomplete counts are always computed, whatever the
	 * licences. The per-licence blocks add the user counts, first-backup counts and, for backup,
	 * the not-heard and no-agent figures. On any exception it returns null instead of a partial
	 * body.
	 */
	private String setDynamicDeviceTemplate(Cloud cloud) {
		
		StringBuilder bodyData = null;
		StringBuilder finalBodyData = new StringBuilder();
		try {
			logger.debug(".....setDynamicDeviceTemplate......");
			long bkpUsersCount=0;
			long oneDrivebkpUsersCount=0;
			long exchangebkpUsersCount=0;

			long noOfFullBackupsDone=0;
			long noOfOnedriveFullBackupsDone=0;
			long noOfExchangeFullBackupsDone=0;

			List<BackupBatch> currentlyRunningBkp = new ArrayList<BackupBatch>();
			long currentlyRunningBkpcount =0;
			long currentlyRunningOnedriveBkpcount =0;
			long currentlyRunningExchangeBkpcount =0;

			// The licence names are matched case-insensitively against the names of the cloud's
			// customisable details. They decide which queries run and which tables are emitted.
			boolean isBkpEnabled = isLicenseEnabled(cloud, "Backup Enabled");
			boolean isOnedriveBkpEnabled = isLicenseEnabled(cloud, "OneDrive Backup Enabled");
			boolean isExchangeBkpEnabled = isLicenseEnabled(cloud, "Exchange Backup Enabled");
			
			//Write logic for calculating currently running backups
			currentlyRunningBkp = reportService.getAllBackupBatchForStatus(cloud.getCloudId());
			
			for(BackupBatch bkpBatch:currentlyRunningBkp) {
				// These branches only log whether the service and the UUID are present. They do
				// not change the counts.
				if(userAndDeviceStatisticService != null) {
					logger.debug("userAndDeviceStatisticService  not null..");
				}else {
					logger.debug("userAndDeviceStatisticService  null..");
				}
				
				if(bkpBatch.getDeviceUUID() != null) {
					logger.debug("getDeviceUUID  not null.."	);
				}else {
					logger.debug("getDeviceUUID  null..");
				}
				
				// One device lookup is made per running batch. A batch whose device cannot be
				// found is not counted anywhere.
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(
				cloud.getCloudId(),cloud.getCloudName(),bkpBatch.getDeviceUUID());
					// Classification by device type ignores case. For example, running batches on
					// a BACKUP device, an outlook device and an unknown UUID give backup 1,
					// Exchange 1 and OneDrive 0. Unlike the incomplete counts below, running
					// batches are not filtered by blocked device or inactive user.
					if( device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						currentlyRunningBkpcount++;
					}else if(device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						currentlyRunningOnedriveBkpcount++;
					}else if(device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						currentlyRunningExchangeBkpcount++;
					}
			}
			
			

			//Write Logic for calculating reports in admin dashboard mail
			ReportQueryElement reportQueryElement = new ReportQueryElement();
			reportQueryElement.setNoOfDays(7);

			long usersWithoutAgent=0;
			long onedriveUsersWithoutAgent=0;
			long exchangeUsersWithoutAgent=0;

			long notHeardDevicesCount=0;

			long interruptedRecordsCount =0;
			long onedriveInterruptedRecordsCount =0;
			long exchangeInterruptedRecordsCount =0;


			long pausedRecordsCount=0;
			long onedrivePausedRecordsCount=0;
			long exchangepausedRecordsCount=0;

			long stoppedRecordsCount=0;
			long onedriveStoppedRecordsCount=0;
			long exchangeStoppedRecordsCount=0;

			long exitedRecordsCount=0;
			long onedriveExitedRecordsCount=0;
			long exchangeExitedRecordsCount=0;

			long totalIncompleteRecordsCount =0;
			long totalOnedriveIncompleteRecordsCount =0;
			long totalExchangeIncompleteRecordsCount =0;
			
			
			// Incomplete batches are fetched reason by reason with page argument 0. A batch counts
			// only when its device exists, is not blocked and belongs to a user who exists and is
			// active. Otherwise it is dropped from every product's figures.
			reportQueryElement.setReason("INTERRUPTED");
			List<BackupBatch> bkpBatchForInterrupted = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(),0,reportQueryElement);
			for(BackupBatch bkpBatch : bkpBatchForInterrupted) {
				
				Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(
						cloud.getCloudId(), cloud.getCloudName(), bkpBatch.getDeviceUUID());
				
				// The user is looked up only when a device was found. A missing device therefore
				// yields a null user and the batch is skipped.
				User user = device != null ? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(),device.getUserName()) : null;
				
				
				if(device != null && !device.isBlocked() && user != null && user.isActive()) {
					if( device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
						interruptedRecordsCount = interruptedRecordsCount+1;
					}else if(device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						onedriveInterruptedRecordsCount = onedriveInterruptedRecordsCount+1; 
					}else if(device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						exchangeInterruptedRecordsCount = exchangeInterruptedRecordsCount+1;
					}
				}
			}
				// The same filtering and per-type counting is repeated for paused batches. Because
				// the reason is overwritten here, the interrupted query must already have
				// finished.
				reportQueryElement.setReason("PAUSED");
				List<BackupBatch> bkpBatchForPaused = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(),0,reportQueryElement);
				for(BackupBatch bkpBatch : bkpBatchForPaused) {
					
					Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(
							cloud.getCloudId(), cloud.getCloudName(), bkpBatch.getDeviceUUID());
					
					User user = device != null ? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(),device.getUserName()) : null;
					
					
					if(device != null && !device.isBlocked() && user != null && user.isActive()) {

						if( device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
							pausedRecordsCount = pausedRecordsCount+1;
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
							onedrivePausedRecordsCount =onedrivePausedRecordsCount+1; 
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
							exchangepausedRecordsCount = exchangepausedRecordsCount+1;
						}
					}
				}

				// Stopped batches use the same device, block and active-user filter as the other
				// reasons.
				reportQueryElement.setReason("STOPPED");
				List<BackupBatch> bkpBatchForStopped = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(),0,reportQueryElement);
				for(BackupBatch bkpBatch : bkpBatchForStopped) {
					
					Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(
							cloud.getCloudId(), cloud.getCloudName(), bkpBatch.getDeviceUUID());
					
					User user = device != null ? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(),device.getUserName()) : null;
					
					
					if(device != null && !device.isBlocked() && user != null && user.isActive()) {
						if( device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
							stoppedRecordsCount = stoppedRecordsCount+1;
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
							onedriveStoppedRecordsCount = onedriveStoppedRecordsCount+1; 
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
							exchangeStoppedRecordsCount = exchangeStoppedRecordsCount+1;
						}
					}
				}

				// Exited batches are counted per product like the others. The backup table lists
				// them as their own row, while the OneDrive and Exchange tables show them only
				// inside the incomplete total.
				reportQueryElement.setReason("EXITED");
				List<BackupBatch> bkpBatchForExit = backupService.getAllBackupBatchWthoutPagination(cloud, cloud.getCloudName(),0,reportQueryElement);
				for(BackupBatch bkpBatch : bkpBatchForExit) {
					Device device = userAndDeviceStatisticService.getDeviceInfoByUUID(
							cloud.getCloudId(), cloud.getCloudName(), bkpBatch.getDeviceUUID());
					
					User user = device != null ? userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(),device.getUserName()) : null;
					
					
					if(device != null && !device.isBlocked() && user != null && user.isActive()) {
						if( device != null && device.getDeviceType().equalsIgnoreCase("BACKUP")) {
							exitedRecordsCount = exitedRecordsCount+1;
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
							onedriveExitedRecordsCount = onedriveExitedRecordsCount+1; 
						}else if(device != null && device.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
							exchangeExitedRecordsCount = exchangeExitedRecordsCount+1;
						}
					}
				}
			
			
			
			
				// Backup users are the active users whose backup flag is set. A first backup
				// counts as done when the overview's device is not blocked, its user is active,
				// and either the first-backup end time or the last successful backup is non-empty.
				// For example, three such overviews, one of them with both fields empty, give 2.
				if(isBkpEnabled) {

					//Write logic for calculating No.of Users
					List<User> allUsers = userManagementService.getAllActiveUsers(cloud.getCloudId());
					for(User user : allUsers) {
						if(user.isBackupEnabled()) {
							bkpUsersCount++;
						}
					}

					//Write logic for calculating no.of first backups completed		
					List<DeviceBackupOverView> overViewList = userManagementService.getAllOverviewsBasedOnProductType(cloud.getCloudId(),"BACKUP");
					for(DeviceBackupOverView deviceBackupOverView:overViewList) {
						if(!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()) {
						if(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime()) ||
								!StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())){
							noOfFullBackupsDone=noOfFullBackupsDone+1;
						}
					}
					}
					//Write Logic for calculating reports in admin dashboard mail
					
					logger.debug(".....setDynamicDeviceTemplate.....22222222.");
					// The not-heard count is the size of the list returned for the seven-day
					// window.
					reportQueryElement.setNoOfDays(7);
					List<DevicePolicyDetailsElement> notHeardDevices = reportService.getLastAgentServerConnectionDetails(cloud, reportQueryElement);
					notHeardDevicesCount = notHeardDevices.size();

					// Users without a backup device are counted after null entries are removed.
					// For example, a result of u1, null, u2 counts as 2.
					List<UserElement> userWitoutAgent = userManagementService.getAllUsersWithoutdevice(cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false,"BACKUP");
					userWitoutAgent.removeAll(Collections.singleton(null));
					usersWithoutAgent =userWitoutAgent.size();
				}
			
				//Write Logic for calculating reports in admin dashboard mail
				List<DeviceBackupOverView> overViewList = userManagementService.getAllOverviewsBasedOnProductType(cloud.getCloudId(),
						"office");
				if(isOnedriveBkpEnabled) {

					// The OneDrive user figure is simply the size of the active OneDrive user
					// list. It is not filtered further here.
					List<User> activeOneDriveUsers = userManagementService.getActiveOneDriveUsers(cloud.getCloudId());
					oneDrivebkpUsersCount =activeOneDriveUsers.size();

					for(DeviceBackupOverView deviceBackupOverView:overViewList) {
						// Only overviews for unblocked devices of active users with type ONEDRIVE
						// count. Of those, the ones with either backup timestamp present are
						// counted.
						if(!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()&&deviceBackupOverView.getDeviceType().equalsIgnoreCase("ONEDRIVE")) {
						if(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime()) ||
								!StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())){
							noOfOnedriveFullBackupsDone=noOfOnedriveFullBackupsDone+1;
						}
					}
					}

					// The users-without-device query uses product type ONEDRIVE and the same false
					// flag as the backup query. Nulls are removed before counting.
					List<UserElement> userWithoutAgentOnedrive = userManagementService.getAllUsersWithoutdevice(cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), false,"ONEDRIVE");
					userWithoutAgentOnedrive.removeAll(Collections.singleton(null));
					onedriveUsersWithoutAgent =userWithoutAgentOnedrive.size();

				}
			
				if(isExchangeBkpEnabled) {

					// The Exchange user figure is the size of the active Exchange user list.
					List<User> activeExchangeUsers = userManagementService.getActiveExchangeUsers(cloud.getCloudId());
					exchangebkpUsersCount =activeExchangeUsers.size();

					for(DeviceBackupOverView deviceBackupOverView:overViewList) {
						// The same first-backup rule as OneDrive is applied to office overviews
						// whose type is OUTLOOK.
						if(!deviceBackupOverView.isDeviceBolcked() && deviceBackupOverView.isUserActive()&&deviceBackupOverView.getDeviceType().equalsIgnoreCase("OUTLOOK")) {
						if(!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime()) ||
								!StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())){
							noOfExchangeFullBackupsDone=noOfExchangeFullBackupsDone+1;
						}}

					}
					// This query passes product type MAIL with the boolean argument true, unlike
					// the backup and OneDrive queries.
					List<UserElement> userWithoutAgentMail = userManagementService.getAllUsersWithoutdevice(cloud.getCloudId(), 0, reportQueryElement.getPolicyNames(), true,"MAIL");
					userWithoutAgentMail.removeAll(Collections.singleton(null));
					exchangeUsersWithoutAgent =userWithoutAgentMail.size();

				}

				// Each product's incomplete total is the sum of its four reason counts. For
				// example, interrupted 2, paused 1, stopped 0 and exited 3 give 6. The sums use
				// only counts that passed the device and user filter.
				totalIncompleteRecordsCount = 0;
				totalOnedriveIncompleteRecordsCount = 0;
				totalExchangeIncompleteRecordsCount = 0;
				totalIncompleteRecordsCount = interruptedRecordsCount+pausedRecordsCount+stoppedRecordsCount+exitedRecordsCount;
				totalOnedriveIncompleteRecordsCount = onedriveInterruptedRecordsCount+onedrivePausedRecordsCount+onedriveStoppedRecordsCount+onedriveExitedRecordsCount;
				totalExchangeIncompleteRecordsCount = exchangeInterruptedRecordsCount+exchangeStoppedRecordsCount+exchangepausedRecordsCount+exchangeExitedRecordsCount;

				// The Exchange table lists the allowed count from the cloud, active users, first
				// backups, running, the incomplete total, and rows for interrupted, paused and
				// stopped.
				if(isExchangeBkpEnabled) {

					// Header cells span four columns so that the single-value rows line up with
					// the two-cell reason rows below them.
					bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");
					bodyData.append("<thead>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of Exchange Backup").append("<br>")
					.append("Users Allowed").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(cloud.getNoOfExchangeUsersAllowed()).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of active users").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(exchangebkpUsersCount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of first backups completed").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(noOfExchangeFullBackupsDone)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups currently running").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(currentlyRunningExchangeBkpcount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups incomplete").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(totalExchangeIncompleteRecordsCount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" Interrupted").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(exchangeInterruptedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" Paused").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(exchangepausedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" Stopped").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(exchangeStoppedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>");

					
					// Closes the table and adds a line break, so consecutive product tables are
					// separated in the mail body.
					bodyData.append("</tbody>").append("</table>").append("<br>");
					finalBodyData.append(bodyData);
				}

				
					// The OneDrive table has the same rows as the Exchange one, filled from the
					// OneDrive counts and the cloud's OneDrive allowance.
					if(isOnedriveBkpEnabled) {
						bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");
						bodyData.append("<thead>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append("<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of Onedrive Backup Users Allowed").append("</th>")
						.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(cloud.getNoOfOneDriveUsersAllowed()).append("</th>")
						.append("</tr>")
						.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append("<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of active users").append("</th>")
						.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional.ofNullable(String.valueOf(oneDrivebkpUsersCount)).orElse("0")).append("</th>")
						.append("</tr>")
						.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append("<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of first backups completed").append("</th>")
						.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional.ofNullable(String.valueOf(noOfOnedriveFullBackupsDone)).orElse("0")).append("</th>")
						.append("</tr>")
						.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append("<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups currently running").append("</th>")
						.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional.ofNullable(String.valueOf(currentlyRunningOnedriveBkpcount)).orElse("0")).append("</th>")
						.append("</tr>")
						.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
						.append("<th style=\"border: 1px solid black;text-align: left\">")
						.append("Number of backups incomplete").append("</th>")
						.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
						.append(Optional.ofNullable(String.valueOf(totalOnedriveIncompleteRecordsCount)).orElse("0")).append("</th>")
						.append("</tr>")
						.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(" Interrupted").append("</td>")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional.ofNullable(String.valueOf(onedriveInterruptedRecordsCount)).orElse("0")).append("</td>")
						.append("</tr>")
						.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(" Paused").append("</td>")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional.ofNullable(String.valueOf(onedrivePausedRecordsCount)).orElse("0")).append("</td>")
						.append("</tr>")
						.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(" Stopped").append("</td>")
						.append("<td style=\"border: 1px solid black;text-align: center;\">")
						.append(Optional.ofNullable(String.valueOf(onedriveStoppedRecordsCount)).orElse("0")).append("</td>")
						.append("</tr>");
					
					
					bodyData.append("</tbody>").append("</table>").append("<br>");
					finalBodyData.append(bodyData);
					}
					
				// The backup table comes last. Besides the common rows it adds an exited row, the
				// count of devices not heard from in seven days and the count of users without an
				// agent. Those last two counts stay zero unless the backup licence is present.
				if(isBkpEnabled) {
					bodyData = new StringBuilder("<table class=\"table\" style=\"width:75%\">");
					bodyData.append("<thead>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of Backup Users Allowed").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(cloud.getNoOfBackupUsersAllowed()).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of active users").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(bkpUsersCount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of first backups completed").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(noOfFullBackupsDone)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups currently running").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(currentlyRunningBkpcount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of backups incomplete").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(totalIncompleteRecordsCount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" Interrupted").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(interruptedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append("Paused").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(pausedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" Stopped").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(stoppedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")
					.append("<tr align=\"center\"  style=\"border: 1px solid black;\">")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(" User exited the agent").append("</td>")
					.append("<td style=\"border: 1px solid black;text-align: center;\">")
					.append(Optional.ofNullable(String.valueOf(exitedRecordsCount)).orElse("0")).append("</td>")
					.append("</tr>")

					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of devices that have").append("<br>").append("not communicated for 7 days").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(notHeardDevicesCount)).orElse("0")).append("</th>")
					.append("</tr>")
					.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
					.append("<th style=\"border: 1px solid black;text-align: left\">")
					.append("Number of users without agent").append("</th>")
					.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
					.append(Optional.ofNullable(String.valueOf(usersWithoutAgent)).orElse("0")).append("</th>")
					.append("</tr>");
					
				
					
					bodyData.append("</tbody>").append("</table>").append("<br>");
					finalBodyData.append(bodyData);
				}
				
			
			// The whole generated HTML is written at debug level, which can make each cloud's log
			// entry large.
			logger.debug("....bodydatamy...."+finalBodyData.toString());
			return finalBodyData.toString() ;
		}catch(Exception e) {
			// Any failure while querying or building the tables ends up here. Returning null makes
			// the caller append the text null instead of a partial report.
			logger.error("...Exception.....", e);
			e.printStackTrace();
			return null;
		}
	}

	private boolean checkIsBkpRunning(List<BackupActivityHistoryElement> backupHistoryElements) {
		boolean result = false;
		if (!CollectionUtils.isEmpty(backupHistoryElements) && backupHistoryElements.size() == 1
				&& backupHistoryElements.get(0) != null) {
			try {
				Date batchStartDate = new SimpleDateFormat(MM_DD_YYYY).parse(backupHistoryElements.get(0).getStartTime());
				Date batchEndDate = new SimpleDateFormat(MM_DD_YYYY).parse(backupHistoryElements.get(0).getStartTime());
				Calendar cal = Calendar.getInstance();

				cal.add(Calendar.DATE, -8);
				Date mailStartDate = cal.getTime();
				boolean isBefore = mailStartDate.before(batchStartDate);
				cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				Date mailEndDate = cal.getTime();
				boolean isAfter = batchEndDate.after(mailEndDate);

				if (isAfter && isBefore) {
					result = true;
				}

			} catch (ParseException e) {
				logger.debug(PARSE_EXCEPTION + e);
				logger.error(PARSE_EXCEPTION + e.getMessage());
			}

		}

		return result;
	}
	
	/**
	 * Scans the cloud's customisable details for an entry whose name equals the licence name,
	 * ignoring case. It stops at the first match. A null or empty list, or one holding only null
	 * or nameless entries, gives false. For example, entries named backup enabled and Exchange
	 * Backup Enabled make Backup Enabled true and OneDrive Backup Enabled false.
	 */
	private boolean isLicenseEnabled(Cloud cloud,String licenseName) {
		
		boolean isLicenseScanEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		if(list != null) {
			// Null entries are removed from the returned list itself, before the emptiness check,
			// so a list that held only nulls is treated as empty.
			list.removeAll(Collections.singleton(null));
		}
		if(!CollectionUtils.isEmpty(list)) {
			for(CloudCustomisableDetails cloudPluginDetails : list) {
				// Entries without a name are skipped rather than compared, so they can never
				// match.
				if(cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
						if( licenseName.equalsIgnoreCase(cloudPluginDetails.getName())) {
							isLicenseScanEnabled = true;
							break;
						}
				}
			}
		}
		logger.debug("is "+licenseName+" License Enabled...."+isLicenseScanEnabled);
		return isLicenseScanEnabled;
	}

}
