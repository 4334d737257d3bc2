/*
 * Quartz job that mails re-authentication links when a cloud's AAD authorization token has
 * expired. For each cloud, it first requires the 'aadTokenExpiryTrigger' job to be enabled in the
 * registry and an 'AAD Enabled' entry in the cloud's customisable details, then asks the AAD
 * service whether the token expired. On expiry, the principal stored on the token gets a direct
 * mail, and every admin of the cloud gets a notifier mail naming that principal. The services
 * arrive through setters and the registry through autowiring; executeInternal uses them without
 * null checks, and concurrent runs are disallowed.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
public class AADTokenExpiryTimer extends QuartzJobBean implements StatefulJob {
  private static Logger logger = LogManager.getLogger(AADTokenExpiryTimer.class);
  /**
   * Prefix for the log lines written when building or sending a mail fails.
   */
  private final static String EXCEPTION = " Exception  :";
  private LicenseService licenseService;
  private UserManagementService userManagementService;
  private CloudMailService cloudMailService;
  private AADManagementService aadManagementService;
  @Autowired
  CloudConfigRegistry registry;
  
  public void setRegistry(CloudConfigRegistry registry) {
    this.registry = registry;
  }

  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    logger.debug("........AADTokenExpiryTimer is started........");
    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {
      
      // Registry settings are per cloud, so a disabled job skips only this cloud and the loop
      // moves on.
      if (!registry.get(cloud.getCloudId()).isJobEnabled("aadTokenExpiryTrigger")) {
        logger.debug("AADTokenExpiryTimer ........... disabled");
        continue;
      }
      boolean isAADEnabled = isAADEnabled(cloud.getCloudCustomisableDetails());
      if (isAADEnabled) {
        int cloudId = cloud.getCloudId();
        boolean isAADTokenExpired = aadManagementService.checkTokenExpired(cloudId);
        if (isAADTokenExpired) {
          AADAuthorizationToken authorizationToken =
              aadManagementService.getAADAuthorizationToken(cloudId);
          // Stays empty when the token has no principal, in which case no direct mail is sent and
          // the admins' notifier mails carry an empty actionOn.
          String userName = "";
         
          // StringUtils.isEmpty treats both null and "" as empty, so either skips the direct mail
          // to the principal.
          if (!StringUtils.isEmpty(authorizationToken.getUser_principal())) {
            logger.debug("...username exists for consent..." + authorizationToken.getUser_principal());
            userName = authorizationToken.getUser_principal();
            sendEmail(userName, cloud);
          }
          // Admins are notified whether or not a principal was found, so they still learn of the
          // expiry when nobody can be mailed directly.
          List<User> users = userManagementService.getAllAdmins(cloudId, cloud.getCloudName());
          for (User user : users) {
            sendNotifierEmail(user, cloud,userName);
          }
        }
      } else {
        logger.debug("........AAD is not enabled so return........");
      }
    }
    logger.debug("........AADTokenExpiryTimer is started........");
  }

  /**
   * Only the presence of a detail whose name is exactly "AAD Enabled" (case-sensitive) counts; its
   * value is not read, and an empty list gives false.
   */
  private boolean isAADEnabled(List<CloudCustomisableDetails> list) {
    boolean isAADEnabled = false;
    for (CloudCustomisableDetails customisableDetails : list) {
      if ("AAD Enabled".equals(customisableDetails.getName())) {
        isAADEnabled = true;
        break;
      }
    }
    return isAADEnabled;
  }

  /**
   * Sends the expiry mail to the principal itself: the principal string is used as recipient name,
   * address and actionBy. The link is the configured portal base URL plus "/portal/azureReauth"
   * with cloudName, uEmail, isODBLogin=true and uName query parameters, and uEmail and uName both
   * hold the principal.
   */
  private void sendEmail(String emailId, Cloud cloud) {
    try {
      String cloudName = cloud.getCloudName();
      EmailProps email = new EmailProps();
      email.setCloudName(cloud.getCloudName());
      List<EmailRecipent> emailRecipents = new ArrayList<>();
      email.setAction("aad-token-expired");
      EmailRecipent emailRecipent = new EmailRecipent();
      emailRecipent.setUserName(emailId);
      emailRecipent.setEmail(emailId);
      email.setActionBy(emailId);
      String login = "azureReauth";
      String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl() + "/portal/" + login
          + "?cloudName=" + cloudName + "&uEmail=" + emailId + "&isODBLogin=" + true + "&uName="
          + emailId;
      logger.debug("......Re authenticate login...." + url);
      email.setDownloadLink(url);
      email.setStartDate(getDate(System.currentTimeMillis()));
      email.setToUser(true);
      emailRecipents.add(emailRecipent);
      if (!emailRecipents.isEmpty()) {
        logger.debug(" @@@ Before sending mail ");
        email.setRecipents(emailRecipents);
        cloudMailService.sendMail(cloud, email);
      }
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }
  }

  /**
   * Differs from sendEmail in that the recipient is the admin, the action is
   * "aad-token-expired-notifier", the link carries the admin's address and user name, and actionOn
   * names the principal whose token expired.
   */
  private void sendNotifierEmail(User user, Cloud cloud,String userName) {
    try {
      String cloudName = cloud.getCloudName();
      EmailProps email = new EmailProps();
      email.setCloudName(cloud.getCloudName());
      List<EmailRecipent> emailRecipents = new ArrayList<>();
      email.setAction("aad-token-expired-notifier");
      EmailRecipent emailRecipent = new EmailRecipent();
      emailRecipent.setUserName(user.getUserName());
      emailRecipent.setEmail(user.getEmailId());
      email.setActionBy(user.getUserName());
      String login = "azureReauth";
      String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl() + "/portal/" + login
          + "?cloudName=" + cloudName + "&uEmail=" + user.getEmailId() + "&isODBLogin=" + true + "&uName="
          + user.getUserName();
      logger.debug("......Re authenticate login...." + url);
      email.setDownloadLink(url);
      email.setStartDate(getDate(System.currentTimeMillis()));
      email.setActionOn(userName);
      email.setToUser(true);
      emailRecipents.add(emailRecipent);
      if (!emailRecipents.isEmpty()) {
        logger.debug(" @@@ Before sending mail ");
        email.setRecipents(emailRecipents);
        cloudMailService.sendMail(cloud, email);
      }
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }
  }

  /**
   * Formats epoch milliseconds with the pattern dd-MMM-yyyy HH:mm:ss (two-digit day, abbreviated
   * month name, four-digit year, 24-hour time) in the JVM's default time zone and locale; each
   * call creates its own formatter, so no formatter is shared between runs.
   */
  private String getDate(long dateVal) {
    Date date = new Date(dateVal);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    return dateFormat.format(date);
  }

  /**
   * These setters must all be called before the job runs, because executeInternal and the mail
   * methods call the services directly.
   */
  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  public void setUserManagementService(UserManagementService userManagementService) {
    this.userManagementService = userManagementService;
  }

  public void setCloudMailService(CloudMailService cloudMailService) {
    this.cloudMailService = cloudMailService;
  }

  public void setAadManagementService(AADManagementService aadManagementService) {
    this.aadManagementService = aadManagementService;
  }

}
