/*
 * Quartz job that walks every cloud returned by the license service and, for each user the
 * user-management service lists for that cloud who has stored MSG tokens, asks the tokens service
 * to refresh the token used for ODB backup. When that refresh reports failure, a push notification
 * is saved for the user and an email is sent whose link leads to the o365login portal page. The
 * services arrive through setters before a run, and the job keeps no state between runs. Any
 * exception from a service call other than saving the notification ends the current run, so later
 * users and clouds wait for the next trigger.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.PushNotificationService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not start a second run of this job while one is still running, and it stores the
 * job's data map after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class O365TokenExpiryTimer extends QuartzJobBean implements
        StatefulJob {
    
    private static Logger      logger = LogManager
                                              .getLogger(O365TokenExpiryTimer.class);
    
    private PciAuthorizationTokensService pciAuthorizationTokensService;

    private LicenseService     licenseService;
    
    private UserManagementService userManagementService;

    /**
     * Filled by Spring field injection, and the setter below can also set it.
     */
    @Autowired
    CloudConfigRegistry registry;

    private CloudMailService cloudMailService;

    private PushNotificationService pushNotificationService;

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    public void setPushNotificationService(
            PushNotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    public void setPciAuthorizationTokensService(
            PciAuthorizationTokensService pciAuthorizationTokensService) {
        this.pciAuthorizationTokensService = pciAuthorizationTokensService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }
    
    public void setUserManagementService(
            UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    public void setCloudMailService(CloudMailService cloudMailService) {
        this.cloudMailService = cloudMailService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {
        
        // fetch all clouds
        List<Cloud> clouds = licenseService.getClouds();
        
        // iterate each cloud
        for (Cloud cloud : clouds) {
            int cloudId = cloud.getCloudId();
            logger.debug(".. for cloud... "+ cloud.getCloudName());
            
            // fetch all users
            List<User> users = userManagementService.getAllUsersDetails(cloudId, cloud.getCloudName(), false);
            
            // iterate each user to check the validity of token
            for (User user : users) {
                // Users with no MSG tokens record are skipped and get neither a notification nor
                // an email.
                MSGTokens msgTokens = pciAuthorizationTokensService
                    .getMSGTokensForUserId(cloudId,
                            user.getUserId());
                if (msgTokens == null) {
                    continue;
                }
                logger.debug("@@@O365TOKEN EXPIRY for USER ..."+ user.getUserName());
                // The refresh call receives only the cloud id, and its boolean result alone
                // decides whether this user is notified.
                boolean tokenUpdated = pciAuthorizationTokensService
                        .updateTokenForODBBackup(cloudId);
                logger.debug(tokenUpdated+"...@@@TOKEN EXPIRY for USER ..."+ user.getUserName());
                if (!tokenUpdated) {
                    // send mail or notification as the token is invalid
                    sendMailAndNotification(cloud,cloudId,user);
                }
            }
            
        }
        
    
        
        
    }
    
    /**
     * The notification is saved before the email is built. A failure while saving it, including a
     * null user name hitting toLowerCase, is caught and logged, so the email still goes out, while
     * an exception from sendEmail propagates to executeInternal.
     */
    private void sendMailAndNotification(Cloud cloud, int cloudId, User user) {
        logger.debug("@@@ o365 TOKEN EXPIRY trigger email latest ..." + user.getUserName());
        logger.debug("Before going to save notification$$$$"+pushNotificationService);
        try {
            // The user name is lowercased before it is stored, and the literal 16 is passed as the
            // third argument.
            pushNotificationService.saveNotificationToDatabase(cloud.getCloudId(), cloud.getCloudName(),
                    16, user.getUserName().toLowerCase());
        } catch (Exception e) {
            logger.trace("Exception  " + e.getMessage());
            logger.error("Exception  " + e);
        }
        // send mail
        sendEmail(user, cloud);
    }
    
    private void sendEmail(User user, Cloud cloud) {
        String cloudName = cloud.getCloudName();
        // Builds a single-recipient message whose action key is o365token-expired and whose actor
        // is the user being warned.
        EmailProps email = new EmailProps();
        email.setCloudName(cloud.getCloudName());
        List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
        email.setAction("o365token-expired");
        EmailRecipent emailRecipent = new EmailRecipent();
        emailRecipent.setUserName(user.getUserName());
        emailRecipent.setEmail(user.getEmailId());
        email.setActionBy(user.getUserName());
        String login = "o365login";
        logger.debug(".........auth.........." + login);
        // For cloud c1 and user u1 the link is the configured portal base followed by
        // /portal/o365login?cloudName=c1&uEmail=<u1's email>&isODBLogin=true&uName=u1, with each
        // value appended as it is.
        String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl()
                + "/portal/" + login + "?cloudName=" + cloudName + "&uEmail="
                + user.getEmailId() +  "&isODBLogin=true&uName=" + user.getUserName();
        email.setDownloadLink(url);
        email.setStartDate(getDate(System.currentTimeMillis()));
        emailRecipents.add(emailRecipent);
        // The list holds exactly the one recipient added just above, so this branch always runs.
        if (!emailRecipents.isEmpty()) {
            logger.debug(" @@@ Before sending mail ");
            email.setRecipents(emailRecipents);
            cloudMailService.sendMail(cloud, email);
        }
    }
    
    /**
     * A new SimpleDateFormat is made on each call because instances of that class are not
     * thread-safe. The pattern gives day, abbreviated month name, four-digit year and 24-hour
     * time, in the default time zone and locale.
     */
    private String getDate(long dateVal) {
        Date date = new Date(dateVal);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

}
