/*
 * Sends the scheduled product overview report by mail to each licensed cloud that has this job
 * enabled and holds the scheduler config named by the Quartz job description. For each such cloud,
 * executeInternal copies that config into a ReportQueryElement, resolves the recipients and
 * derives a start and end date from noOfDays. It then asks GroupPolicyReportController for the
 * overview data and has ReportService write the Excel file. sendmail mails that one file, taken
 * from the cloud's mount point, to each user in turn, and only the last mail is told to delete it.
 * The cloudName field is rewritten for each cloud and read within the same iteration.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pc.controller.bp.GroupPolicyReportController;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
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
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SendProductOverviewReportTimer extends QuartzJobBean{
	
	private static Logger logger = LoggerFactory.getLogger(SendProductOverviewReportTimer.class);
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	
	/**
	 * Looked up by cloud id, both to check whether this job is enabled for that cloud and to find
	 * the mount point that holds the attachment.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	
	
	/**
	 * Holds the name of the cloud being processed; it is reassigned before each report is built
	 * and passed to the controller, so its value means something only inside one loop iteration.
	 */
	private String cloudName;
	
	private String currentDate = LocalDate.now()
			.toString();
	private static final String MM_DD_YYYY = "MM/dd/yyyy";
	/**
	 * dateFormat and endDate are initialised once, when the job object is built, so every cloud
	 * handled in a run gets the same end date string in MM/dd/yyyy form.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
	private Date date = new Date();
	private String endDate = dateFormat.format(date);
	
	/**
	 * Called directly by the job to gather the product overview data that ReportService then
	 * writes to a spreadsheet.
	 */
	private GroupPolicyReportController groupPolicyReportController;
	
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
	
	public void setGroupPolicyReportController(GroupPolicyReportController groupPolicyReportController) {
		this.groupPolicyReportController = groupPolicyReportController;
	}

	@Override
	protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		logger.debug("   start of job SendBakcupOverviewReportTimer .... ");
		// Only the scheduler id read, the config lookup and the copy below are guarded; an
		// exception thrown later, for example while building the report or writing the Excel file,
		// leaves this method and no further clouds are processed in this run.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
		    int cloudId = cloud.getCloudId();
		    if (!registry.get(cloudId).isJobEnabled("sendProductOverviewReportTimer")) {
		        logger.debug("sendProductOverviewReportTimer .............. disabled");
		        continue;
		    }
		    cloudName = cloud.getCloudName();
		    
		    ReportQueryElement reportQueryElement = new ReportQueryElement();
		    ReportSchedulerElement reportConfigBySchedulerName = null;

		    try {
		        // The scheduler id comes from the job detail's description, so one job class can
		        // serve several report schedules; the same id is looked up in each cloud.
		        String schedulerId = jobExecutionContext.getJobDetail().getDescription();
		        logger.debug("schedulerId.... " + schedulerId);
		        reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
		        if (reportConfigBySchedulerName != null) {
		            // Commons BeanUtils takes the destination first, so config values flow into
		            // the query. If the copy throws, the error is logged and the run goes on with
		            // a query holding only what was copied before the failure.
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

		    // Users are resolved right after the copy, before the date window below is written
		    // into the query.
		    List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName,reportQueryElement, cloud, userManagementService);

			// Both flags come from the cloud's customisable details and are handed to the
			// controller together with the query.
			boolean isODBBackupEnabled = isODBBackupEnabled(cloud.getCloudCustomisableDetails());
			boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud.getCloudCustomisableDetails());
			int noOfDays = reportQueryElement.getNoOfDays();
			logger.debug("inside get report....startDate........" + noOfDays);
			// With noOfDays 7 the calendar moves back seven days from now, so the start date falls
			// a week before endDate; with 0 the start and end dates copied from the config are
			// left untouched.
			if(noOfDays !=0 ) {
				Calendar cal = Calendar.getInstance();
				DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
				cal.add(Calendar.DATE, -noOfDays);
				String startTime = dateFormat.format(cal.getTime());
				reportQueryElement.setEndDate(endDate);
				reportQueryElement.setStartDate(startTime);
				logger.debug("inside get report....startDate........"+endDate);
				logger.debug("inside get report....startDate........"+startTime);
			}
			productOverviewElement productOverviewElement = groupPolicyReportController.getProductOverviewElement(reportQueryElement, null,
					 cloudName, "", cloud, cloudId, 
					cloud.getLicenseKeyFileName(), isODBBackupEnabled, isExchangeBackupEnabled,null);
			// The Excel file is written once per cloud before any mail goes out, and every mail
			// below attaches that same file.
			reportService.createExcelForProductOverview(cloud, reportQueryElement, productOverviewElement);
			int userCount = users.size();
			int userProccessed = 0;
			boolean deleteAttachment = false;
			// With three users the counter reaches 1, 2 and then 3, so only the third call passes
			// true; with no users nothing is sent and the file is never marked for deletion.
			for (User user : users) {
				// the attachment is deleted after the last user's mail
				if (userCount == ++userProccessed) {
					deleteAttachment = true;
				}
					sendmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
			}
		}

	}
	
	/**
	 * Builds one mail for a single user and hands it to CloudMailService; a send failure is logged
	 * and swallowed, so the remaining users still get their mail.
	 */
	private void sendmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName, boolean deleteAttachment) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("product-overview-report");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		email.setToUser(true);
		// The start date field is filled with the scheduler's display name, not a date.
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		logger.debug("........."+email.getStartDate());
		String fileName = "Product_OverviewStatus.xlsx";
		
		// The path is the cloud's mount point plus /bkpOverview/ and a fixed file name, so every
		// run for a cloud reuses the same file.
		email.setAttachFileName(registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/bkpOverview/" + fileName);
		email.setDeleteAttachment(deleteAttachment);
		logger.debug("............");
		emailRecipents.add(emailRecipent);
		// The list holds the one recipient added just above, so this branch runs on every call.
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			try {
				cloudMailService.sendMail(cloud, email);	
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("Error in Sending Mail");
			}
			logger.error("after sending mail");
		}
	}
	
	
	/**
	 * Uses an exact, case-sensitive name match; an empty list gives false.
	 */
	private static boolean isODBBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isODBUserLevelAcctEnabled = false;

		// Loop through the cloudCustomisableDetails list
		for (CloudCustomisableDetails customizableDetail : list) {
			// Check if this is the ODB feature; its presence is enough
			if ("OneDrive Backup Enabled".equals(customizableDetail.getName())) {
				isODBUserLevelAcctEnabled = true; // save the state for later use
				break; // Exit the loop once ODB is found
			}
		}

		return isODBUserLevelAcctEnabled;
	}

	
	/**
	 * Same rule as isODBBackupEnabled, but matched on the Exchange name; an empty list gives
	 * false.
	 */
	private static boolean isExchangeBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isExchangeBackupEnabled = false;

		// Loop through the cloudCustomisableDetails list
		for (CloudCustomisableDetails customizableDetail : list) {
			// Check if this is the Exchange feature; its presence is enough
			if ("Exchange Backup Enabled".equals(customizableDetail.getName())) {
				isExchangeBackupEnabled = true; // save the state for later use
				break; // Exit the loop once Exchange is found
			}
		}

		return isExchangeBackupEnabled;
	}
	


}
