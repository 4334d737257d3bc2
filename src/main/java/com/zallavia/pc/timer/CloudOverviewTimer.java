/*
 * Quartz job that mails each qualifying user a weekly HTML report of their devices' backup
 * activity, for every cloud whose overview job flag is enabled. executeInternal filters devices by
 * the user's state, the admin-only setting and the device types the user may back up, then groups
 * the remaining devices by user name. sendBackupStatusToUser takes one group and sends one mail.
 * For each device a fresh EmailProps collects per-weekday lists: setBackupStatusForDay fills them
 * from the history of the seven days ending yesterday, setNoAttemptForSendmail labels weekdays
 * still without a status, and setDynamicDeviceTemplate reads the lists back, oldest day first,
 * into an HTML table. Weekdays use Calendar numbering throughout, 1 for Sunday to 7 for Saturday,
 * and report-day offsets become those numbers by subtracting days from the current date.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pc.utils.DaysEnum;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.LatestDeviceBackupInfo;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.report.service.ReportService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.iterators.ArrayListIterator;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz keeps this job's data map after each run and does not start a second run of the same job
 * detail while one is active, so the mail loop, including its sleeps between mails, runs alone.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CloudOverviewTimer extends QuartzJobBean {

	private Logger logger = LogManager.getLogger(CloudOverviewTimer.class);

	/**
	 * The four services are injected through the setters below, and executeInternal and
	 * sendBackupStatusToUser call them directly, so each must be set before the job first fires.
	 */
	private UserAndDeviceStatisticService userAndDeviceStatisticService;

	private ReportService reportService;

	private LicenseService licenseService;

	private CloudMailService cloudMailService;

	/**
	 * Per-cloud configuration looked up by cloud id, for the job flag, the admin-only setting, the
	 * policy-name list and the delay between mails.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Batch status for which getCommentsForBackupBatch yields "-" as the comment, unless a later
	 * error-code rule there replaces it.
	 */
	public static final String PRESCAN_COMMAND_EXECUTION = "PRESCAN_COMMAND_EXECUTION";

	/**
	 * Pattern shared by every date string handed between the helpers; each helper builds its own
	 * SimpleDateFormat from it, so no formatter instance is shared between calls.
	 */
	private static final String MM_DD_YYYY = "MM/dd/yyyy";

	/**
	 * @param registry the registry to set
	 */
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * @param reportService the reportService to set
	 */
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	/**
	 * @param userAndDeviceStatisticService the userAndDeviceStatisticService to
	 *                                      set
	 */
	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}

	/**
	 * Runs once per trigger: walks every licensed cloud, builds a map from user name to that
	 * user's reportable devices, then sends one report per map entry. A failure while mailing one
	 * user is caught and logged, so the remaining users and clouds are still processed.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("....start of CloudOverviewTimer... ");
		List<Cloud> clouds = licenseService.getClouds();

		for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();
			// A disabled flag skips that cloud; the clouds after it in the list are still mailed.
			if (!registry.get(cloudId).isJobEnabled("sendCloudOverviewTrigger")) {
				logger.debug("CloudOverviewTimer ............... disabled");
				continue;
			} else {
				// Devices and policies are read once per cloud, and the same policy list is handed
				// to sendBackupStatusToUser for every user of this cloud.
				List<Device> devices = userAndDeviceStatisticService.getAllDevices(cloud.getCloudId(),
						cloud.getCloudName());

				List<BackupPolicy> backupPolicies = userAndDeviceStatisticService.getAllPolicies(cloud.getCloudId(),
						cloud.getCloudName());
				// Holds only users with at least one allowed device, because an entry is created
				// together with its first device, so sendBackupStatusToUser never receives an
				// empty list.
				Map<String, List<Device>> deviceListMap = new HashMap<>();
				List<String> impUsersPolicyNames = new ArrayList<>();
				// The comma-separated property is split as it stands, without trimming, so "a, b"
				// yields "a" and " b".
				if (StringUtils.isNotEmpty(registry.get(cloudId).getPropertyFileValueImpUsersPolicyNames())) {
					impUsersPolicyNames.addAll(Arrays.asList(
							registry.get(cloudId).getPropertyFileValueImpUsersPolicyNames().split(",")));

				}
				for (Device device : devices) {
					boolean isExchangeBackupEnabled = false;
					boolean isOdbBackupEnabled = false;
					boolean isBackupEnabled = false;
					boolean isSyncEnabled = false;

					// Null entries in the device list are passed over before any lookup.
					if (device == null) {
						continue;
					} else {
						// Devices with no overview, or whose overview lacks a last status or a
						// last start time, are left out of the report entirely.
						DeviceBackupOverView backupOverView = userAndDeviceStatisticService
								.getDeviceBkpOverviewForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
						if (backupOverView == null || backupOverView.getLastBkpStatus() == null
								|| backupOverView.getLastBkpStartTime() == null) {
							continue;
						} else {

							// Looked up per device, so a user with several devices is fetched once
							// for each of them.
							User user = userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(),
									device.getUserName());
							// With the admin-only setting on, a device is dropped unless its user
							// exists and is an admin; with it off, this check lets every device
							// through.
							if (registry.get(cloudId).getPropertyFileValueEmailsToadminsOnly()
									&& (user == null || !user.isAdmin())) {
								continue;
							}
							// skip users without backup, OneDrive or Exchange backup enabled
							if (user == null || (!user.isBackupEnabled() && !user.isExchangeBkpEnabled()
									&& !user.isOnedriveBkpEnabled())) {
								continue;
							}

							// user is non-null here because the check above already skipped null
							// users; these three flags drive the device-type match below.
							if (user != null) {
								isOdbBackupEnabled = user.isOnedriveBkpEnabled();
								isExchangeBackupEnabled = user.isExchangeBkpEnabled();
								isBackupEnabled = user.isBackupEnabled();

							}

							// Inactive users are dropped even when some kind of backup is enabled
							// for them.
							if (!user.isActive()) {
								continue;
							}

							String userName = user.getUserName();

							// Types are compared case-insensitively. A user whose only enabled
							// flag is isExchangeBkpEnabled keeps OUTLOOK devices and loses BACKUP
							// devices, and types other than the three listed are never kept.
							boolean isDeviceAllowed = false;
							// Checking if the device type matches a backup enabled for the user
							if (isBackupEnabled && "BACKUP".equalsIgnoreCase(device.getDeviceType())) {
								isDeviceAllowed = true;
							} else if (isOdbBackupEnabled && "ONEDRIVE".equalsIgnoreCase(device.getDeviceType())) {
								isDeviceAllowed = true;
							} else if (isExchangeBackupEnabled && "OUTLOOK".equalsIgnoreCase(device.getDeviceType())) {
								isDeviceAllowed = true;
							}

							// Devices whose user has an empty user name never reach the map.
							if (!StringUtils.isEmpty(userName)) {
								if (deviceListMap.containsKey(userName)) {
									List<Device> devicesForUser = deviceListMap.get(userName);
									if (isDeviceAllowed) {
										devicesForUser.add(device);
										// The list was already changed in place, so removing and
										// re-putting it leaves the map with the same entry.
										deviceListMap.remove(userName);
										deviceListMap.put(userName, devicesForUser);
									}
								} else {
									List<Device> deviceList = new ArrayList<>();
									if (isDeviceAllowed) {
										deviceList.add(device);
										deviceListMap.put(userName, deviceList);
									}
								}
							}

						}
					}
				}
				// HashMap iteration order is unspecified, so the order in which users are mailed
				// can differ between runs.
				for (String user : deviceListMap.keySet()) {
					try {
						List<Device> devicesForUser = deviceListMap.get(user);
						sendBackupStatusToUser(cloud, devicesForUser, "backup-status", backupPolicies);

					} catch (Exception e) {
						// The stack trace goes to standard error, and only the user name goes to
						// the error log.
						e.printStackTrace();
						logger.error("...unable to send mail for user report..." + user);
					}
				}
			}
		}
		logger.debug("....end of CloudOverviewTimer... ");
	}

	/**
	 * Yesterday's date as MM/dd/yyyy; the hour and minute set here never reach the output because
	 * the pattern has no time fields. Together with getStartDate it bounds the report query: run
	 * on a Wednesday, the window is last Wednesday through Tuesday.
	 */
	private String getEndDate() {

		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 55);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date date = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		return formatter.format(date);
	}

	/**
	 * The date seven days before today, the first day of the report window and the same weekday as
	 * today.
	 */
	private String getStartDate() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, -7);
		Date sevenDaysAgo = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		return formatter.format(sevenDaysAgo);
	}

	/**
	 * Date of window day i, counted from the window start: i = 0 gives the same date as
	 * getStartDate, i = 6 gives yesterday and i = 7 gives today.
	 */
	private String getDateForApproprioteDay(int i) {
		Calendar cal = new GregorianCalendar();

		cal.add(Calendar.DAY_OF_MONTH, (-7 + i));
		Date date = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		return formatter.format(date);

	}

	/**
	 * Normalizes a date-time string to MM/dd/yyyy by parsing it with the legacy Date(String)
	 * constructor and formatting only the date part, so any time of day is dropped. A
	 * NumberFormatException is logged and yields an empty string; any other
	 * IllegalArgumentException that Date(String) throws for text it cannot parse reaches the
	 * caller.
	 */
	private String getDay(String startDate) {
		String date = "";
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("...Start date..." + startDate);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
			Date dateD = new java.util.Date(startDate);
			date = dateFormat.format(dateD);
		} catch (NumberFormatException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(NUMBER_FORMAT_EXCEPTION + e);
			}
			logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
		}
		return date;

	}

	/**
	 * Log message prefixes; INVALID_DAY_VALUE is logged when a weekday switch gets a number
	 * outside 1 to 7.
	 */
	private static final String PARSE_EXCEPTION = "ParseException  ";
	private static final String INVALID_DAY_VALUE = "Invalid Day value";
	private static final String NUMBER_FORMAT_EXCEPTION = "NumberFormatException  ";

	/**
	 * Returns the Calendar weekday of an MM/dd/yyyy string, 1 for Sunday through 7 for Saturday,
	 * the numbering setBackupStatusForDay switches on. A parse failure is logged, and date is then
	 * passed to setTime as null.
	 */
	private int getDayOfTheWeek(String dat) {
		SimpleDateFormat format = new SimpleDateFormat(MM_DD_YYYY);
		Date date = null;
		try {
			date = format.parse(dat);
		} catch (ParseException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(PARSE_EXCEPTION + e);
			}
			logger.error(PARSE_EXCEPTION + e.getMessage());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK);

	}

	/**
	 * Debug text logged by sendBackupStatusToUser once the body is built and again just before the
	 * send.
	 */
	private static final String INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER = " @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send cloud over view job timer ";
	private static final String BEFORE_SENDING_MAIL = " @@@ Before sending mail ";
	private static final String NO_ATTEMPT = "No Attempt";
	private static final String NILL = " ";

	/**
	 * Builds and sends one mail for one user. The recipient comes from the first device's user,
	 * and each device adds its own HTML table to the body. devices must be non-empty and belong to
	 * a single user name, which the grouping in executeInternal provides.
	 */
	private void sendBackupStatusToUser(Cloud cloud, List<Device> devices, String action,
			List<BackupPolicy> backupPolicies) {

		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction(action);
		EmailRecipent emailRecipent = new EmailRecipent();
		// Fetched again by user name for the mail address and display name; every device in the
		// list carries this user name.
		User user = userAndDeviceStatisticService.getUserDetails(cloud.getCloudId(), devices.get(0).getUserName());
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());

		emailRecipents.add(emailRecipent);

		// actionBy gets the display name, or the user name when the display name is empty.
		if (StringUtils.isEmpty(user.getDisplayName())) {
			email.setActionBy(user.getUserName());

		} else {
			email.setActionBy(user.getDisplayName());
		}

		// Collects the per-device HTML tables in the order of the device list.
		StringBuilder bodyData = new StringBuilder();
		for (Device device : devices) {
			// A fresh EmailProps per device keeps each device's weekday lists apart; only the
			// outer email is sent.
			EmailProps tempEmail = new EmailProps();

			// The query covers this device name and user name over the seven days from
			// getStartDate to getEndDate.
			ReportQueryElement reportQueryElement = new ReportQueryElement();
			reportQueryElement.setDeviceName(device.getDeviceName());
			reportQueryElement.setUserName(device.getUserName());
			reportQueryElement.setStartDate(getStartDate());
			reportQueryElement.setEndDate(getEndDate());
			// The returned list is sorted in place below, so it must be a mutable list.
			List<BackupActivityHistoryElement> backupHistoryElements = reportService
					.getBackupBatchHistoryElementForWeeklyMail(cloud.getCloudId(), reportQueryElement);
			// Sets the seven weekday labels and blank day remarks before any status is recorded.
			setDaysElementForSendmail(tempEmail);

			// Comments of the element handled in the previous pass. Because the list is sorted
			// newest first just below, this belongs to the element that started after the current
			// one, and it is empty for the newest.
			String prviousState = "";

			// Newest start time first; the Started-or-resumed choice below depends on this order
			// through prviousState.
			backupHistoryElements.sort(
					Comparator.comparing(BackupActivityHistoryElement::getStartTimeInMillis).reversed());
			for (BackupActivityHistoryElement backupHistoryElement : backupHistoryElements) {
				if (logger.isDebugEnabled()) {
					logger.debug(backupHistoryElements.size() + "...." + "statdate...."
							+ backupHistoryElement.getStartTimeInMillis() + "..files..."
							+ backupHistoryElement.getNoOfFilesBackedup());
				}
			}

			for (BackupActivityHistoryElement backupHistoryElement : backupHistoryElements) {
				// A null element is skipped and leaves prviousState as it was.
				if (backupHistoryElement == null) {
					continue;
				}

				String batchId = backupHistoryElement.getBatchId();
				if (logger.isDebugEnabled()) {
					logger.debug(backupHistoryElement.getBatchId() + "..." + "backupHistoryElement..."
							+ backupHistoryElement.getErrorCode() + "....." + batchId);
				}
				boolean isScanning = false;

				// Every attempt sharing the batch id is collected, the current one included, so
				// batchAttempts has at least one entry.
				List<BackupActivityHistoryElement> batchAttempts = backupHistoryElements.stream()
						.filter(attempt -> attempt.getBatchId().equals(batchId)).collect(Collectors.toList());
				if (logger.isDebugEnabled()) {
					logger.debug(batchId + "......Size...." + batchAttempts.size());
				}

				// When the batch has only this one attempt and its error code is 1207, the comment
				// is replaced. The element then matches the "Admin stopped Scanning manually"
				// branch below and shows as Aborted, provided it started before the window.
				if (!CollectionUtils.isEmpty(batchAttempts) && batchAttempts.size() == 1) {
					if (logger.isDebugEnabled()) {
						logger.debug("....." + backupHistoryElement.getErrorCode());
					}
					if ("1207".equals(backupHistoryElement.getErrorCode())) {
						backupHistoryElement.setComments("Admin stopped Scanning manually");
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("...backupHistoryElement.getComments()..." + backupHistoryElement.getComments());
				}

				// Stays empty, so elements that started before the window are recorded with an
				// empty date, while those inside it get their start date.
				String dateToCheck = "";
				// Weekday of the element's end date; only the branch for elements started before
				// the window uses it, placing them on the day they ended.
				int dayVal = getDayOfTheWeek(getDay(backupHistoryElement.getEndTime()));

				if (logger.isDebugEnabled()) {
					logger.debug("...backupHistoryElement.getStatus()....|||..." + backupHistoryElement.getStatus());
				}

				// A missing status becomes "", so the contains checks below never see null.
				if (StringUtils.isEmpty(backupHistoryElement.getStatus())) {
					backupHistoryElement.setStatus("");
				}

				// prviousState is assigned from getComments at the end of each pass and can be
				// null; this turns null into "" for the contains checks.
				if (StringUtils.isEmpty(prviousState)) {
					prviousState = "";
				}
				if (logger.isDebugEnabled()) {
					logger.debug(backupHistoryElement.getStatus() + "....prviousState......" + prviousState);
				}
				if (logger.isDebugEnabled()) {
					logger.debug(backupHistoryElement.getEndTime() + "................"
							+ backupHistoryElement.getComments());
				}

				// Elements whose start date is on or after the first window day are recorded on
				// their start weekday as Started or resumed. Older ones fall to the comment
				// matching below and are recorded on their end weekday.
				if (isBackupStartedinWindowPeriod(getDay(backupHistoryElement.getStartTime()))) {
					int startDayVal = getDayOfTheWeek(getDay(backupHistoryElement.getStartTime()));
					// a batch following an unfinished, non-stopped one is shown as resumed
					if ((backupHistoryElement.getStatus().contains("SCANNING")
							|| prviousState.contains("Successfully Completed") || StringUtils.isEmpty(prviousState)
							|| (prviousState.toLowerCase().contains("stop") || prviousState.toLowerCase()
									.contains("aborted") || prviousState.toLowerCase().contains("pre scan command failed"))))

					{

						// Example: an element starting at 09:15 whose newer neighbour's comments
						// say "Successfully Completed" gets "Backup Started - 09:15" with its
						// start date and no remark or completion text.
						setBackupStatusForDay(tempEmail, startDayVal,
								getStatusWithTime(backupHistoryElement.getStartTime(), "Backup Started"), "",
								getDay(backupHistoryElement.getStartTime()), "", backupHistoryElement);
					}

					else {
						if (logger.isDebugEnabled()) {
							logger.debug(prviousState + "...RESUMEEEED..." + backupHistoryElement.getStatus());
						}
						// Reached when this element is not scanning and the newer neighbour's
						// comments are non-empty and name none of success, stop, abort or a failed
						// pre-scan. A newer neighbour commented "User paused BackUp manually"
						// makes this one "Backup resumed - HH:mm".
						setBackupStatusForDay(tempEmail, startDayVal,
								getStatusWithTime(backupHistoryElement.getStartTime(), "Backup resumed"), "",
								getDay(backupHistoryElement.getStartTime()), "", backupHistoryElement);
					}

				} else {

					// Comment texts are tested in this order and only the first match is recorded.
					// They are the texts getCommentsForBackupBatch produces, so "Backup Deferre"
					// matches "Backup Deferred." and "Pre scan command failed" matches the text
					// with its trailing period. An element whose comments match none of them
					// records nothing for its day.
					if (backupHistoryElement.getComments()
							.contains("User exited the agent manually or the endpoint was shutdown during the backup")) {
						if (logger.isDebugEnabled()) {
							logger.debug(
									"..inside....User exited the agent manually or the endpoint was shutdown during the backup");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

						if (logger.isDebugEnabled()) {
							logger.debug(
									"..inside....User exited the agent manually or the endpoint was shutdown during the backup");
						}

					} else if (backupHistoryElement.getComments()
							.contains("Network disconnected or endpoint was shutdown during the backup")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Network disconnected or endpoint was shutdown during the backup");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					}

					else if (backupHistoryElement.getComments().contains("User paused BackUp manually")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....User paused BackUp manually");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					}

					else if (backupHistoryElement.getComments().contains(
							"Backup temporarily suspended because server is busy.Will be retried later")) {
						if (logger.isDebugEnabled()) {
							logger.debug(
									"..inside....Backup temporarily suspended because server is busy.Will be retried later");
						}
						// The remark keeps only the first sentence of the comment, while the
						// status still reads "Backup Interrupted - HH:mm".
						String actionTemp = "Backup temporarily suspended because server is busy.";
						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"), actionTemp,
								dateToCheck, getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Pre scan command failed")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Pre scan command failed");
						}
						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Backup Deferre")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Backup Deferred.");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Backup Interrupted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("User stopped BackUp manually")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....User stopped BackUp manually");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Aborted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Admin stopped BackUp manually")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Admin stopped BackUp manually");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Aborted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Admin paused BackUp manually")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Admin paused BackUp manually");
						}

						setBackupStatusForDay(tempEmail, dayVal, getStatusWithTime(backupHistoryElement.getEndTime(),
								"Backup Interrupted"), backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Admin stopped Scanning manually")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside....Admin stopped Scanning manually");
						}

						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), "Aborted"),
								backupHistoryElement.getComments(), dateToCheck,
								getCompletionDetails(backupHistoryElement), backupHistoryElement);

					} else if (backupHistoryElement.getComments().contains("Successfully Completed")) {
						if (logger.isDebugEnabled()) {
							logger.debug("..inside ss....Successfully Completed");
						}

						// The arguments shift here: the comment text with the end time becomes the
						// status, and this local value goes in as the remark, "Scanning completed"
						// for a SCANNING element and "Successfully Completed" otherwise.
						String status = "Successfully Completed";
						String completionDetails = "-";
						// An exact match on SCANNING, unlike the contains check above; scanning
						// runs show "-" instead of file counts.
						if (backupHistoryElement.getStatus().equals("SCANNING")) {
							status = "Scanning completed";
						} else {
							completionDetails = getCompletionDetails(backupHistoryElement);
						}
						setBackupStatusForDay(tempEmail, dayVal,
								getStatusWithTime(backupHistoryElement.getEndTime(), backupHistoryElement.getComments()),
								status, dateToCheck, completionDetails, backupHistoryElement);

					}

				}
				// Stored after recording, so the next, older element sees this one's comments.
				prviousState = backupHistoryElement.getComments();
			}

			// The overview is read per device because only Device objects reach this method. Its
			// installation date feeds the Not Applicable check, and its last successful backup
			// feeds the table header.
			DeviceBackupOverView backupOverView = userAndDeviceStatisticService
					.getDeviceBkpOverviewForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
			// Must follow the history loop, since it only fills weekdays whose status list is
			// still empty.
			setNoAttemptForSendmail(tempEmail, backupHistoryElements, backupOverView);
			// Sums the latest-version sizes over all of the device's entries, and the total is
			// then formatted by formatFileSize.
			long latestVersionsSize = 0L;
			List<LatestDeviceBackupInfo> allBackupInfoList = userAndDeviceStatisticService
					.getAllLatestDeviceBkpInfo(cloud.getCloudId(), backupOverView.getDeviceUUID());
			for (LatestDeviceBackupInfo bkpInfo : allBackupInfoList) {
				latestVersionsSize += bkpInfo.getLatestVersionsSize();
			}
			// Set on the shared outer email for every device, so after the loop it holds the last
			// device's UUID and size.
			email.setDeviceUUID(backupOverView.getDeviceUUID());
			email.setBackupsDone(formatFileSize(latestVersionsSize));
			bodyData.append(setDynamicDeviceTemplate(device, tempEmail, backupOverView));
			if (logger.isDebugEnabled()) {
				logger.debug("********************************************************************************");
			}
			if (logger.isDebugEnabled()) {
				// Builds the table a second time only for the debug log; the copy appended above
				// is the one sent.
				logger.debug(setDynamicDeviceTemplate(device, tempEmail, backupOverView));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("********************************************************************************");
			}
		}
		email.setBodyData(bodyData.toString());
		logger.debug(INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER);
		// The list holds the single recipient added above, so this branch always runs.
		if (!emailRecipents.isEmpty()) {
			logger.debug(BEFORE_SENDING_MAIL);
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(cloud, email);

			// The delay is taken in seconds (times 1000 for sleep) and applies after every mail;
			// with a delay of 2 and five users in a cloud, that cloud's loop sleeps 10 seconds in
			// total.
			int delayTime = registry.get(cloud.getCloudId()).getBulkEmailDelay();
			if (delayTime > 0) {
				try {
					// An interrupt is logged, and the job carries on with the next user.
					Thread.sleep(delayTime * 1000L);
				} catch (InterruptedException e) {

					logger.error(" error in sleep >>" + e + "Message is>>" + e.getMessage());
				}
			}
			logger.debug("Delay time is..." + delayTime + " .so sleepinggggg......");

		}
	}

	/**
	 * Returns "(done/total files p%)Completed", where done counts both backed-up and failed files;
	 * any comment containing "Scanning" gives "-" instead. Example: 40 backed up, 10 failed and
	 * 200 total give "(50/200 files 25%)Completed".
	 */
	private String getCompletionDetails(BackupActivityHistoryElement backupHistoryElement) {
		if (backupHistoryElement.getComments().contains("Scanning")) {
			return "-";
		}
		int uploadedFiles = 0;
		long noOfFilesBackedup = 0;
		long noOfFilesFailed = 0;
		long toatalFiles = backupHistoryElement.getTotalNumberOfFiles();
		long percentCompleted = 0;
		// A count that fails to parse, or a total of zero, is caught and logged. Counts parsed
		// before the failure are kept and the percentage stays 0, so a zero total prints "(50/0
		// files 0%)Completed".
		try {
			noOfFilesBackedup = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			noOfFilesFailed = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			percentCompleted = (noOfFilesFailed + noOfFilesBackedup) * 100 / toatalFiles;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		return "(" + (noOfFilesBackedup + noOfFilesFailed) + "/" + toatalFiles + " " + "files" + " "
				+ percentCompleted + "%" + ")" + "Completed";

	}

	/**
	 * Records one history element on the weekday given by dayValue, 1 for Sunday to 7 for
	 * Saturday; any other value records nothing. Status, remark and completion texts get an "<hr>"
	 * separator, which setDynamicDeviceTemplate removes from the cell values it renders.
	 */
	private static void setBackupStatusForDay(EmailProps email, int dayValue, String status, String remark, String date,
			String complitionDetails, BackupActivityHistoryElement backupHistoryElement) {

		// Started and resumed statuses get no separator. Interrupted, completed, stopped and
		// aborted ones do, and the last three are matched case-insensitively.
		if (status.contains("Backup Interrupted") || status.toLowerCase().contains("completed")
				|| status.toLowerCase().contains("stopped") || status.toLowerCase().contains("aborted")) {
			status += "<hr>";
		}

		if (!StringUtils.isEmpty(complitionDetails)) {
			complitionDetails += "<hr>";
		}

		// An empty remark is stored as a single space rather than as an empty string.
		String tempRemark = " ";
		if (!StringUtils.isEmpty(remark)) {
			tempRemark = remark + "<hr>";
		}
		// The seven cases differ only in the weekday whose setters they call. Each stores start
		// and end times through getDateStr, the attempted count as backed-up plus failed, the
		// total, the backed-up count with its percentage, the failed count and the raw comments.
		switch (dayValue) {
		case 1:
			email.setSundayStatus(status);
			email.setSundayRemarks(tempRemark);
			email.setSundayDate(date);
			email.setSundayComplitionDetails(complitionDetails);
			email.setSundayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setSundayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			// Empty count strings count as 0. A non-numeric count throws NumberFormatException out
			// of this method, and the catch in executeInternal then skips the mail for that user.
			long noOfFilesBckup = 0;
			long noOfFilesFailedCount = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			// Example: 40 backed up and 10 failed give an attempted value of "50".
			email.setSundayAttempted((noOfFilesBckup + noOfFilesFailedCount) + "");
			email.setSundayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			// With 200 total files this reads "(25 %)", so the success cell becomes "40(25 %)".
			String successPct = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setSundaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct);
			email.setSundayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setSundayComments(backupHistoryElement.getComments());
			break;
		case 2:
			email.setMondayStatus(status);
			email.setMondayRemarks(tempRemark);
			email.setMondayDate(date);
			email.setMondayComplitionDetails(complitionDetails);
			email.setMondayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setMondayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup1 = 0;
			long noOfFilesFailedCount1 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount1 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup1 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setMondayAttempted((noOfFilesBckup1 + noOfFilesFailedCount1) + "");
			email.setMondayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			String successPct1 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setMondaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct1);
			email.setMondayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setMondayComments(backupHistoryElement.getComments());
			break;
		case 3:
			email.setTuesdayStatus(status);
			email.setTuesdayRemarks(tempRemark);
			email.setTuesdayDate(date);
			email.setTuesdayComplitionDetails(complitionDetails);
			email.setTuesdayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setTuesdayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup2 = 0;
			long noOfFilesFailedCount2 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount2 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup2 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setTuesdayAttempted((noOfFilesBckup2 + noOfFilesFailedCount2) + "");
			email.setTuesdayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			String successPct2 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setTuesdaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct2);
			email.setTuesdayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setTuesdayComments(backupHistoryElement.getComments());
			break;
		case 4:
			email.setWednesdayStatus(status);
			email.setWednesDayRemarks(tempRemark);
			email.setWednesdayDate(date);
			email.setWednesdayComplitionDetails(complitionDetails);
			email.setWednesdayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setWednesdayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup3 = 0;
			long noOfFilesFailedCount3 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount3 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup3 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setWednesdayAttempted((noOfFilesBckup3 + noOfFilesFailedCount3) + "");
			email.setWednesdayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			String successPct3 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setWednesdaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct3);
			email.setWednesdayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setWednesdayComments(backupHistoryElement.getComments());
			break;
		case 5:
			email.setThursdayStatus(status);
			email.setThursdayRemarks(tempRemark);
			email.setThursdayDate(date);
			email.setThursdayComplitionDetails(complitionDetails);
			email.setThursdayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setThursdayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup4 = 0;
			long noOfFilesFailedCount4 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount4 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup4 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setThursdayAttempted((noOfFilesBckup4 + noOfFilesFailedCount4) + "");
			email.setThursdayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");

			String successPct4 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setThursdaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct4);
			email.setThursdayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setThursdayComments(backupHistoryElement.getComments());
			break;
		case 6:
			email.setFridayStatus(status);
			email.setFridayRemarks(tempRemark);
			email.setFridayDate(date);
			email.setFridayComplitionDetails(complitionDetails);
			email.setFridayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setFridayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup5 = 0;
			long noOfFilesFailedCount5 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount5 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup5 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setFridayAttempted((noOfFilesBckup5 + noOfFilesFailedCount5) + "");
			email.setFridayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			String successPct5 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setFridaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct5);
			email.setFridayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setFridayComments(backupHistoryElement.getComments());
			break;
		case 7:
			email.setSaturdayStatus(status);
			email.setSaturdayRemarks(tempRemark);
			email.setSaturdayDate(date);
			email.setSaturdayComplitionDetails(complitionDetails);
			email.setSaturdayStartTime(getDateStr(backupHistoryElement.getStartTimeInMillis()));
			email.setSaturdayEndTime(getDateStr(backupHistoryElement.getEndTimeInMillis()));

			long noOfFilesBckup6 = 0;
			long noOfFilesFailedCount6 = 0;
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesFailed())) {
				noOfFilesFailedCount6 = Long.parseLong(backupHistoryElement.getNoOfFilesFailed());
			}
			if (!StringUtils.isEmpty(backupHistoryElement.getNoOfFilesBackedup())) {
				noOfFilesBckup6 = Long.parseLong(backupHistoryElement.getNoOfFilesBackedup());
			}
			email.setSaturdayAttempted((noOfFilesBckup6 + noOfFilesFailedCount6) + "");
			email.setSaturdayTotalItems(backupHistoryElement.getTotalNumberOfFiles() + "");
			String successPct6 = "(" + String.valueOf(getPercentageCompleted(backupHistoryElement.getNoOfFilesBackedup(),
					backupHistoryElement.getNoOfFilesFailed(), backupHistoryElement.getTotalNumberOfFiles())) + " %)";
			email.setSaturdaySuccess(backupHistoryElement.getNoOfFilesBackedup() + successPct6);
			email.setSaturdayFailed(backupHistoryElement.getNoOfFilesFailed() + "");
			email.setSaturdayComments(backupHistoryElement.getComments());
			break;
		default:
			break;
		}
	}

	/**
	 * Integer percentage of files attempted, (backed up + failed) * 100 / total, truncated, so 1
	 * of 3 gives 33. Empty count strings count as 0.
	 */
	private static long getPercentageCompleted(String noOfFilesBackedup, String noOfFilesFailed,
			long totalNumberOfFiles) {
		long percentage = 0L;
		long noOfFilesBckup = 0;
		long noOfFilesFailedCount = 0;

		if (!StringUtils.isEmpty(noOfFilesFailed)) {
			noOfFilesFailedCount = Long.parseLong(noOfFilesFailed);
		}
		if (!StringUtils.isEmpty(noOfFilesBackedup)) {
			noOfFilesBckup = Long.parseLong(noOfFilesBackedup);
		}

		// A zero total would divide by zero, so the percentage stays 0 unless the rule below
		// applies.
		if (!(totalNumberOfFiles == 0)) {
			percentage = ((noOfFilesBckup + noOfFilesFailedCount) * 100) / totalNumberOfFiles;
		}
		// Nothing to do and nothing done reads as fully complete: 0 of 0 gives 100, while 5 of 0
		// gives 0.
		if ((noOfFilesBckup + noOfFilesFailedCount) == 0 && totalNumberOfFiles == 0) {
			percentage = 100;
		}
		return percentage;
	}

	/**
	 * Maps a batch status and error code to the comment texts that sendBackupStatusToUser matches
	 * on. The checks run in sequence and each match overwrites comments, so a later rule wins. A
	 * PRESCAN_COMMAND_EXECUTION status with code 0 ends as "-", and one with code 1207 ends as a
	 * stop message. Unknown codes keep whatever an earlier rule set, or "".
	 */
	private static String getCommentsForBackupBatch(String status, String errorCode, String deviceName) {
		String comments = "";
		// A STARTED batch gets no comment, whatever its error code.
		if ("STARTED".equalsIgnoreCase(status)) {
			return comments;
		}
		if ("0".equals(errorCode)) {
			comments = "Successfully Completed";
		}
		if (PRESCAN_COMMAND_EXECUTION.equals(status)) {
			comments = "-";
		}

		// Device names containing either of the two marker strings switch the wording for codes
		// 909, 1992 and 1207; 1992, for example, then reads as an admin pause instead of a user
		// pause.
		boolean officeProduct = false;
		if (deviceName.contains("Microsoft Exchange") || deviceName.contains("Microsoft OneDrive")) {
			officeProduct = true;
		}

		if ("909".equals(errorCode)) {
			if (!officeProduct) {
				comments = "Network disconnected or endpoint was shutdown during the backup";
			} else {
				comments = "Network disconnected during the backup";
			}

		}
		if ("911".equals(errorCode)) {
			comments = "User exited the agent manually or the endpoint was shutdown during the backup";
		}
		if ("912".equals(errorCode)) {
			comments = "Machine Utilization exceeded during backup";
		}
		if ("2304".equals(errorCode)) {
			comments = "Backup temporarily suspended because server is busy.Will be retried later";
		}
		if ("1992".equals(errorCode)) {
			if (officeProduct) {
				comments = "Admin paused BackUp manually";
			} else {
				comments = "User paused BackUp manually";
			}
		}

		if ("1981".equals(errorCode)) {
			comments = "User storage limit reached.";
		}

		if ("1996".equals(errorCode)) {
			comments = "Backup Deferred.";
		}

		if ("1207".equals(errorCode)) {
			if (officeProduct) {
				comments = "Admin stopped BackUp manually";
			} else {
				comments = "User stopped BackUp manually";
			}

		}
		if ("1208".equals(errorCode)) {
			comments = "Admin paused BackUp manually";
		}
		if ("1209".equals(errorCode)) {
			comments = "Admin stopped BackUp manually";
		}
		/***** OFFICE 365 MESSAGES *****************/
		if ("543".equals(errorCode)) {
			comments = "OneDrive target not assigned";
		}
		if ("544".equals(errorCode)) {
			comments = "Invalid Mailbox License";
		}
		if ("545".equals(errorCode)) {
			comments = "Invalid SharePoint License";
		}
		if ("1211".equals(errorCode))
			comments = "Pre scan command failed.";
		if ("1210".equals(errorCode)) {
			comments = "Pre backup command failed.";

		}
		if ("1501".equals(errorCode)) {
			comments = "License Expired";
		}
		if ("1212".equals(errorCode)) {
			comments = "Access denied.";
		}

		return comments;
	}

	/**
	 * Gives every weekday its DaysEnum label and a one-space remark on a fresh EmailProps.
	 */
	private void setDaysElementForSendmail(EmailProps email) {

		email.setMonday(DaysEnum.MONDAY.toString());
		email.setMondayRemark(" ");

		email.setTuesday(DaysEnum.TUESDAY.toString());
		email.setTuesdayRemark(" ");

		email.setWednesday(DaysEnum.WEDNESDAY.toString());
		email.setWednesdayRemark(" ");

		email.setThursday(DaysEnum.THURSDAY.toString());
		email.setThursdayRemark(" ");

		email.setFriday(DaysEnum.FRIDAY.toString());
		email.setFridayRemark(" ");

		email.setSaturday(DaysEnum.SATURDAY.toString());
		email.setSaturdayRemark(" ");

		email.setSunday(DaysEnum.SUNDAY.toString());
		email.setSundayRemark(" ");

	}

	/**
	 * Divides by 1024 per step and picks the largest unit whose value exceeds 1, with two
	 * decimals. 5,242,880 gives m = 5120 and g = 5, so "5.00 GB"; exactly 1,048,576 gives g = 1,
	 * which is not above 1, so "1024.00 MB". The decimal separator follows the default locale.
	 */
	public static String formatFileSize(long size) {
		double m, g, t;
		m = (double) size / 1024;
		g = ((double) size / 1024) / 1024;
		t = ((double) size / 1024) / 1024 / 1024;

		String hrSize = null;
		DecimalFormat dec = new DecimalFormat("0.00");
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else {
			hrSize = dec.format(m).concat(" MB");
		}

		return hrSize;
	}

	/**
	 * Chooses the unit from the total before dividing, so the average can fall below 1 in that
	 * unit: 3,221,225,472 over 4 users gives t = 3 and "0.75 TB". noOfUsers is unboxed, so it must
	 * not be null.
	 */
	public static String avgStoragePerUser(long size, Long noOfUsers) {
		double m, g, t;
		m = (double) size / 1024;
		g = ((double) size / 1024) / 1024;
		t = ((double) size / 1024) / 1024 / 1024;

		String hrSize = null;
		DecimalFormat dec = new DecimalFormat("0.00");
		if (t > 1) {
			double avgSize = t / noOfUsers;
			hrSize = dec.format(avgSize).concat(" TB");
		} else if (g > 1) {
			double avgSize = g / noOfUsers;
			hrSize = dec.format(avgSize).concat(" GB");
		} else {
			double avgSize = m / noOfUsers;
			hrSize = dec.format(avgSize).concat(" MB");
		}
		return hrSize;
	}

	/**
	 * Packs the given counters and the devices into a CloudInformationElement. The name comes from
	 * cloud, not from the cloudName argument, and total file size and remaining file-system space
	 * are both set to 0.
	 */
	private CloudInformationElement fillCloudInformationDetails(int cloudId, String cloudName, Cloud cloud,
			Map<String, Long> fileTypeCount, List<Device> devices, long crawlRequestCount, long deleteRequestCount,
			long dodRequestCount, long downloadRequestCount, long uploadRequestCount, long deviceCount, long userCount) {
		CloudInformationElement cloudInformationElement = new CloudInformationElement();
		DeviceListElement deviceListElement = toDeviceListElement(devices);

		long fileSizeCount = 0;

		cloudInformationElement.setCloudName(cloud.getCloudName());
		cloudInformationElement.setFileSystemSpaceRemaining(0L);
		cloudInformationElement.setTotalFilesSize(fileSizeCount);
		cloudInformationElement.setActiveDeviceCount(deviceCount);
		cloudInformationElement.setUserCount(userCount);
		cloudInformationElement.setLatestCrawlRequestcount(crawlRequestCount);
		cloudInformationElement.setLatestDeleteOperationCount(deleteRequestCount);
		cloudInformationElement.setLatestDODRequestCount(dodRequestCount);
		cloudInformationElement.setLatestDownloadRequestCount(downloadRequestCount);
		cloudInformationElement.setLatestUploadRequestCount(uploadRequestCount);
		cloudInformationElement.setDeviceListElement(deviceListElement);

		return cloudInformationElement;
	}

	/**
	 * Copies each Device into a new DeviceElement with Spring's BeanUtils.copyProperties, which
	 * copies properties whose names and types match; the list keeps the input order.
	 */
	private DeviceListElement toDeviceListElement(List<Device> devices) {
		List<DeviceElement> devElementList = new ArrayList<>();
		DeviceListElement deviceListElement = new DeviceListElement();
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(device, deviceElement);
			devElementList.add(deviceElement);
		}
		deviceListElement.setDeviceList(devElementList);
		return deviceListElement;
	}

	/**
	 * @param cloudMailService the cloudMailService to set
	 */
	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	/**
	 * Renders one device as an HTML table: header rows with the escaped device name and the last
	 * successful backup, a column-title row, then a group of rows for each report day from seven
	 * days ago up to yesterday. Rows are driven by each day's start-time list, and the other
	 * columns are read alongside it entry by entry.
	 */
	private String setDynamicDeviceTemplate(Device device, EmailProps email, DeviceBackupOverView bkpOverview) {
		StringBuilder bodyData = new StringBuilder();
		bodyData.append("<table class=\"table\" style=\"width:75%\">");

		// device
		bodyData.append("<thead>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Device Name").append("</th>")
				.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
				.append(StringEscapeUtils.escapeHtml4(device.getDeviceName())).append("</th>").append("</tr>");
		// device

		// Last Successful Backup
		bodyData.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Last Successful")
				.append("<br>").append("Backup").append("</th>")
				.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
				.append(Optional.ofNullable(bkpOverview.getLastSuccessfulBkp()).orElse("")).append("</th>")
				.append("</tr>");
		// Last Successful Backup

		// Titel
		bodyData.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Start Time").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("End Time").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Attempted").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Total Items").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Success").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Failed").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: left\">").append("Comments").append("</th>");
		// Title

		// body
		for (int i = 7; i > 0; i--) {
			// Day i means i days before today, turned into a weekday by the getters. Run on a
			// Wednesday, i = 7 reads last Wednesday's lists and i = 1 reads Tuesday's, matching
			// the window that getStartDate and getEndDate set for the query.
			List<String> statusList = getStatus(i, email);
			List<String> startTimeList = getBackupStartTime(i, email);
			List<String> endTimeList = getBackupEndTime(i, email);
			List<String> backupAttemptedList = getBackupAttempted(i, email);
			List<String> backupTotalItemsList = getBackupTotalItems(i, email);
			List<String> backupSuccessItemsList = getBackupSuccess(i, email);
			List<String> backupFailedItemsList = getBackupFailed(i, email);
			List<String> commentsList = getComments(i, email);

			int rowspan = 1;
			if (!CollectionUtils.isEmpty(startTimeList) && startTimeList.size() > 2) {
				rowspan = startTimeList.size() / 2;
			}

			if (!CollectionUtils.isEmpty(startTimeList))
				if (logger.isDebugEnabled()) {
					logger.debug(+i + "....&&&startTimeList&&&...." + startTimeList.size());
				}
			if (logger.isDebugEnabled()) {
				logger.debug("....&&&rowspan&&&...." + rowspan);
			}

			// Each day opens an outer row that wraps that day's data rows and is closed after
			// them.
			bodyData.append("<tr align=\"center\" style=\"border: 1px solid black;\">");

			// status
			ListIterator<String> statusIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(statusList)) {
				statusIterator = statusList.listIterator();
			}
			// status

			// startTime
			ListIterator<String> startTimeIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(startTimeList)) {
				startTimeIterator = startTimeList.listIterator();
			}
			// startTime

			// endTime
			ListIterator<String> endTimeIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(endTimeList)) {
				endTimeIterator = endTimeList.listIterator();
			}
			// endTime

			// Attempted
			ListIterator<String> attemptedIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(backupAttemptedList)) {
				attemptedIterator = backupAttemptedList.listIterator();
			}
			// Attempted

			// TotalItems
			ListIterator<String> totalItemsIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(backupTotalItemsList)) {
				totalItemsIterator = backupTotalItemsList.listIterator();
			}
			// TotalItems

			// Succes
			ListIterator<String> successIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(backupSuccessItemsList)) {
				successIterator = backupSuccessItemsList.listIterator();
			}
			// Success

			// Failed
			ListIterator<String> failedIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(backupFailedItemsList)) {
				failedIterator = backupFailedItemsList.listIterator();
			}
			// Failed

			// completion percentage
			List<String> completionPercentageList = getCompletionPercentage(i, email);
			ListIterator<String> completionPercentageIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(completionPercentageList)) {
				completionPercentageIterator = completionPercentageList.listIterator();
			}
			// completion percentage

			// remarks
			List<String> remarksList = getRemarks(i, email);
			// The copy into cleanedList only feeds the size shown in the debug line.
			ListIterator<String> remarksIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(remarksList)) {
				List<String> cleanedList = new ArrayList<>();

				for (String val : remarksList) {
					cleanedList.add(val);
				}
				if (logger.isDebugEnabled()) {
					logger.debug(remarksList.size() + "..overalllist..." + cleanedList.size());
				}

				remarksIterator = remarksList.listIterator();
			}
			// remarks

			// comments
			ListIterator<String> commentsIterator = new ArrayListIterator();
			if (!CollectionUtils.isEmpty(commentsList)) {
				commentsIterator = commentsList.listIterator();
			}
			// comments

			if (logger.isDebugEnabled()) {
				logger.debug("///////" + getWeekDay(i));
			}

			// data
			boolean firstTime = true;
			int j = 0;
			// One table row per start-time entry. Every call of setBackupStatusForDay sets a start
			// time, so a weekday that received no history element contributes no data row.
			while (startTimeIterator.hasNext()) {

				String startTime = startTimeIterator.next();
				if (logger.isDebugEnabled()) {
					logger.debug("&&&&&&&&&&&&&&&&&&&&&&status...." + startTime);
				}
				bodyData.append("<tr class=\"top bottom row\">");
				// Date -> from start time
				bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">");
				// Strips the separator that setBackupStatusForDay may have added; the cells below
				// do the same.
				startTime = startTime.replaceAll("<hr>", "");
				if (j == 1) {
					bodyData.append("<br/>");
				}
				bodyData.append(startTime);
				bodyData.append("</td>");
				// Date -> from start time

				// endTime
				if (endTimeIterator.hasNext()) {
					String comStr = endTimeIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
					}
					// An empty entry is replaced by the next one, which also moves this column one
					// entry ahead of the start-time column for the remaining rows.
					if (StringUtils.isEmpty(comStr) && endTimeIterator.hasNext()) {
						comStr = endTimeIterator.next();
					}
					comStr = comStr.replaceAll("<hr>", "");
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
							.append("</td>");
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				bodyData.append("</td>");
				// endTime

				// Attempted
				if (attemptedIterator.hasNext()) {
					String comStr = attemptedIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
					}
					if (StringUtils.isEmpty(comStr) && attemptedIterator.hasNext()) {
						comStr = attemptedIterator.next();
					}
					comStr = comStr.replaceAll("<hr>", "");
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
							.append("</td>");
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				bodyData.append("</td>");
				// Attempted

				// TotalItems
				if (totalItemsIterator.hasNext()) {
					String comStr = totalItemsIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
					}
					if (StringUtils.isEmpty(comStr) && totalItemsIterator.hasNext()) {
						comStr = totalItemsIterator.next();
					}
					comStr = comStr.replaceAll("<hr>", "");
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
							.append("</td>");
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				bodyData.append("</td>");
				// TotalItems

				// Success
				if (successIterator.hasNext()) {
					String comStr = successIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
					}
					if (StringUtils.isEmpty(comStr) && successIterator.hasNext()) {
						comStr = successIterator.next();
					}
					comStr = comStr.replaceAll("<hr>", "");
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
							.append("</td>");
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				bodyData.append("</td>");
				// Success

				// Failed
				if (failedIterator.hasNext()) {
					String comStr = failedIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
					}
					if (StringUtils.isEmpty(comStr) && failedIterator.hasNext()) {
						comStr = failedIterator.next();
					}
					comStr = comStr.replaceAll("<hr>", "");
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
							.append("</td>");
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				bodyData.append("</td>");
				// Failed

				// comments
				if (commentsIterator.hasNext()) {
					// An empty comment shows "-", the same as a missing one.
					String comStr = commentsIterator.next();
					if (!StringUtils.isEmpty(comStr)) {
						comStr = comStr.trim();
						comStr = comStr.replaceAll("<hr>", "");
						// Comments are HTML-escaped before insertion; the other data cells go in
						// as they are.
						comStr = StringEscapeUtils.escapeHtml4(comStr);
						bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append(comStr)
								.append("</td>");
					} else {
						bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
								.append("</td>");
					}
				} else {
					bodyData.append("<td style=\"border: 1px solid black;text-align: center;\">").append("-")
							.append("</td>");
				}
				// comments

				bodyData.append("</tr>");
			}
			// data

			bodyData.append("</tr>");
		}
		// body

		bodyData.append("</tbody>");

		// A line break follows each device table, so the tables appended in sendBackupStatusToUser
		// stay apart.
		bodyData.append("</table>").append("<br>");
		if (logger.isDebugEnabled()) {
			logger.debug("....bodydatamy...." + bodyData.toString());
		}
		return bodyData.toString();
	}

	/**
	 * Sets only the date of the weekday numbered 1 (Sunday) to 7 (Saturday); other values are
	 * logged and ignored.
	 */
	private void setDate(EmailProps email, int dayValue, String date) {
		switch (dayValue) {
		case 1:
			email.setSundayDate(date);
			break;
		case 2:
			email.setMondayDate(date);
			break;
		case 3:
			email.setTuesdayDate(date);
			break;
		case 4:
			email.setWednesdayDate(date);
			break;
		case 5:
			email.setThursdayDate(date);
			break;
		case 6:
			email.setFridayDate(date);
			break;
		case 7:
			email.setSaturdayDate(date);
			break;
		default:
			logger.debug(INVALID_DAY_VALUE);
		}
	}

	/**
	 * Full weekday name, in the default locale, of the date day days before today, where day 0
	 * means today; it labels the debug line for each report day.
	 */
	private String getWeekDay(int day) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
		if (day != 0) {
			cal.add(Calendar.DAY_OF_MONTH, -day);
		}
		return simpleDateformat.format(cal.getTime());
	}

	/**
	 * Same offset as getWeekDay but formatted dd/MM/yyyy, day first, unlike the MM/dd/yyyy used
	 * elsewhere in this class.
	 */
	private String getWeekDate(int day) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd/MM/yyyy");
		if (day != 0) {
			cal.add(Calendar.DAY_OF_MONTH, -day);
		}
		return simpleDateformat.format(cal.getTime());
	}

	/**
	 * Wraps each non-blank entry in a fixed-height paragraph and concatenates them; blank entries
	 * are skipped, and a null or empty list gives "".
	 */
	private String getMultipleStatusTemplateRemarks(List<String> statusList) {
		StringBuilder statusTemplate = new StringBuilder();
		if (!CollectionUtils.isEmpty(statusList)) {
			statusList.forEach(status -> {
				if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim())) {
					String template = "<p style=\"height:100px;\">" + status + "</p>";
					statusTemplate.append(template);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("...........statusTemplate........" + statusTemplate.toString());
				}

			});
		}
		return statusTemplate.toString();

	}

	/**
	 * Same wrapping as getMultipleStatusTemplateRemarks, without the debug logging.
	 */
	private String getCompletionPercentageString(List<String> statusList) {
		StringBuilder statusTemplate = new StringBuilder();
		if (!CollectionUtils.isEmpty(statusList)) {
			statusList.forEach(status -> {
				if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim())) {
					String template = "<p style=\"height:100px;\">" + status + "</p>";
					statusTemplate.append(template);
				}

			});
		}
		return statusTemplate.toString();

	}

	/**
	 * Turns a days-ago offset into a weekday and returns that day's completion-detail list; the
	 * getters further down follow the same pattern for the other per-day lists. DAY_OF_WEEK is 1
	 * to 7, so the null return is not reached.
	 */
	private List<String> getCompletionPercentage(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		switch (dayValue) {
		case 1:
			return email.getSundayComplitionDetails();
		case 2:
			return email.getMondayComplitionDetails();
		case 3:
			return email.getTuesdayComplitionDetails();
		case 4:
			return email.getWednesdayComplitionDetails();
		case 5:
			return email.getThursdayComplitionDetails();
		case 6:
			return email.getFridayComplitionDetails();
		case 7:
			return email.getSaturdayComplitionDetails();
		default:
			break;
		}

		return null;
	}

	/**
	 * Marks each weekday number in the list as "In progress"; numbers outside 1 to 7 are logged
	 * and skipped.
	 */
	@SuppressWarnings("unused")
	private void setBackupStatusForPreviousDays(EmailProps email, List<Integer> batchStartDayValue, String batchId) {
		String status = "In progress";
		batchStartDayValue.stream().forEach(dayValue -> {
			switch (dayValue) {
			case 1:
				email.setSundayStatus(status);
				break;
			case 2:
				email.setMondayStatus(status);
				break;
			case 3:
				email.setTuesdayStatus(status);
				break;
			case 4:
				email.setWednesdayStatus(status);
				break;
			case 5:
				email.setThursdayStatus(status);
				break;
			case 6:
				email.setFridayStatus(status);
				break;
			case 7:
				email.setSaturdayStatus(status);
				break;
			default:
				logger.debug(INVALID_DAY_VALUE);
			}
		});
	}

	/**
	 * Joins entries in pairs. With count starting at 2, the first of a pair opens a paragraph, and
	 * the second, stripped of "<hr>", closes it with a break before it and a rule after. ["A",
	 * "B"] gives one paragraph holding A, a break and B, followed by "<hr>".
	 */
	private String getMultipleStatusTemplate(List<String> statusList) {
		StringBuilder statusTemplate = new StringBuilder();
		int count = 2;
		if (!CollectionUtils.isEmpty(statusList)) {
			for (String status : statusList) {
				logger.debug("....status......" + status);
				if (count % 2 != 0) {
					status = status.replaceAll("<hr>", "");
					String template = "<br>" + status + "</p><hr>";
					statusTemplate.append(template);
				} else {
					String template = "<p style=\"height:100px;\">" + status;
					statusTemplate.append(template);
				}
				count++;
			}
		}

		logger.debug("Returned : " + statusTemplate.toString());
		return statusTemplate.toString();

	}

	/**
	 * Fills every weekday that still has no status: "In progress" if checkIsBkpRunning holds, else
	 * "Not Applicable" when the day's date is not after the installation date (an empty date
	 * counts as not after), else "No Attempt". checkIsBkpRunning does not depend on the day, so it
	 * gives the same answer for all seven.
	 */
	private void setNoAttemptForSendmail(EmailProps email, List<BackupActivityHistoryElement> backupHistoryElements,
			DeviceBackupOverView deviceBkpOverview) {

		if (CollectionUtils.isEmpty(email.getMondayStatus())) {

			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setMondayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getMondayDate())) {
				email.setMondayStatus("Not Applicable");
			} else {
				email.setMondayStatus("No Attempt");
			}
		}

		if (CollectionUtils.isEmpty(email.getTuesdayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setTuesdayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getTuesdayDate())) {
				email.setTuesdayStatus("Not Applicable");
			} else {
				email.setTuesdayStatus("No Attempt");
			}
		}

		if (CollectionUtils.isEmpty(email.getWednesdayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setWednesdayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getWednesdayDate())) {
				email.setWednesdayStatus("Not Applicable");
			} else {
				email.setWednesdayStatus("No Attempt");
			}
		}
		if (CollectionUtils.isEmpty(email.getThursdayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setThursdayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getThursdayDate())) {
				email.setThursdayStatus("Not Applicable");
			} else {
				email.setThursdayStatus("No Attempt");
			}
		}

		if (CollectionUtils.isEmpty(email.getFridayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setFridayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getFridayDate())) {
				email.setFridayStatus("Not Applicable");
			} else {
				email.setFridayStatus("No Attempt");
			}
		}

		if (CollectionUtils.isEmpty(email.getSaturdayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setSaturdayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getSaturdayDate())) {
				email.setSaturdayStatus("Not Applicable");
			} else {
				email.setSaturdayStatus("No Attempt");
			}
		}
		if (CollectionUtils.isEmpty(email.getSundayStatus())) {
			if (checkIsBkpRunning(backupHistoryElements)) {
				email.setSundayStatus("In progress");
			} else if (!checkDeviceRegisterIsAfter(deviceBkpOverview, email.getSundayDate())) {
				email.setSundayStatus("Not Applicable");
			} else {
				email.setSundayStatus("No Attempt");
			}
		}

	}

	/**
	 * Looks only at a history list with exactly one element and parses its start time as
	 * MM/dd/yyyy; parse reads the leading date and ignores any text after it. The parsed date is
	 * midnight, so it is after this time yesterday only when it is today or later, and the
	 * eight-day lower bound then holds as well. For yesterday it holds only at exactly midnight.
	 * Parse failures are logged and give false.
	 */
	private boolean checkIsBkpRunning(List<BackupActivityHistoryElement> backupHistoryElements) {

		boolean result = false;
		if (!CollectionUtils.isEmpty(backupHistoryElements) && backupHistoryElements.size() == 1
				&& backupHistoryElements.get(0) != null) {
			try {
				Date batchStartDate = new SimpleDateFormat(MM_DD_YYYY)
						.parse(backupHistoryElements.get(0).getStartTime());
				Date batchEndDate = new SimpleDateFormat(MM_DD_YYYY).parse(backupHistoryElements.get(0).getStartTime());
				Calendar cal = Calendar.getInstance();

				cal.add(Calendar.DAY_OF_MONTH, -8);
				Date mailStartDate = cal.getTime();

				boolean isBefore = mailStartDate.before(batchStartDate);

				cal = Calendar.getInstance();

				cal.add(Calendar.DAY_OF_MONTH, -1);
				Date mailEndDate = cal.getTime();
				boolean isAfter = batchEndDate.after(mailEndDate);

				if (isAfter && isBefore) {
					result = true;
				}

			} catch (ParseException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(NUMBER_FORMAT_EXCEPTION + e);
				}
				logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * True when the day's MM/dd/yyyy date is strictly after the installation date. The
	 * installation date is epoch milliseconds as text, and formatting then reparsing it drops the
	 * time of day, so a day equal to the installation day gives false. A missing installation
	 * date, an empty day date or a parse failure also give false.
	 */
	private boolean checkDeviceRegisterIsAfter(DeviceBackupOverView device, String daysDate) {
		boolean result = false;
		if (device != null && StringUtils.isNotEmpty(device.getEpaInstallationDate())
				&& !StringUtils.isEmpty(daysDate)) {
			try {
				Date date = new SimpleDateFormat(MM_DD_YYYY).parse(daysDate);
				SimpleDateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
				Date dateD = new java.util.Date(Long.parseLong(device.getEpaInstallationDate()));
				dateFormat.format(dateD);
				Date dateD1 = new SimpleDateFormat(MM_DD_YYYY).parse(dateFormat.format(dateD));
				boolean isAfter = date.after(dateD1);

				if (isAfter) {
					result = true;
				}

			} catch (ParseException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(NUMBER_FORMAT_EXCEPTION + e);
				}
				logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Weekday of today minus day, then that weekday's status list. setDynamicDeviceTemplate calls
	 * this and the sibling getters with the same day, so all columns of a row group refer to one
	 * date.
	 */
	private List<String> getStatus(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);

		logger.debug("getStatus : : :" + dayValue);

		switch (dayValue) {
		case 1:
			return email.getSundayStatus();
		case 2:
			return email.getMondayStatus();
		case 3:
			return email.getTuesdayStatus();
		case 4:
			return email.getWednesdayStatus();
		case 5:
			return email.getThursdayStatus();
		case 6:
			return email.getFridayStatus();
		case 7:
			return email.getSaturdayStatus();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the raw comment texts stored for each weekday.
	 */
	private List<String> getComments(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getComments : : :" + dayValue);
		switch (dayValue) {
		case 1:
			return email.getSundayComments();
		case 2:
			return email.getMondayComments();
		case 3:
			logger.debug("..tuesday comments ..." + String.valueOf(email.getTuesdayComments()));
			return email.getTuesdayComments();
		case 4:
			return email.getWednesdayComments();
		case 5:
			return email.getThursdayComments();
		case 6:
			return email.getFridayComments();
		case 7:
			return email.getSaturdayComments();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the start times that drive the rows in setDynamicDeviceTemplate.
	 */
	private List<String> getBackupStartTime(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getBackupStartTime : : :" + dayValue);
		switch (dayValue) {
		case 1:
			return email.getSundayStartTime();
		case 2:
			return email.getMondayStartTime();
		case 3:
			return email.getTuesdayStartTime();
		case 4:
			return email.getWednesdayStartTime();
		case 5:
			return email.getThursdayStartTime();
		case 6:
			return email.getFridayStartTime();
		case 7:
			return email.getSaturdayStartTime();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}
		return null;
	}

	/**
	 * Same days-ago mapping, for the end times that fill the second column.
	 */
	private List<String> getBackupEndTime(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getBackupEndTime : : :" + dayValue);
		switch (dayValue) {
		case 1:
			return email.getSundayEndTime();
		case 2:
			return email.getMondayEndTime();
		case 3:
			return email.getTuesdayEndTime();
		case 4:
			return email.getWednesdayEndTime();
		case 5:
			return email.getThursdayEndTime();
		case 6:
			return email.getFridayEndTime();
		case 7:
			return email.getSaturdayEndTime();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}
		return null;
	}

	/**
	 * Same days-ago mapping, for the attempted counts, backed-up plus failed.
	 */
	private List<String> getBackupAttempted(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getBackupAttempted : : :" + dayValue);

		switch (dayValue) {
		case 1:
			return email.getSundayAttempted();
		case 2:
			return email.getMondayAttempted();
		case 3:
			return email.getTuesdayAttempted();
		case 4:
			return email.getWednesdayAttempted();
		case 5:
			return email.getThursdayAttempted();
		case 6:
			return email.getFridayAttempted();
		case 7:
			return email.getSaturdayAttempted();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the total item counts.
	 */
	private List<String> getBackupTotalItems(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);

		logger.debug("getBackupTotalItems : : :" + dayValue);
		switch (dayValue) {
		case 1:
			return email.getSundayTotalItems();
		case 2:
			return email.getMondayTotalItems();
		case 3:
			return email.getTuesdayTotalItems();
		case 4:
			return email.getWednesdayTotalItems();
		case 5:
			return email.getThursdayTotalItems();
		case 6:
			return email.getFridayTotalItems();
		case 7:
			return email.getSaturdayTotalItems();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the success texts, the backed-up count followed by its
	 * percentage.
	 */
	private List<String> getBackupSuccess(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getBackupSuccess : : :" + dayValue);

		switch (dayValue) {
		case 1:
			return email.getSundaySuccess();
		case 2:
			return email.getMondaySuccess();
		case 3:
			return email.getTuesdaySuccess();
		case 4:
			return email.getWednesdaySuccess();
		case 5:
			return email.getThursdaySuccess();
		case 6:
			return email.getFridaySuccess();
		case 7:
			return email.getSaturdaySuccess();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the failed counts.
	 */
	private List<String> getBackupFailed(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);
		logger.debug("getBackupFailed : : :" + dayValue);

		switch (dayValue) {
		case 1:
			return email.getSundayFailed();
		case 2:
			return email.getMondayFailed();
		case 3:
			return email.getTuesdayFailed();
		case 4:
			return email.getWednesdayFailed();
		case 5:
			return email.getThursdayFailed();
		case 6:
			return email.getFridayFailed();
		case 7:
			return email.getSaturdayFailed();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Same days-ago mapping, for the remarks, with no debug logging of the chosen weekday.
	 */
	private List<String> getRemarks(int day, EmailProps email) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -day);
		int dayValue = cal.get(Calendar.DAY_OF_WEEK);

		switch (dayValue) {
		case 1:
			return email.getSundayRemarks();
		case 2:
			return email.getMondayRemarks();
		case 3:
			return email.getTuesdayRemarks();
		case 4:
			return email.getWednesdayRemarks();
		case 5:
			return email.getThursdayRemarks();
		case 6:
			return email.getFridayRemarks();
		case 7:
			return email.getSaturdayRemarks();
		default:
			logger.debug(INVALID_DAY_VALUE);
		}

		return null;
	}

	/**
	 * Lists weekday numbers from the batch's first counted day up to, but not including,
	 * currentDay, wrapping past Saturday. The later of the activity date and the window's first
	 * day is the start, and the start day itself is left out only when the activity date is that
	 * start. A window starting Thursday (5), an activity on the Tuesday before and currentDay 3
	 * give [5, 6, 7, 1, 2].
	 */
	private List<Integer> getDaysOfBatch(String activityStartDateString, int currentDayTemp) {
		int currentDay = currentDayTemp;
		// First day of the report window, the same date getStartDate returns.
		String batchStartDateString = getDateForApproprioteDay(0);
		Date activityStartTime = null;
		Date batchStartTime = null;
		SimpleDateFormat format = new SimpleDateFormat(MM_DD_YYYY);
		try {
			activityStartTime = format.parse(activityStartDateString);
			batchStartTime = format.parse(batchStartDateString);
		} catch (ParseException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(PARSE_EXCEPTION + e);
			}
			logger.error(PARSE_EXCEPTION + e.getMessage());
		}
		logger.debug("Activity Start Date : " + activityStartTime);
		logger.debug("Batch Start Date : " + batchStartTime);

		// Picking the higher date
		Date date;
		if (activityStartTime != null && activityStartTime.before(batchStartTime)) {
			date = batchStartTime;
		} else {
			date = activityStartTime;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int startDay = calendar.get(Calendar.DAY_OF_WEEK);

		List<Integer> days = new ArrayList<>();
		// Adding 7 days to currentDay if week is continuation of previous week
		// For ex. if currentDay is Monday i.e., 2 and activity started on Friday i.e.,
		// 6, then currentDay is updated to 2 + 7 = 9 and all days from 6 up to
		// currentDay are added to the list.
		if (startDay > currentDay) {
			currentDay += 7;
		}
		// If the activity started on or after the first day of the backup window, start
		// adding days from the day after the first day of activity.
		// For ex. If activityStartDate is Friday then value stored in startDay will be
		// 6, then update startDay to start from 7 i.e., Saturday.
		if (activityStartTime != null && !activityStartTime.before(batchStartTime)) {
			startDay++;
		}
		for (int i = startDay; i < currentDay; i++) {
			int day = i % 7;
			// If day is 0 then it is 7 i.e., Saturday
			if (day == 0) {
				day = 7;
			}
			days.add(day);
		}

		return days;
	}

	/**
	 * Example: a time of 14:05 with "Backup Started" gives "Backup Started - 14:05"; when getTime
	 * returns "", the text ends in " - ".
	 */
	private String getStatusWithTime(String time, String status) {
		String formatedTime = getTime(time);
		return new StringBuilder(status).append(" - ").append(formatedTime).toString();
	}

	/**
	 * Parses with Date(String) and keeps hours and minutes in 24-hour form, in the default time
	 * zone. A NumberFormatException yields "", and other parse errors reach the caller.
	 */
	private String getTime(String startDate) {
		String date = "";
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			Date dateD = new java.util.Date(startDate);
			date = dateFormat.format(dateD);
			logger.debug("Time : : :" + date);
		} catch (NumberFormatException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(NUMBER_FORMAT_EXCEPTION + e);
			}
			logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
		}
		return date;

	}

	/**
	 * Formats epoch milliseconds as day, abbreviated month name and year with a 24-hour time,
	 * using the default locale and time zone.
	 */
	private static String getDateStr(long startDate) {
		String date = "";
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date dateD = new java.util.Date(startDate);
			date = dateFormat.format(dateD);
		} catch (NumberFormatException e) {

		}
		return date;

	}

	/**
	 * True when the activity's date is on or after the window's first day, seven days ago. Both
	 * sides are midnight dates, so a start on that day counts as inside. If the activity string
	 * fails to parse, the error is logged and the method returns true.
	 */
	private boolean isBackupStartedinWindowPeriod(String activityStartDateString) {

		String batchStartDateString = getDateForApproprioteDay(0);
		Date activityStartTime = null;
		Date batchStartTime = null;
		SimpleDateFormat format = new SimpleDateFormat(MM_DD_YYYY);
		try {
			activityStartTime = format.parse(activityStartDateString);
			batchStartTime = format.parse(batchStartDateString);
		} catch (ParseException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(PARSE_EXCEPTION + e);
			}
			logger.error(PARSE_EXCEPTION + e.getMessage());
		}
		if (logger.isDebugEnabled()) {

			logger.debug("Activity Start Date : " + activityStartTime);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Batch Start Date : " + batchStartTime);
		}

		if (activityStartTime != null && activityStartTime.before(batchStartTime)) {
			return false;
		}
		return true;
	}

	/**
	 * Strict comparison of two MM/dd/yyyy dates, so the same day gives false; an empty argument or
	 * any exception also gives false.
	 */
	private boolean isdateAfter(String batchEndDate, String windowEndDate) {
		boolean isAfter = false;
		try {
			SimpleDateFormat format = new SimpleDateFormat(MM_DD_YYYY);
			if (StringUtils.isNotEmpty(batchEndDate) && StringUtils.isNotEmpty(windowEndDate)) {
				Date formatedBatchEndDate = format.parse(batchEndDate);
				Date formatedWindowEndDate = format.parse(windowEndDate);
				isAfter = formatedBatchEndDate.after(formatedWindowEndDate);
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(NUMBER_FORMAT_EXCEPTION + e);
			}
			logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
		}
		return isAfter;
	}
}
