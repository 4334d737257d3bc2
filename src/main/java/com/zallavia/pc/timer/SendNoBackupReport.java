/*
 * Generates the ASSETS_NOT_PROTECTED report for every licensed cloud that has the no-backup report
 * job enabled. For each such cloud it loads the report config whose id is the job detail's
 * description and builds a generate-Excel request from it. The request is posted as JSON to the
 * cloud's paracloud report endpoint, with a token header when the cloud's properties ask for auth
 * validation. When the call answers 2xx, the file is mailed to each valid user of the config, and
 * the last mail asks for the attachment to be deleted. A cloud whose config is missing, or whose
 * call returns an error status, is skipped.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.Report;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import jakarta.annotation.Resource;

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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

public class SendNoBackupReport extends QuartzJobBean {

  /**
   * Filled with the paracloud base URL and the cloud name: base B and cloud C give
   * B/paracloud/versions/2.2/clouds/C/report.
   */
  private static final String URL = "%s/paracloud/versions/2.2/clouds/%s/report";

  private static Logger logger = LogManager.getLogger(SendNoBackupReport.class);

  private LicenseService licenseService;

  private UserManagementService userManagementService;

  private CloudMailService cloudMailService;

  private ReportService reportService;

  /**
   * Put into each query before the config is copied in, so a noOfDays property copied from the
   * config would replace it.
   */
  private int noOfDays;

  String cloudName;

  String currentDate = LocalDate.now().toString();

  @Autowired
  CloudConfigRegistry registry;

  public void setRegistry(CloudConfigRegistry registry) {
    this.registry = registry;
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

  public void setNoOfDays(int noOfDays) {
    this.noOfDays = noOfDays;
  }

  @Autowired
  private CloudDao cloudDao;

  @Resource
  private EventHubDao eventHubDao;

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

    logger.debug("   start of job Sending No Backup report .... ");

    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {

      int cloudId = cloud.getCloudId();
      // A cloud with this job disabled is skipped; the clouds after it still get their report.
      if (!registry.get(cloudId).isJobEnabled("noBackupReportTrigger")) {
        logger.debug("SendNoBackupReport ........... disabled");
        continue;
      }
      this.cloudName = cloud.getCloudName();

      ReportQueryElement queryElement = new ReportQueryElement();
      queryElement.setNoOfDays(noOfDays);
      
      ReportSchedulerElement reportConfigBySchedulerName = null;
      try {
          // The job detail's description is the config id looked up in this cloud.
          String schedulerId = context.getJobDetail().getDescription();
          logger.debug("schedulerId.... " + schedulerId);
          reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
          if(reportConfigBySchedulerName != null) {
              BeanUtils.copyProperties(queryElement, reportConfigBySchedulerName);
          }
      } catch(Exception e) {
          logger.debug("" + e);
          logger.error("" + e.getCause());
      }
      // A cloud that does not hold this config (or whose lookup failed) is skipped.
      if (reportConfigBySchedulerName == null) {
        continue;
      }

      // Recipients are computed from the config and the query before the operation, report and
      // systems flag are set on the query below.
      List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, queryElement, cloud,
              userManagementService);

      queryElement.setOperationType(ReportQueryElement.ReportOperation.GENERATE_EXCEL);
      queryElement.setReport(Report.ASSETS_NOT_PROTECTED.toString());
      // The same systems-protected flag decides which file name sendEmail attaches, so the request
      // and the mail refer to the same report variant.
      queryElement.setSystemBased(reportConfigBySchedulerName.isSystemsProtected());

      String paracloudUrl = registry.get(cloudId).getPropertyFileValueParacloudUrl();
      String cloudName = cloud.getCloudName();

      String apiUrl = String.format(URL, paracloudUrl, cloudName);

      HttpHeaders headers = new HttpHeaders();

      CloudProperties cloudProperties = cloudDao.getCloudProperties(cloud.getCloudId());
      // Only clouds that validate auth tokens get the header. If getting the token fails, the
      // error is logged and the request is sent without it.
      if (cloudProperties.isValidateAuthToken()) {

        AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
        CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);

        ApiGateWayProperties apiGateWayProperties = eventHubDao.getApiGateWayProperties(cloudId);

        try {
          String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
                  apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
                  apiGateWayProperties.getTenantId());

          headers.set("azuretToken", token);
        } catch (Exception e) {
          logger.error("Error generating token", e);
        }

      }
      headers.setContentType(MediaType.APPLICATION_JSON);

      HttpEntity<ReportQueryElement> requestEntity = new HttpEntity<>(queryElement, headers);

      logger.debug("making a call to api={}, for generating the data protection scorecard report", apiUrl);

      // With RestTemplate's default error handler, 4xx and 5xx responses throw. The error is logged
      // and the response stays null, so the else branch skips only this cloud.
      ResponseEntity<Object> responseEntity = null;
      try {
        // Only RestClientResponseException is caught here. Any other exception from the call
        // leaves executeInternal, so the remaining clouds are not reached in this run.
        responseEntity = new RestTemplate().postForEntity(apiUrl, requestEntity, Object.class);
      } catch (RestClientResponseException e) {
        logger.error("Error creating the report", e);
      }

      logger.debug("Received a response from the api to create report");

      if (responseEntity != null && responseEntity.getStatusCode().is2xxSuccessful()) {

        logger.debug("creating a report is successfully completed");

        int userCount = users.size();
        int userProccessed = 0;
        boolean deleteAttachment = false;
        // Only the last mail sets deleteAttachment: with 3 users only the third is flagged, and
        // with no users no mail is sent.
        for (User user : users) {

          if (userCount == ++userProccessed) {
            deleteAttachment = true;
          }

          sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
        }
      } else {
        logger.debug("There is an error while creating a report");
      }

    }
  }

  /**
   * Picks the file name: index 1 of the report's names when systems are protected, otherwise index
   * 0. It then adds _From_Scheduler_ and the display name when one is set, then .xlsx, and
   * resolves the result under the mount point's reports folder. A failed send is only logged, so
   * the caller's loop goes on.
   */
  private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
      boolean deleteAttachment) {
    EmailProps email = new EmailProps();
    List<EmailRecipent> emailRecipents = new ArrayList<>();

    email.setAction("no-backup-report");
    EmailRecipent emailRecipent = new EmailRecipent();
    emailRecipent.setUserName(user.getUserName());
    emailRecipent.setEmail(user.getEmailId());
    email.setActionBy(user.getUserName());
    email.setToUser(true);
    String fileName = Report.ASSETS_NOT_PROTECTED.getFileName()[1];
    if (!reportConfigBySchedulerName.isSystemsProtected()) {
      fileName = Report.ASSETS_NOT_PROTECTED.getFileName()[0];
    }
    if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
      fileName = fileName + "_From_Scheduler_" + reportConfigBySchedulerName.getDisplayName();
    }
    fileName = fileName + ".xlsx";
    email.setAttachFileName(registry.get(cloud.getCloudId())
        .getPropertyFileValueParacloudMountPoint() + "/reports/" + fileName);
    email.setDeleteAttachment(deleteAttachment);
    email.setStartDate(reportConfigBySchedulerName.getDisplayName());

    emailRecipents.add(emailRecipent);
    if (!emailRecipents.isEmpty()) {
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
}
