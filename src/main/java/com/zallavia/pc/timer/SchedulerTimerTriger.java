/*
 * Runs as a long-lived Quartz job that keeps one cron-driven job per report scheduler entry in
 * step with the stored configuration. executeInternal first returns if another execution fired by
 * the same trigger is already running. Otherwise it loops forever. Each pass reads the entries of
 * every cloud and matches them to job classes by scheduler name through loadAllJobClass. It starts
 * entries it has not seen, deletes and reschedules entries whose getModifiedTime value changed,
 * deletes jobs whose ids disappeared, then sleeps 15 seconds. resheduleJob builds the trigger and
 * a job whose data map, picked by class name, carries the services held in this class's fields.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.ah.service.PushNotificationService;
import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.settings.service.SettingsService;
import com.zallavia.bluvault.settings.service.SupportService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bp.service.BackupPolicyService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.controller.bp.GroupPolicyReportController;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.report.service.ReportService;
import com.zallavia.rf.delegate.CrawlDelegateServiceAsync;
import com.zallavia.rf.service.BackupBatchService;
import com.zallavia.rf.service.ResourceFunnelDatabaseReadAndWriteService;
import com.zallavia.share.service.SharedFileImageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ImportResource;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz will not run two executions of this JobDetail at once, and it stores the job data map
 * back after each run. executeInternal adds its own check against a second execution fired by the
 * same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@ImportResource({
		"classpath:/resources/configuration/spring-config/scheduler-context.xml",
		"classpath:/resources/configuration/spring-config/security-broker-scheduler-context.xml" })
public class SchedulerTimerTriger extends QuartzJobBean {

	// Static, so one logger is shared by every instance; setLogger replaces it for all of them.
	private static Logger logger = LogManager
			.getLogger(SchedulerTimerTriger.class);
	// Supplies the cloud list at the start and on every pass, and is put into every data map built
	// below, so it must be set before executeInternal runs.
	private LicenseService licenseService;
	// Can be filled by autowiring or through setRegistry. It is read per cloud id for the brevity
	// logging flag and is put into every data map built below.
	@Autowired
	CloudConfigRegistry registry;
	// Passed only into the DeleteBackupFilesByPolicy data map.
	private BackupDataCleanerService backupDataCleanerService;
	// Passed only into the BackupBatchCleanTimer data map.
	private BackupBatchService backupBatchService;
	// Read on every pass to fetch the scheduler entries of each cloud, and also passed into most
	// report data maps.
	private ReportService reportService;
	// Passed into most data maps below; a null here reaches those jobs as a null entry.
	private UserManagementService userManagementService;
	// Passed only into the AADTokenExpiryTimer data map.
	private AADManagementService aadManagementService;
	
	// Passed into the two token expiry data maps, for Office365TokenExpiryTimer and
	// O365TokenExpiryTimer.
	private PushNotificationService pushNotificationService;
	// Passed into every report and expiry map that sends mail, such as the storage, backup history
	// and licence expiry maps.
	private CloudMailService cloudMailService;
	// Passed into the same two token expiry data maps as pushNotificationService.
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	// Passed into the backup overview and both cloud overview data maps.
	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	// Passed only into the support logs cleaner data map.
	private SupportService supportService;
	// Passed only into the backup batch cleaner data map, alongside backupBatchService.
	private DeviceManagementService deviceManagementService;
	// Passed into the incomplete backup history and product overview data maps.
	private GroupPolicyReportController groupPolicyReportController;
	
	// Passed into the two file share data maps, for link expiry and cleaning.
	private SharedFileImageService sharedFileImageService;
	// Passed into the file sharing cleaner, minicloud report and minicloud expiry data maps.
	private MiniCloudAccessControlService miniCloudAccessControlService;
	// Passed only into the file sharing cleaner data map.
	private ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService;
	// Passed into the backup overview, new cloud overview and incomplete backup history data maps.
	private BackupService backupService;
	// Passed only into the crawl status cleaner data map, read through its getter.
	private CrawlDelegateServiceAsync crawlDelegateServiceAsync;

	// Passed into the pack expiry and MSP cloud cap check data maps.
	private BackupPolicyService backupPolicyService;
	// Passed only into the pack expiry data map, together with emailOrderHandler.
	private BaseOrderHandler baseOrderHandler;
	private BaseOrderHandler emailOrderHandler;
	// Exposed only through getReportScheduler.
	private static final String REPORT_SCHEDULER = "report_scheduler";

	// Second way to set the registry when autowiring does not fill it.
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	public void setResourceFunnelDatabaseReadAndWriteService(
			ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService) {
		this.resourceFunnelDatabaseReadAndWriteService = resourceFunnelDatabaseReadAndWriteService;
	}
	
	public MiniCloudAccessControlService getMiniCloudAccessControlService() {
		return miniCloudAccessControlService;
	}
	
	public void setMiniCloudAccessControlService(
			MiniCloudAccessControlService miniCloudAccessControlService) {
		this.miniCloudAccessControlService = miniCloudAccessControlService;
	}

	public CrawlDelegateServiceAsync getCrawlDelegateServiceAsync() {
		return crawlDelegateServiceAsync;
	}
	public void setCrawlDelegateServiceAsync(CrawlDelegateServiceAsync crawlDelegateServiceAsync) {
		this.crawlDelegateServiceAsync = crawlDelegateServiceAsync;
	}

	// Every constant here also appears as a key in loadAllJobClass. That map has further keys with
	// no constant, and executeInternal matches entries against the map, not against this enum.
	public enum JOB_CLASS {

		sendStorageUtilizationReportTimer, sendBackupOverviewReportTimer,
		sendBackupHistoryReportTimer, sendFailedBackupHistoryReportTimer,
		sendSystemwithoutBkpReportTimer, sendRestoreHistoryReportTimer,
		sendDeviceHeartbeatReportTimer, sendBkpSummeryReportTimer,

		tokenExpiryTriggeredOn,

		packExpiryTimer, mspCloudCapCheckTimer,

		sendCloudOverviewTriggeredOn, supportLogsCleanerTriggeredOn,
		sendAuditHistoryReportTriggeredOn, checkLicenceExpiryTriggeredOn,

		deleteSyncOverviewTriggeredOn, backupBatchCleanerTriggeredOn,

		licenseKeyTamperTimerTriggeredOn,
		
		cloudSizeCheckJobTimerTriggeredOn,
	
		UsageCheckerTriggerOn,
		
		o365tokenExpiryNotificationJob,
		
		autoDeleteUserTimerTriggeredOn,
		
		sendProductOverviewReportTimer,
		
		sendIncompleteBackupHistoryReportTimer,
		
		CloudOverviewNewTimer,
		
		AutoBlockSoftBlockedUsersTimer,
		
		UnusualAuditHistoryCleanerTimer,
		
		sendMinicloudReportTimer,
		
		deleteOldDownloadsJobTimer

	}

	// Does not return while it is polling. The method returns early only when the
	// duplicate-execution check finds another running instance or the cloud list is empty.
	// Otherwise it holds the worker thread in the polling loop until an unchecked exception leaves
	// it.
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		try {

			// The list includes this execution itself, so the check below compares instances as
			// well as triggers.
			List<JobExecutionContext> jobs = context.getScheduler()
					.getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {

				for (JobExecutionContext job : jobs) {
					// A match needs the same trigger on a different job instance. That means an
					// earlier execution of this trigger is still polling, so this one returns and
					// leaves the earlier one in charge.
					if (job.getTrigger().equals(context.getTrigger())
							&& !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "
								+ this);
						return;
					}
				}

			}

		} catch (SchedulerException e1) {

			// A failure to read the running jobs is only logged; execution goes on into the
			// polling loop without the duplicate check.
			e1.printStackTrace();
			logger.debug("Exception" + e1);
			logger.error("Exception" + e1.getCause());
		}

		// With an empty cloud list the for loop never runs and the method returns without
		// scheduling anything.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// The state below lives for the whole polling loop. Because that loop has no exit, the
			// first cloud in the list provides the scheduler, the name table and the cloudId used
			// by every pass.
			Scheduler scheduler = context.getScheduler();
			Map<String , Class> jobDetails = new HashMap<>();
			// Rebuilt from the fixed table; its keys decide which scheduler names are acted on and
			// which job class each one runs.
			loadAllJobClass(jobDetails);

			// Used only to read the brevity logging flag when an entry is unchanged; the entries
			// themselves come from every cloud.
			int cloudId = cloud.getCloudId();
			// The scheduler names sent with each configuration query, taken from the keys of
			// jobDetails.
			List<String> jobNames = new ArrayList<>();
			jobNames.addAll(jobDetails.keySet());
			// Maps each started entry id to the timestamp it was scheduled with. It is the only
			// memory between passes, so a job started outside this loop is not tracked here.
			Map<String, Long> currentlyRunningIds = new HashMap<>();
			// poll the scheduler configuration and start, reschedule or stop jobs to match it
			while (true) {

				// Reread on every pass for every cloud, so configuration edits and the entries of
				// any cloud take effect within one sleep interval.
				List<ReportSchedulerElement> allReportConfig = licenseService.getClouds().stream()
						.flatMap(pollCloud -> reportService.getReportSchedulerNames(pollCloud.getCloudId(), jobNames).stream())
						.collect(Collectors.toList());
				// Starts as the ids known before this pass. Those not seen in this pass are stopped
				// below and dropped from currentlyRunningIds.
				List<String> jobsToStop = new ArrayList<>();
				// Ids of entries that matched a known scheduler name in this pass. Any id missing
				// from this set is stopped after the scan.
				Set<String> seenIds = new HashSet<>();

				if (!CollectionUtils.isEmpty(currentlyRunningIds.keySet())) {
					jobsToStop.addAll(currentlyRunningIds.keySet());
				}

				// An empty configuration list starts or reschedules nothing on this pass.
				if (!CollectionUtils.isEmpty(allReportConfig)) {
					 
					// Scans once per known job class, so each entry is handled under the class
					// whose key equals its scheduler name.
					for (Map.Entry<String, Class> jobDetailsEntry : jobDetails.entrySet()) {
						// Drops null entries and entries with a null or empty scheduler name, then
						// compares names without regard to case. For example, "PACKEXPIRYTIMER"
						// still selects PackExpiryTimer.
						List<ReportSchedulerElement> reportConfigBySchedulerName = allReportConfig
								.stream()
								.filter(rep -> rep != null
										&& !StringUtils.isEmpty(rep.getSchedulerName())
										&& rep.getSchedulerName().equalsIgnoreCase(jobDetailsEntry.getKey())).collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(reportConfigBySchedulerName)) {
							for (ReportSchedulerElement element : reportConfigBySchedulerName) {
								// Recorded before any scheduling call. An entry whose scheduling
								// fails is still counted as seen and is not stopped on this pass.
								seenIds.add(element.getId());
								// A new id is scheduled with its cron and remembered with its
								// timestamp. If resheduleJob fails and only logs, the id is still
								// stored, so it is not tried again until its timestamp changes.
								if (!currentlyRunningIds.keySet().contains(
										element.getId())) {
									logger.debug("Id not present in currentlyRunningIds so start the job for "
											+ element.getId());
									resheduleJob(jobDetailsEntry.getValue(),
											element.getCronExprestion(),
											element.getId(), scheduler);
									// The stored value is what later passes compare against to
									// detect an edit.
									long modfiedTime = getModifiedTime(element);
									currentlyRunningIds.put(element.getId(),
											modfiedTime);

								} else {
									logger.debug("Id is present in currentlyRunningIds so check modified time "
											+ element.getId());
									long modfiedTime = getModifiedTime(element);
									// Present because the key was just checked, so the unboxing in
									// the comparison below does not meet null.
									Long modfiedTimeInCurrentlyRunningIds = currentlyRunningIds
											.get(element.getId());
									// Compares by value after unboxing. For example, stored 5000
									// and configuration now 6000 leads to a reschedule that stores
									// 6000. A cron change that leaves both timestamps unchanged is
									// not picked up.
									if (modfiedTime != modfiedTimeInCurrentlyRunningIds) {
										logger.debug("Modified time is changed so reschedule the job..modfiedTime"
												+ modfiedTime
												+ "..modfiedTimeInCurrentlyRunningIds.."
												+ modfiedTimeInCurrentlyRunningIds);
										// Removes the old job and its trigger first, so the new
										// cron replaces the old one instead of running beside it.
										deleteJob(element.getId(), scheduler);
										resheduleJob(jobDetailsEntry.getValue(),
												element.getCronExprestion(),
												element.getId(), scheduler);
										currentlyRunningIds.put(element.getId(),
												modfiedTime);
									} else {
										// The brevity flag comes from the loop's cloudId, not from
										// the cloud that owns the entry.
										BaseController
												.printLogs("modified time is not changed so no change needed...",
														registry.get(cloudId).isBrevityLogging());
									}

								}
							}
						}

					}
				}

				// Leaves only the ids started earlier and not seen now. For example, running {A,
				// B} and seen {A, C}: C was started above, B is deleted here, and the map ends as
				// {A, C}. When the configuration list was empty, seenIds is empty and every
				// tracked job is stopped.
				jobsToStop.removeAll(seenIds);
				if (!CollectionUtils.isEmpty(jobsToStop)) {
					logger.debug("...jobsToStop..." + jobsToStop.size());
					for (String id : jobsToStop) {
						logger.debug(".......deleting....." + id);
						// deleteJob is a no-op for an id with no job in the scheduler; the id is
						// dropped from the record either way.
						deleteJob(id, scheduler);
						currentlyRunningIds.remove(id);
					}

				}

				// Fixes the polling interval, so a configuration change takes effect on the next
				// pass, at most about 15 seconds later.
				try {
					logger.debug("sleep 15 sec ");
					// An interrupt during the sleep lands in the catch below, is logged, and the
					// loop carries on with the next pass.
					Thread.currentThread().sleep(
							TimeUnit.SECONDS.toMillis(15));
					logger.debug("wake up");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(" exception in BlukryptJobStopHandle......."
							+ e.getMessage());
					logger.trace("exception in BlukryptJobStopHandle......."
							+ e);
				}

			}

		}

	}

	// Fills the table that maps a scheduler name to the job class run for it. A key must match the
	// scheduler name stored in the configuration, compared without case, or its entries are
	// ignored. Adding a class also needs a branch in resheduleJob, or the job gets an empty data
	// map.
	private void loadAllJobClass(Map<String, Class> jobDetails) {
		jobDetails.put("sendStorageUtilizationReportTimer",
				SendStorageUtilizationReportTimerNew.class);
		jobDetails.put("sendBackupHistoryReportTimer",
				SendBackupHistoryTimer.class);
		jobDetails.put("sendBackupOverviewReportTimer",
				SendBakcupOverviewReportTimer.class);
		jobDetails.put("sendFailedBackupHistoryReportTimer",
				SendFailedBackupHistoryTimer.class);
		jobDetails.put("sendSystemwithoutBkpReportTimer",
				SendNoBackupReport.class);
		jobDetails.put("sendRestoreHistoryReportTimer",
				SendRestoreHistoryReportTimer.class);
		jobDetails.put("sendDeviceHeartbeatReportTimer",
				AgentToServerConectionReportTimer.class);
		jobDetails.put("sendBkpSummeryReportTimer",
				SendBackupSummeryReport.class);

		jobDetails.put("tokenExpiryTriggeredOn", Office365TokenExpiryTimer.class);

		jobDetails.put("packExpiryTimer", PackExpiryTimer.class);
		jobDetails.put("mspCloudCapCheckTimer", MspCloudCapCheckTimer.class);

		jobDetails.put("sendCloudOverviewTriggeredOn",
				CloudOverviewTimer.class);
		jobDetails.put("supportLogsCleanerTriggeredOn",
				SupportLogsCleanerTimer.class);
		jobDetails.put("deleteOldDownloadsJobTimer",
				DeleteOldDownloadsJob.class);
		
		jobDetails.put("sendAuditHistoryReportTriggeredOn",
				SendAuditHistoryReportTimer.class);

		jobDetails.put("checkLicenceExpiryTriggeredOn",
				CheckLicenceExpiryTimer.class);
		jobDetails.put("checkLicenceExpiryTriggeredOn",
				CheckLicenceExpiryTimer.class);
		jobDetails.put("deleteSyncOverviewTriggeredOn",
				DeleteSyncOverviewTimer.class);
		jobDetails.put("backupBatchCleanerTriggeredOn",
				BackupBatchCleanTimer.class);
		
		
		// These keys, with the file share, minicloud and crawl status cleaner keys, have no
		// JOB_CLASS constant but are matched through this map like the others.
		jobDetails.put("aadTokenExpiryTriggeredOn", AADTokenExpiryTimer.class);
		jobDetails.put("deleteBackupFileByPolicyDataTriggeredOn",
				DeleteBackupFilesByPolicy.class);
		jobDetails.put("autoBlockDeviceByPolicyDataTriggeredOn",
				AutoDeviceBlockerTimer.class);
		
		jobDetails.put("fileShareLinkExpiryTriggeredOn", FileShareLinkExpiryTimer.class);
		jobDetails.put("fileShareCleaningExpiryTriggeredOn", FileSharingCleanerTimer.class);
		jobDetails.put("miniCloudExpiryTriggeredOn", MiniCloudExpiryTimer.class);
		
		jobDetails.put("licenseKeyTamperTimerTriggeredOn", LicenseKeyTamperTimer.class);
		
		
		jobDetails.put("cloudSizeCheckJobTimerTriggeredOn", CloudSizeCheckJob.class);
		
		
		jobDetails.put("UsageCheckerTriggerOn", UsageCheckerTrigger.class);
		
		jobDetails.put("o365tokenExpiryNotificationJob", O365TokenExpiryTimer.class);
		
		jobDetails.put("autoDeleteUserTimerTriggeredOn", AutoDeleteUserTimer.class);
		
		jobDetails.put("sendProductOverviewReportTimer", SendProductOverviewReportTimer.class);
		
		jobDetails.put("sendIncompleteBackupHistoryReportTimer", sendIncompleteBackupHistoryReportTimer.class);
		
		jobDetails.put("CloudOverviewNewTimer", CloudOverviewNewTimer.class);
		
		jobDetails.put("AutoBlockSoftBlockedUsersTimer", AutoBlockSoftBlockedUsersTimer.class);
		jobDetails.put("crawlStatusCleanerTriggeredOn", CrawlStatusCleanerTimer.class);
		jobDetails.put("UnusualAuditHistoryCleanerTimer", UnusualAuditHistoryCleanerTimer.class);
		jobDetails.put("sendMinicloudReportTimer", SendMinicloudReportTimer.class);
		
	}

	// Picks the timestamp used to detect edits: the modified timestamp if it is non-zero,
	// otherwise the created timestamp, otherwise 0. For example, modified 0 and created 4200 gives
	// 4200. An entry with both at 0 always compares as unchanged.
	private long getModifiedTime(ReportSchedulerElement element) {
		long modfiedTime = 0;
		if (element.getModifiedTimestamp() != 0) {
			modfiedTime = element.getModifiedTimestamp();
		} else if (element.getCreatedTimestamp() != 0) {
			modfiedTime = element.getCreatedTimestamp();
		}
		return modfiedTime;
	}

	// Looks the job up by its id in the default group and deletes it only when present. Quartz
	// removes the job's triggers with it. Any exception is logged and not rethrown.
	private void deleteJob(String Id, Scheduler scheduler) {
		try {
			JobDetail jobDetail = scheduler.getJobDetail(new JobKey(Id));
			if (jobDetail != null) {
				boolean deleteJob = scheduler.deleteJob(new JobKey(Id));
				logger.debug("......deleteJob........" + deleteJob);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

	}

	// Replaces or creates the job for one entry id. The trigger's name is the job class name and
	// its group is the id, so two entries that use the same class still get distinct trigger keys.
	// An invalid cron expression throws out of the builder and lands in the catch, leaving nothing
	// scheduled.
	@SuppressWarnings({ "unchecked" })
	private void resheduleJob(Class c, String cron, String Id,
			Scheduler scheduler) {
		try {
			Trigger trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(c.getName(), Id)
					.withSchedule(CronScheduleBuilder.cronSchedule(cron))
					.withDescription(Id).build();
			logger.debug("clas......." + c.getName());

			// Stays empty when no branch matches, so such a job runs without any services.
			JobDataMap newJobDataMap = new JobDataMap();
			// Tests substrings of the fully qualified class name, and the first matching branch
			// wins. A new class whose name contains an earlier pattern would receive that earlier
			// map.
			if (c.getName().contains("SendStorageUtilizationReportTimerNew")) {
				newJobDataMap = getStorageReportDataMap();
			} else if (c.getName().contains("SendBackupHistoryTimer")) {
				newJobDataMap = getBkpHistoryReportDataMap();
			} else if (c.getName().contains("SendBakcupOverviewReportTimer")) {
				newJobDataMap = getBakcupOverviewReportTimerDataMap();
			} else if (c.getName().contains("SendFailedBackupHistoryTimer")) {
				newJobDataMap = getFailedBackupHistoryReportTimerDataMap();
			} else if (c.getName().contains("SendNoBackupReport")) {
				newJobDataMap = getSendNoBackupReportTimerDataMap();
			} else if (c.getName().contains("SendRestoreHistoryReportTimer")) {
				newJobDataMap = getRestoreHistoryReportTimerDataMap();
			} else if (c.getName().contains(
					"AgentToServerConectionReportTimer")) {
				newJobDataMap = getAgentToServerConectionReportTimerDataMap();
			} else if (c.getName().contains("SendBackupSummeryReport")) {
				
				// The backup summary report receives the same map as the device heartbeat report,
				// including noOfDays 7.
				newJobDataMap = getAgentToServerConectionReportTimerDataMap();
			} else if (c.getName().contains("PackExpiryTimer")) {
				newJobDataMap = getPackExpiryTimerDataMap();
			} else if (c.getName().contains("MspCloudCapCheckTimer")) {
				newJobDataMap = getMspCloudCapCheckTimerDataMap();
			} else if (c.getName().contains("Office365TokenExpiryTimer")) {
				newJobDataMap = getTokenExpiryTriggeredDataMap();
			} else if (c.getName().contains("CloudOverviewTimer")) {
				newJobDataMap = getSendCloudOverviewTriggeredDataMap();
			} else if (c.getName().contains("SupportLogsCleanerTimer")) {
				newJobDataMap = getSupportLogsCleanerTriggeredOnDataMap();
			} else if (c.getName().contains("DeleteOldDownloadsJob")) {
				newJobDataMap = getDeleteOldDownloadsJobTriggeredOnDataMap();
			} else if (c.getName().contains("SendAuditHistoryReportTimer")) {
				newJobDataMap = getSendAuditHistoryReportTriggeredOnDataMap();
			} else if (c.getName().contains("CheckLicenceExpiryTimer")) {
				newJobDataMap = getLicenceExpiryTriggeredOnDataMap();
			} else if (c.getName().contains("CheckLicenceExpiryTimer")) {
				newJobDataMap = getLicenceExpiryTriggeredOnDataMap();
			} else if (c.getName().contains("DeleteSyncOverviewTimer")) {
				newJobDataMap = getDeleteSyncOverviewTriggeredOnDataMap();
			} else if (c.getName().contains("BackupBatchCleanTimer")) {
				newJobDataMap = getbackupBatchCleanerTriggeredOnDataMap();
			} else if (c.getName().contains("AADTokenExpiryTimer")) {
				newJobDataMap = getAADTokenExpiryTriggeredOnDataMap();
			} else if (c.getName().contains("DeleteBackupFilesByPolicy")) {
				newJobDataMap = getDeleteBackupFileByPolicyDataTriggeredOnDataMap();
			}  else if (c.getName().contains("FileShareLinkExpiryTimer")) {
				newJobDataMap = getFileShareLinkExpiryTriggeredOnDataMap();
			}  else if (c.getName().contains("FileSharingCleanerTimer")) {
				newJobDataMap = getFileShareCleaningExpiryTriggeredOnDataMap();
			}  else if (c.getName().contains("MiniCloudExpiryTimer")) {
				newJobDataMap = getMiniCloudExpiryTriggeredOnDataMap();
			}  else if (c.getName().contains("AutoDeviceBlockerTimer")) {
				newJobDataMap = getAutoBlockDeviceByPolicyDataTriggeredOnDataMap();
			} else if (c.getName().contains("LicenseKeyTamperTimer")) {
				newJobDataMap = getLicenseKeyTamperTimerTriggeredOnDataMap();
			} else if (c.getName().contains("CloudSizeCheckJob")) {
				newJobDataMap = getCloudSizeCheckJobTimerTriggeredOnDataMap();
			} 
			else if (c.getName().contains("O365TokenExpiryTimer")) {
				newJobDataMap = getO365TokenExpiryTimerTriggeredOnDataMap();
			} 
			else if (c.getName().contains("AutoDeleteUserTimer")) {
				newJobDataMap = getAutoDeleteUserTimerTriggeredOnDataMap();
			} 
			else if (c.getName().contains("SendProductOverviewReportTimer")) {
				newJobDataMap = getSendProductOverviewTimerTriggeredOnDataMap();
			} 
			else if (c.getName().contains("sendIncompleteBackupHistoryReportTimer")) {
				newJobDataMap = getsendIncompleteBackupHistoryTimerTriggeredOnDataMap();
			} 
			else if (c.getName().contains("CloudOverviewNewTimer")) {
				newJobDataMap = getSendCloudOverviewNewTimerTriggeredDataMap();
			}
			else if (c.getName().contains("AutoBlockSoftBlockedUsersTimer")) {
				newJobDataMap = getAutoBlockSoftBlockedUsersTimeredDataMap();
			}
			else if (c.getName().contains("CrawlStatusCleanerTimer")) {
				newJobDataMap = getCrawlStatusCleanerTriggeredOnDataMap();
			}
			else if (c.getName().contains("UnusualAuditHistoryCleanerTimer")) {
				newJobDataMap = getUnusualAuditHistoryCleanerTimeredDataMap();
			}
			else if (c.getName().contains("SendMinicloudReportTimer")) {
				newJobDataMap = getsendMinicloudReportTimeredDataMap();
			}	else if (c.getName().contains("UsageCheckerTrigger")) {
				newJobDataMap = getUsageCheckerTriggerOnDataMap();
			}
			// The job key is the entry id in the default group, the same key that deleteJob and
			// executeInternal use.
			JobDetail jobDetail = JobBuilder.newJob(c).withIdentity(Id)
					.withDescription(Id).usingJobData(newJobDataMap).build();
			
			JobKey jobKey = new JobKey(Id);
		    // scheduleJob refuses a job key that already exists, so an existing job with this id
		    // is removed first, together with its trigger.
		    if (scheduler.checkExists(jobKey)) {
		        logger.debug("Deleting existing job before rescheduling: {}", Id);
		        scheduler.deleteJob(jobKey);
		    }
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (Exception e) {
			// Failures are logged and swallowed; executeInternal cannot tell that scheduling
			// failed.
			e.printStackTrace();
			logger.debug("Exception..." + e);
			logger.error("Exception..." + e.getCause());
		}

	}

	// Builds the job data for the crawl status cleaner. QuartzJobBean copies data map entries onto
	// matching bean properties of the job, so each key only takes effect where its name matches a
	// property of that class.
	private JobDataMap getCrawlStatusCleanerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("crawlDelegateServiceAsync", getCrawlDelegateServiceAsync());
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Storage utilization report data: license, mail, report and user services plus the registry,
	// with no day count.
	private JobDataMap getStorageReportDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService", cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Backup history report data, which adds noOfDays as the int 7 to the usual report services.
	private JobDataMap getBkpHistoryReportDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		newJobDataMap.put("noOfDays", 7);
		return newJobDataMap;
	}

	// Failed backup history report data; same content as the backup history map, with noOfDays 7.
	private JobDataMap getFailedBackupHistoryReportTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("noOfDays", 7);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	// Data for the no-backup report job, the same set with noOfDays 7.
	private JobDataMap getSendNoBackupReportTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("noOfDays", 7);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// File sharing cleaner data; the only map that carries the resource funnel service.
	private JobDataMap getFileShareCleaningExpiryTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("sharedFileImageService",
				sharedFileImageService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("miniCloudAccessControlService", miniCloudAccessControlService);
		newJobDataMap.put("resourceFunnelDatabaseReadAndWriteService", resourceFunnelDatabaseReadAndWriteService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Usage checker data: license, report, user and mail services and the registry, with no day
	// count.
	private JobDataMap getUsageCheckerTriggerOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	// Restore history report data, again the report services with noOfDays 7.
	private JobDataMap getRestoreHistoryReportTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("noOfDays", 7);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Device heartbeat report data; also used for the backup summary report, as selected in
	// resheduleJob.
	private JobDataMap getAgentToServerConectionReportTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("noOfDays", 7);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	
	// Pack expiry data; the only map with the two order handlers, stored under the keys
	// baseOrderHandler and emailOrderHandler.
	private JobDataMap getPackExpiryTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("backupPolicyService",
				backupPolicyService);
		newJobDataMap.put("baseOrderHandler",
				baseOrderHandler);
		newJobDataMap.put("emailOrderHandler",
				emailOrderHandler);
		
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService", cloudMailService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// MSP cloud cap check data: backup policy service plus the license, mail and user services.
	private JobDataMap getMspCloudCapCheckTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		
		newJobDataMap.put("backupPolicyService",
				backupPolicyService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService", cloudMailService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}


	// Backup overview report data, which adds the backup and statistics services to the report
	// services.
	private JobDataMap getBakcupOverviewReportTimerDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("backupService",
				backupService);
		newJobDataMap.put("userAndDeviceStatisticService",
				userAndDeviceStatisticService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Data for Office365TokenExpiryTimer, with the push notification and PCI token services.
	private JobDataMap getTokenExpiryTriggeredDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("pushNotificationService",
				pushNotificationService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("pciAuthorizationTokensService",
				pciAuthorizationTokensService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Cloud overview data: user, license, mail, report and statistics services.
	private JobDataMap getSendCloudOverviewTriggeredDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap
				.put("userAndDeviceStatisticService",
						userAndDeviceStatisticService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// New cloud overview data; like the older overview map plus the backup service.
	private JobDataMap getSendCloudOverviewNewTimerTriggeredDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("backupService",
				backupService);
		newJobDataMap
				.put("userAndDeviceStatisticService",
						userAndDeviceStatisticService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Data for blocking soft-blocked users: only user management, license service and the
	// registry.
	private JobDataMap getAutoBlockSoftBlockedUsersTimeredDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Unusual audit history cleaner data, built around the audit history service.
	private JobDataMap getUnusualAuditHistoryCleanerTimeredDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("auditHistoryService",auditHistoryService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

// Minicloud report data: audit, report, user, mail and minicloud access services.
private JobDataMap getsendMinicloudReportTimeredDataMap() {
	JobDataMap newJobDataMap = new JobDataMap();
	newJobDataMap.put("auditHistoryService",auditHistoryService);
	newJobDataMap.put("licenseService", licenseService);
	newJobDataMap.put("reportService",
			reportService);
	newJobDataMap.put("userManagementService",
			userManagementService);
	newJobDataMap.put("cloudMailService",
			cloudMailService);
	newJobDataMap.put("miniCloudAccessControlService", miniCloudAccessControlService);
	newJobDataMap.put("registry", registry);
	return newJobDataMap;
}
	// support logs cleaner timer
	private JobDataMap getSupportLogsCleanerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("supportService", supportService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("noOfDays",
				"7");
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}


	// Data for deleting old downloads: license and audit history services and the registry; the
	// registry is also logged at debug level.
	private JobDataMap getDeleteOldDownloadsJobTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("auditHistoryService",auditHistoryService);
		logger.debug("...registry for getDeleteOldDownloadsJobTriggeredOnDataMap ...." + registry);


		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// sendAuditHistoryReportTimer

	private JobDataMap getSendAuditHistoryReportTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Licence expiry data, with the same content as the audit history report map.
	private JobDataMap getLicenceExpiryTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// deleteSyncOverviewTriggeredOn

	private JobDataMap getDeleteSyncOverviewTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// Backup batch cleaner data; noOfBackupBatchToKeep is the int 365.
	private JobDataMap getbackupBatchCleanerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("deviceManagementService",
				deviceManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("backupBatchService",
				backupBatchService);
		newJobDataMap.put("noOfBackupBatchToKeep",
				365);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// AAD token expiry data; the only map carrying the AAD management service.
	private JobDataMap getAADTokenExpiryTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("aadManagementService",
				aadManagementService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	// File share link expiry data: shared file, license, report, mail and user services.
	private JobDataMap getFileShareLinkExpiryTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("sharedFileImageService",
				sharedFileImageService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
        newJobDataMap.put("userManagementService", userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Data for deleting backup files by policy; the only map with the backup data cleaner service.
	private JobDataMap getDeleteBackupFileByPolicyDataTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("backupDataCleanerService",
				backupDataCleanerService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Data for blocking devices by policy: license and user management services.
	private JobDataMap getAutoBlockDeviceByPolicyDataTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	
	// License key tamper check data; the only map with the settings service.
	private JobDataMap getLicenseKeyTamperTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("settingsService", settingsService);
		newJobDataMap.put("auditHistoryService",auditHistoryService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}

	
	// Cloud size check data: license and report services and the registry.
	private JobDataMap getCloudSizeCheckJobTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Data for automatic user deletion: license and user management services.
	private JobDataMap getAutoDeleteUserTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Incomplete backup history data, including the group policy report controller and the backup
	// service.
	private JobDataMap getsendIncompleteBackupHistoryTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("groupPolicyReportController",
				groupPolicyReportController);
		newJobDataMap.put("backupService",
				backupService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Product overview report data, including the group policy report controller but not the
	// backup service.
	private JobDataMap getSendProductOverviewTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("userManagementService",
				userManagementService);
		newJobDataMap.put("groupPolicyReportController",
				groupPolicyReportController);		
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Data for O365TokenExpiryTimer; holds the same five services as the Office365 token map.
	private JobDataMap getO365TokenExpiryTimerTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("pciAuthorizationTokensService",pciAuthorizationTokensService);
		newJobDataMap.put("userManagementService",userManagementService);
		newJobDataMap.put("cloudMailService", cloudMailService);
		newJobDataMap.put("pushNotificationService",pushNotificationService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	// Minicloud expiry data: minicloud access, license, report, mail and user services.
	private JobDataMap getMiniCloudExpiryTriggeredOnDataMap() {
		JobDataMap newJobDataMap = new JobDataMap();
		newJobDataMap.put("miniCloudAccessControlService", miniCloudAccessControlService);
		newJobDataMap.put("licenseService", licenseService);
		newJobDataMap.put("reportService",
				reportService);
		newJobDataMap.put("cloudMailService",
				cloudMailService);
        newJobDataMap.put("userManagementService", userManagementService);
		newJobDataMap.put("registry", registry);
		return newJobDataMap;
	}
	
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public ReportService getReportService() {
		return reportService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public static Logger getLogger() {
		return logger;
	}

	// Replaces the static logger used by every instance of this class.
	public static void setLogger(Logger logger) {
		SchedulerTimerTriger.logger = logger;
	}

	public UserManagementService getUserManagementService() {
		return userManagementService;
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public CloudMailService getCloudMailService() {
		return cloudMailService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	public static String getReportScheduler() {
		return REPORT_SCHEDULER;
	}

	public PushNotificationService getPushNotificationService() {
		return pushNotificationService;
	}

	public void setPushNotificationService(
			PushNotificationService pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
	}

	public PciAuthorizationTokensService getPciAuthorizationTokensService() {
		return pciAuthorizationTokensService;
	}

	public void setPciAuthorizationTokensService(
			PciAuthorizationTokensService pciAuthorizationTokensService) {
		this.pciAuthorizationTokensService = pciAuthorizationTokensService;
	}

	public UserAndDeviceStatisticService getUserAndDeviceStatisticService() {
		return userAndDeviceStatisticService;
	}

	public void setUserAndDeviceStatisticService(
			UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}

	public SupportService getSupportService() {
		return supportService;
	}

	public void setSupportService(SupportService supportService) {
		this.supportService = supportService;
	}

	public BackupBatchService getBackupBatchService() {
		return backupBatchService;
	}

	public void setBackupBatchService(BackupBatchService backupBatchService) {
		this.backupBatchService = backupBatchService;
	}

	public BackupDataCleanerService getBackupDataCleanerService() {
		return backupDataCleanerService;
	}

	public void setBackupDataCleanerService(
			BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}
	public AADManagementService getAadManagementService() {
		return aadManagementService;
	}

	public void setAadManagementService(AADManagementService aadManagementService) {
		this.aadManagementService = aadManagementService;
	}

	// Passed only into the license key tamper data map.
	private SettingsService settingsService;
	public SettingsService getSettingsService() {
		return settingsService;
	}

	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	// Passed into the unusual audit cleaner, minicloud report, old downloads and license key
	// tamper data maps.
	private AuditHistoryService auditHistoryService;

	public AuditHistoryService getAuditHistoryService() {
		return auditHistoryService;
	}

	public void setAuditHistoryService(AuditHistoryService auditHistoryService) {
		this.auditHistoryService = auditHistoryService;
	}
	public DeviceManagementService getDeviceManagementService() {
		return deviceManagementService;
	}

	public void setDeviceManagementService(
			DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}
	public SharedFileImageService getSharedFileImageService() {
		return sharedFileImageService;
	}

	public void setSharedFileImageService(
			SharedFileImageService sharedFileImageService) {
		this.sharedFileImageService = sharedFileImageService;
	}
	public GroupPolicyReportController getGroupPolicyReportController() {
		return groupPolicyReportController;
	}

	public void setGroupPolicyReportController(
			GroupPolicyReportController groupPolicyReportController) {
		this.groupPolicyReportController = groupPolicyReportController;
	}

	public BackupService getBackupService() {
		return backupService;
	}

	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}
	
	public BackupPolicyService getBackupPolicyService() {
		return backupPolicyService;
	}

	public void setBackupPolicyService(BackupPolicyService backupPolicyService) {
		this.backupPolicyService = backupPolicyService;
	}

	public BaseOrderHandler getBaseOrderHandler() {
		return baseOrderHandler;
	}

	public void setBaseOrderHandler(BaseOrderHandler baseOrderHandler) {
		this.baseOrderHandler = baseOrderHandler;
	}

	public BaseOrderHandler getEmailOrderHandler() {
		return emailOrderHandler;
	}

	public void setEmailOrderHandler(BaseOrderHandler emailOrderHandler) {
		this.emailOrderHandler = emailOrderHandler;
	}
}
