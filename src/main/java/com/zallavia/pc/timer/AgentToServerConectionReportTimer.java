/*
 * Quartz job that builds a device heartbeat report for each cloud and mails it to the scheduled
 * recipients. For each cloud with 'agentLastConnectionReportTrigger' enabled, it loads that
 * cloud's report config, using the job detail's description as the scheduler id, and copies the
 * config's properties onto a query element. With a positive day count, it resolves recipients
 * through SchedulerResponseHandler and generates the report. On success, each recipient gets a
 * separate mail pointing at the report file under the cloud's reports folder, and only the last
 * mail is flagged to delete the attachment.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AgentToServerConectionReportTimer extends QuartzJobBean implements StatefulJob {
  private static Logger logger = LogManager.getLogger(AgentToServerConectionReportTimer.class);
  private ReportService reportService;
  private LicenseService licenseService;
  private CloudMailService cloudMailService;
  private UserManagementService userManagementService;
  @Autowired
  CloudConfigRegistry registry;

  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  public void setReportService(ReportService reportService) {
    this.reportService = reportService;
  }

  public void setCloudMailService(CloudMailService cloudMailService) {
    this.cloudMailService = cloudMailService;
  }

  public void setUserManagementService(UserManagementService userManagementService) {
    this.userManagementService = userManagementService;
  }

  public void setRegistry(CloudConfigRegistry registry) {
    this.registry = registry;
  }



  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {
      int cloudId = cloud.getCloudId();
      
      if (!registry.get(cloudId).isJobEnabled("agentLastConnectionReportTrigger")) {
        logger.debug("AgentToServerConectionReportTimer ....... disabled");
        continue;
      }
      ReportSchedulerElement reportConfigBySchedulerName = null;
      ReportQueryElement reportQueryElement = new ReportQueryElement();
      try {
        // The scheduler id comes from the job detail, so every cloud is looked up with the same
        // id.
        String schedulerId = context.getJobDetail().getDescription();
        logger.debug("schedulerId.... " + schedulerId);
        // A lookup or copy failure is logged and swallowed, leaving the query element with
        // whatever the copy had set before the failure.
        reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
        if (reportConfigBySchedulerName != null) {
          BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
        }
      } catch (Exception e) {
        logger.debug("" + e);
        logger.error("" + e.getCause());
      }

      int noOfDays = reportQueryElement.getNoOfDays();

      logger.debug("   start of job AgentToServerConectionReportTimer .... ");
      // A day count of zero or less (also when the cloud has no such config) skips this cloud: no
      // report is generated or mailed for it.
      if (noOfDays <= 0) {
        logger.debug("no of days must be more than 0");
        continue;
      }
      logger.debug("no of days :" + noOfDays);
      List<User> users = SchedulerResponseHandler
          .getValidUsers(reportConfigBySchedulerName, reportQueryElement, cloud, userManagementService);
      reportQueryElement.setNoOfDays(noOfDays);
      // The mails are sent only when generation returns true; on false the cloud is skipped
      // without mailing.
      if (reportService.generateReportForAgentLastServerConection(cloud, reportQueryElement, null)) {
        // With 3 recipients the flags passed are false, false, true. With no recipients no mail is
        // sent and the attachment file is left in place.
        int userCount = users.size();
        int userProccessed = 0;
        boolean deleteAttachment = false;

        for (User user : users) {
          userProccessed++;

          // the attachment is removed only after the last recipient has been mailed
          if (userCount == userProccessed) {
            deleteAttachment = true;
          }
          sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
        }
      }
    }
  }



  /**
   * reportConfigBySchedulerName is dereferenced without a null check, so it must be non-null here.
   * Its display name is passed as the mail's start date and also names the attachment.
   */
  private void sendEmail(Cloud cloud, User user,
      ReportSchedulerElement reportConfigBySchedulerName, boolean deleteAttachment) {
    EmailProps email = new EmailProps();
    email.setCloudName(cloud.getCloudName());
    List<EmailRecipent> emailRecipents = new ArrayList<>();
    email.setAction("agentToServer-Last-Connection");
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(user.getUserName());
    emailRecipent.setEmail(user.getEmailId());
    email.setActionBy(user.getUserName());
    email.setToUser(true);
    email.setStartDate(reportConfigBySchedulerName.getDisplayName());
    logger.debug("........." + email.getStartDate());
    String fileName = "Device_Heartbeat_Report.xlsx";
    // For a display name "Weekly" the file becomes
    // Device_Heartbeat_Report_From_Scheduler_Weekly.xlsx; a null or empty name keeps
    // Device_Heartbeat_Report.xlsx. The path is the cloud's mount point, then "/reports/", then
    // the cloud name and the path separator.
    if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
      fileName = "Device_Heartbeat_Report_From_Scheduler_"
          + reportConfigBySchedulerName.getDisplayName() + ".xlsx";
    }
    String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/reports/"
        + cloud.getCloudName() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
    email.setAttachFileName(filePath + fileName);
    email.setDeleteAttachment(deleteAttachment);
    emailRecipents.add(emailRecipent);
    if (!emailRecipents.isEmpty()) {
      logger.debug(" @@@ Before sending mail ");
      email.setRecipents(emailRecipents);
      // A send failure is logged and not rethrown, so the loop in executeInternal goes on to the
      // remaining recipients.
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
