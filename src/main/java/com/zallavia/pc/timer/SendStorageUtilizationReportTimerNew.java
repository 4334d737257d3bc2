/*
 * Mails the scheduled storage utilization report to each licensed cloud that has the job enabled
 * and holds the scheduler config named by the Quartz job description. For each cloud,
 * executeInternal copies the config into a ReportQueryElement, resolves recipients and clears the
 * query's user name. It then has ReportService write the spreadsheet, using two flags from the
 * cloud's property element. No date window is computed here, so any dates come only from the
 * config copy. sendEmail then mails the file from the mount point's bkpOverview folder to each
 * user, and only the last mail deletes it.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SendStorageUtilizationReportTimerNew extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(SendStorageUtilizationReportTimerNew.class);
	
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	private String cloudName;
	private String currentDate = LocalDate.now()
			.toString();
	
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
	protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		
		// Only the scheduler id read, the config lookup and the copy are guarded; an exception
		// thrown elsewhere in the loop leaves this method, and later clouds are skipped for this
		// run.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
		    int cloudId = cloud.getCloudId();

		    if (!registry.get(cloudId).isJobEnabled("sendStorageUtilizationReport")) {
		        logger.debug("SendStorageUtilizationReportTimer .......... disabled");
		        continue;
		    }

		    cloudName = cloud.getCloudName();
		    
		    ReportSchedulerElement reportConfigBySchedulerName = null;
		    ReportQueryElement reportQueryElement = new ReportQueryElement();

		    try {
		        String schedulerId = jobExecutionContext.getJobDetail().getDescription();
		        logger.debug("schedulerId.... " + schedulerId);

		        // The scheduler id from the job description is looked up in each cloud on its own.
		        reportConfigBySchedulerName = reportService.getReportConfigById(cloud.getCloudId(), schedulerId);
		        if (reportConfigBySchedulerName != null) {
		            // Commons BeanUtils copies from the config into the query. If the copy
		            // fails, the error is logged and the run continues.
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

		    // Supplies the show-latest-backup-info and hide-compressed-size flags, passed as the
		    // last two arguments when the spreadsheet is written.
		    CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);

		    List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, reportQueryElement,cloud, userManagementService);

		    // Cleared after getValidUsers, so any user name that the bean copy or that call left
		    // in the query is not passed on to the spreadsheet build.
		    reportQueryElement.setUserName(null);
		    reportService.createExcelForDailyBkpOverview(cloud, reportQueryElement,cloudPropertyElement.isShowLatestBkpInfo(),cloudPropertyElement.isHideCompressedSize());
		    // With one user the counter goes to 1, matching userCount, so that single mail also
		    // deletes the file; with no users the file is written but never mailed or deleted.
		    int userCount = users.size();
			int userProccessed = 0;
			boolean deleteAttachment = false;
			for (User user : users) {
				// the attachment is deleted after the last user's mail
				if (userCount == ++userProccessed) {
					deleteAttachment = true;
				}
					sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
			}
		}

	}
	
	/**
	 * Builds one mail for one user; send failures are logged and swallowed, so the loop in
	 * executeInternal carries on with the next user.
	 */
	private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
			boolean deleteAttachment) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("storage-utilization-report");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		// The display name fills both the subject and the start date field.
		email.setSubject(reportConfigBySchedulerName.getDisplayName());
		
		String fileName = "Storage_Utilization_Report.xlsx";
		// A display name of Monthly gives Storage_Utilization_Report_From_Scheduler_Monthly.xlsx;
		// null or empty keeps the default name.
		if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
			fileName = "Storage_Utilization_Report_From_Scheduler_"+reportConfigBySchedulerName.getDisplayName()+".xlsx";
		}
		
		// The mail attaches whatever file is at the mount point's /bkpOverview/ path under this
		// name.
		email.setAttachFileName(registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/bkpOverview/" + fileName);
		email.setToUser(true);
		email.setDeleteAttachment(deleteAttachment);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		
		
		emailRecipents.add(emailRecipent);
		// The list holds the one recipient just added, so the send is attempted on every call.
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			try {
				email.setRecipents(emailRecipents);
				cloudMailService.sendMail(cloud, email);	
			} catch (Exception e) {
				logger.debug("" + e.getMessage(), e);
				logger.error("Error in Sending Mail");
			}
			logger.error("after sending mail");
		}
		
	}

	
	
	
	

}
