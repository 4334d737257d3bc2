/*
 * For each licensed cloud with this job switched on, loads the report config named by the job
 * description, sets a date range on the query from its day count, hands the query to the report
 * service and emails each chosen user a failed backup history spreadsheet. Clouds without a
 * config, or whose lookup fails, are skipped. Mail goes out right after the report service call,
 * with no status check between them. The end date is fixed when the job object is built, so every
 * cloud in one run shares it.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SendFailedBackupHistoryTimer extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(SendFailedBackupHistoryTimer.class);

	private LicenseService licenseService;

	private UserManagementService userManagementService;

	private CloudMailService cloudMailService;

	private ReportService reportService;

	private String noOfDays;

	private String cloudName;

	/**
	 * ISO yyyy-MM-dd text from LocalDate, taken once when the job object is created.
	 */
	private String currentDate = LocalDate.now().toString();

	/**
	 * MM_DD_YYYY is a compile-time constant, so using it before its declaration compiles.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);

	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Must stay above endDate: field initializers run in source order, and endDate needs both this
	 * date and dateFormat already set.
	 */
	private Date date = new Date();

	private static final String MM_DD_YYYY = "MM/dd/yyyy";

	/**
	 * MM/dd/yyyy text of the creation instant.
	 */
	private String endDate = dateFormat.format(date);

	/**
	 * Like the other setters, filled by QuartzJobBean from job or scheduler data before
	 * executeInternal runs.
	 */
	public void setNoOfDays(String noOfDays) {
		this.noOfDays = noOfDays;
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

	@Override
	protected void executeInternal(JobExecutionContext context) throws org.quartz.JobExecutionException {
		logger.debug("   start of job SendFailedBackupHistoryTimer .... ");
		List<Cloud> clouds = licenseService.getClouds();

		for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();

			if (!registry.get(cloudId).isJobEnabled("sendFailedBackupHistory")) {
				logger.debug("SendFailedBackupHistoryTimer .............. disabled");
				continue;
			}

			cloudName = cloud.getCloudName();

			ReportSchedulerElement reportConfigBySchedulerName = null;

			ReportQueryElement reportQueryElement = new ReportQueryElement();
			try {
				// The job description serves as the scheduler id for this cloud's config lookup.
				String schedulerId = context.getJobDetail().getDescription();
				logger.debug("schedulerId.... " + schedulerId);
				reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
				if (reportConfigBySchedulerName != null) {
					// Copies like-named properties from the config into the query, destination
					// argument first.
					BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
				}
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("" + e.getCause());
			}
			// A cloud that does not hold this config (or whose lookup failed) is skipped.
			if (reportConfigBySchedulerName == null) {
				continue;
			}

			int noOfDays = reportQueryElement.getNoOfDays();

			logger.debug("inside get report....startDate........" + noOfDays);
			// A zero count leaves the query with whatever dates it already holds; any other count
			// sets both.
			if (noOfDays != 0) {

				Calendar cal = Calendar.getInstance();

				// This local formatter shadows the field of the same name and uses the same
				// pattern.
				DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);

				// For noOfDays 7 the start is seven days before now; a negative count moves the
				// start after today.
				cal.add(Calendar.DATE, -noOfDays);// minus number
													// would decrement the days
				String startTime = dateFormat.format(cal.getTime());

				// The end date comes from the field fixed at creation, not from this calendar.
				reportQueryElement.setEndDate(endDate);
				reportQueryElement.setStartDate(startTime);

				logger.debug("inside get report....startDate........" + endDate);
				logger.debug("inside get report....startDate........" + startTime);
			}

			List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName,
					reportQueryElement, cloud, userManagementService);

			// Called once per cloud before mailing, with null as the third argument; an exception
			// here is not caught, so it leaves the method and the remaining clouds are not
			// handled.
			reportService.createFailedNotificationHistoryElement(cloud, reportQueryElement, null);

			int userCount = users.size();
			int userProccessed = 0;
			boolean deleteAttachment = false;
			// With two users only the second call gets deleteAttachment as true.
			for (User user : users) {
				// the shared attachment is removed once the last user has been mailed
				if (userCount == ++userProccessed) {
					deleteAttachment = true;
				}

				sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
			}
		}
	}

	/**
	 * Builds one message for one user; the config must be non-null, which executeInternal ensures
	 * by skipping clouds without one.
	 */
	private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
			boolean deleteAttachment) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("failed-backup-report");

		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());

		email.setActionBy(user.getUserName());
		email.setAttachFileName(registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint()
				+ "/bkpOverview/" + "FailedBackupHistory.xlsx");

		email.setStartDate(currentDate);
		email.setToUser(true);

		String fileName = "FailedBackupHistory.xlsx";

		// Display name "Weekly" gives FailedBackupHistory_From_Scheduler_Weekly.xlsx; a null or
		// empty name keeps the plain one.
		if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
			fileName = "FailedBackupHistory_From_Scheduler_" + reportConfigBySchedulerName.getDisplayName() + ".xlsx";
		}
		// The folder is the cloud's mount point, then /reports/, the cloud name and the path
		// separator constant.
		String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/reports/"
				+ cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		email.setAttachFileName(filePath + fileName);
		email.setDeleteAttachment(deleteAttachment);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());

		emailRecipents.add(emailRecipent);
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);

			// A send failure is logged and swallowed, so the next user is still mailed.
			try {
				cloudMailService.sendMail(cloud, email);
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("Error in Sending Mail");
			}
			logger.error("after sending mail");
		}
	}

}
