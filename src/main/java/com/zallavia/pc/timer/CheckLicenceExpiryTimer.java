/*
 * Warns a cloud's recipients as its licence validity date approaches and after it has passed.
 * executeInternal reads each cloud's licenceExpiry report config and computes the whole-day gap
 * between the validity date and today. It takes recipients from the config's emailIds or else from
 * the cloud's admins, then calls sendmail for a configured day before expiry or sendmailForExpired
 * once the date has passed. removeTime strips the clock time so the count is by calendar date, and
 * getIntegerArray turns the days setting into integers. Any exception ends the run and is logged.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CheckLicenceExpiryTimer extends QuartzJobBean {
  /**
   * Config key holding a comma-separated list of recipient addresses.
   */
  public static final String EMAIL_IDS         = "emailIds";
  private Logger             logger            = LogManager
                                                   .getLogger(CheckLicenceExpiryTimer.class);
  private static final String EXCEPTION         = "Exception :";
  private LicenseService      licenseService;
  private CloudMailService    cloudMailService;
  private ReportService       reportService;

  private UserManagementService userManagementService;
  @Autowired
  CloudConfigRegistry registry;

  public void setRegistry(CloudConfigRegistry registry) {
      this.registry = registry;
  }

  public void setReportService(ReportService reportService) {
    this.reportService = reportService;
  }

  public void setCloudMailService(CloudMailService cloudMailService) {
    this.cloudMailService = cloudMailService;
  }

  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  protected void executeInternal(JobExecutionContext context)
      throws JobExecutionException {
    logger.debug("   start of job Checking the Licence Expiry .... ");
    // One try covers all clouds, so an exception on one cloud stops the clouds after it.
    try {
      List<Cloud> clouds = licenseService.getClouds();
      
      
      if(!CollectionUtils.isEmpty(clouds)) {
        for(Cloud cloud:clouds) { 
            if (!registry.get(cloud.getCloudId()).isJobEnabled("checkLicenceExpiry")) {
              logger.debug("CheckLicenceExpiryTimer ............... disabled");
              return;
          }  
          Map<String, Object> reportConfigProperties = reportService.getReportConfig(cloud.getCloudId(),"licenceExpiry");
          // A null or empty config means the cloud is not set up for licence mails; only a debug
          // line is logged.
          if (!CollectionUtils.isEmpty(reportConfigProperties)) {
            // The validity period is read as epoch milliseconds.
            Date date = new Date(cloud.getValidityPeriod());
          DateTime validityPeriod = new DateTime(date);
          DateTime currentDateTime = new DateTime();
          // Exact-instant comparison, used only to tell an expiry later today from one that has
          // already passed today.
          boolean isCurrentTimeGreater = ((currentDateTime.toDate().getTime() > validityPeriod.toDate().getTime()));
          // Both ends are cut to local midnight, so the difference is in whole days: an expiry
          // tomorrow at 09:00, checked today at 18:00, gives 86400000 ms and a daysDiff of 1.
          long difference = removeTime(validityPeriod.toDate()).getTime() - removeTime(currentDateTime.toDate()).getTime();
          int daysDiff = (int)(difference / (1000 * 60 * 60 * 24));
          logger.debug("Days Difference"+daysDiff);
          List<String> emailIds =new ArrayList<String>() ;
          if(reportConfigProperties.get(EMAIL_IDS) != null) {
            // A value made only of spaces counts as empty and skips this cloud entirely, with no
            // fallback to the admins.
            String strSpaceRemoval = reportConfigProperties.get(EMAIL_IDS).toString().replaceAll(" ",""); 
            if(StringUtils.isEmpty(strSpaceRemoval)) {
              continue;
            }
             // The split is taken from the original, unstripped string, so spaces after commas
             // stay in the entries: "a, b" gives "a" and " b".
             emailIds = Arrays.asList(((String)reportConfigProperties.get(EMAIL_IDS)).split(","));
          }else {
           logger.debug("Email id's is empty so send mail to all admin");
           List<User> adminList =  userManagementService.getAllAdmins(cloud.getCloudId(),cloud.getCloudName());
           // Admins with no email id are filtered out, so they receive nothing.
           emailIds = adminList.stream()
               .filter(user -> !StringUtils.isEmpty(user.getEmailId()))
               .map(user -> user.getEmailId())
               .collect(Collectors.toList());
          }
          // With days set to "7,1,0", a daysDiff of 7 or 1 sends the upcoming notice. A daysDiff
          // of 0 also sends it, unless the validity instant has already passed today, in which
          // case the expired notice goes out. A daysDiff of 3 sends nothing.
          if(reportConfigProperties.get("days") != null) {
            ArrayList<Integer> compareDay = getIntegerArray(reportConfigProperties.get("days").toString());
            if(daysDiff>=0) {
            if(compareDay.contains(daysDiff)) {
              if(daysDiff == 0 && isCurrentTimeGreater) {
                sendmailForExpired(cloud,emailIds,date);
              }else {
              sendmail(cloud,emailIds,date);
              }
            }
            }
          // Once the date has passed, the expired notice goes out on every run, whatever the days
          // list holds.
          if(daysDiff<0) {
              sendmailForExpired(cloud,emailIds,date);
            }
          }
            // Without a days setting, only the expired notice is ever sent, on every run after the
            // date.
            if(daysDiff<0 && reportConfigProperties.get("days") == null) {
              sendmailForExpired(cloud,emailIds,date);
            }
          } else {
            logger.debug("   reportConfig is empty .... ");
          }

        }
    
      }else {
         logger.debug("   cloud is empty .... ");
       }
    }
    catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }
  }

  /**
   * Builds one licence-expiry-notification mail addressed to every given address, with the
   * validity date as the start date in dd:MM:yyyy form in the IST zone; an empty list still
   * reaches sendMail, with no recipients.
   */
  private void sendmail(Cloud cloud,List<String> userMailIds,Date validityPeriod) {
    EmailProps email = new EmailProps();
    email.setCloudName(cloud.getCloudName());
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setAction("licence-expiry-notification");
    email.setClientMailName(registry.get(cloud.getCloudId()).getClientMailName());
    email.setCloudName(cloud.getCloudName());
    SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy");
    sdf.setTimeZone(TimeZone.getTimeZone("IST"));
    email.setStartDate(sdf.format(validityPeriod));
    for (String userEmail : userMailIds) {
      EmailRecipent emailRecipent = new EmailRecipent();
      emailRecipent.setEmail(userEmail);
      emailRecipents.add(emailRecipent);
    }
    logger.debug(" @@@ Before sending mail ");
    email.setRecipents(emailRecipents);
    cloudMailService.sendMail(cloud,email);
  }
  
  /**
   * Parses a comma-separated list into integers; entries that do not parse, including ones with
   * surrounding spaces, are logged and dropped, so "7, 1,x" yields just [7].
   */
  private ArrayList<Integer> getIntegerArray(String text) {
    List<String> stringArray = Arrays.asList(text.split(","));
    ArrayList<Integer> result = new ArrayList<Integer>();
    for (String stringValue : stringArray) {
    try {
      result.add(Integer.parseInt(stringValue));
      }catch(NumberFormatException e) {
       logger.trace(EXCEPTION + e);
       logger.error(EXCEPTION + e.getMessage());
      }
    }
    return result;
  }
  
  /**
   * Same mail as sendmail but with the licence-expiried-notification action; it is used once the
   * validity date has passed or on its last day after the exact instant.
   */
  private void sendmailForExpired(Cloud cloud,List<String> userMailIds,Date validityPeriod) {
    EmailProps email = new EmailProps();
    email.setCloudName(cloud.getCloudName());
    List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
    email.setAction("licence-expiried-notification");
    email.setClientMailName(registry.get(cloud.getCloudId()).getClientMailName());
    email.setCloudName(cloud.getCloudName());
    SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy");
    sdf.setTimeZone(TimeZone.getTimeZone("IST"));
    email.setStartDate(sdf.format(validityPeriod));
    for (String userEmail : userMailIds) {
      EmailRecipent emailRecipent = new EmailRecipent();
      emailRecipent.setEmail(userEmail);
      emailRecipents.add(emailRecipent);
    }
    logger.debug(" @@@ Before sending mail ");
    email.setRecipents(emailRecipents);
    cloudMailService.sendMail(cloud,email);
  }
  
  /**
   * Returns the same day at 00:00:00.000 in the JVM default time zone; only the Calendar copy is
   * edited, so the Date passed in is left unchanged.
   */
  public static Date removeTime(Date date) {    
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTime();
  }
  public void setUserManagementService(UserManagementService userManagementService) {
    this.userManagementService = userManagementService;
  }
}
