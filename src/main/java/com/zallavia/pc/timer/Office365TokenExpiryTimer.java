/*
 * Quartz job that visits each cloud whose registry entry reports the tokenExpiryTrigger job as
 * enabled, looks up the stored authorization tokens of each listed user, and asks the tokens
 * service for an Office 365 access token. A null or empty access token counts as an expired
 * authorization. In that case a push notification is saved, the user's details are fetched again,
 * and an email is sent with a re-login link. That link points to odbrelogin, or to googleOAuth
 * when the cloud's customisable details name either of two Google Drive entries. The services are
 * set before a run, nothing is kept between runs, and only a failure while saving the notification
 * is caught.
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
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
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

/**
 * Quartz will not start a second run of this job while one is still running, and it stores the
 * job's data map after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class Office365TokenExpiryTimer extends QuartzJobBean implements
        StatefulJob {
    
    private static Logger      logger = LogManager
                                              .getLogger(Office365TokenExpiryTimer.class);
    
    private PciAuthorizationTokensService pciAuthorizationTokensService;

    private LicenseService     licenseService;
    
    /**
     * Filled by Spring field injection and settable through setRegistry. registry.get must return
     * a configuration for every cloud that the license service lists.
     */
    @Autowired
    CloudConfigRegistry registry;

    private UserManagementService userManagementService;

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
                        
            // skip this cloud when the job is disabled for it; the clouds after it are still checked
            if(!registry.get(cloudId).isJobEnabled("tokenExpiryTrigger")) {
                logger.debug("Office365TokenExpiryTimer ................ disabled");
                continue;
            }
            
            // fetch all users
            List<User> users = userManagementService.getAllUsersDetails(cloudId, cloud.getCloudName(), false);
            
            // iterate each user to check the validity of token
            for (User user : users) {
                // The lookup is keyed by cloud id, cloud name and user id. A null result means the
                // user has no stored tokens, so the user is skipped without any mail.
                PciAuthorizationTokens pciAuthorizationTokens = pciAuthorizationTokensService
                    .getPciAuthorizationTokensForUserId(cloudId, cloud.getCloudName(),
                            user.getUserId());

                if (pciAuthorizationTokens == null) {
                    continue;
                }

                logger.debug(pciAuthorizationTokensService+"@@@TOKEN EXPIRY for USER ..."+ user.getUserName());
                // Obtaining an access token from the stored tokens is the validity test itself. No
                // expiry time is compared here.
                String accessToken = pciAuthorizationTokensService
                        .getAccessTokenForOffice365(cloudId,
                                cloud.getCloudName(), pciAuthorizationTokens);
                // StringUtils.isEmpty is true for null and for "", so both trigger the warning. A
                // token made only of spaces counts as valid.
                if (StringUtils.isEmpty(accessToken)) {
                    // send mail or notification as the token is invalid
                    sendMailAndNotification(cloud,cloudId,user);
                }
            }
            
        }
        
    
        
        
    }
    
    /**
     * The notification is saved first. Its failure, including a null user name hitting
     * toLowerCase, is caught and logged so that the email step still runs. Exceptions from
     * getUserInfo or sendEmail propagate and end the run.
     */
    private void sendMailAndNotification(Cloud cloud, int cloudId, User user) {
        logger.debug("@@@TOKEN EXPIRY trigger email latest ..." + user.getUserName());
        logger.debug("Before going to save notification$$$$"+pushNotificationService);
        try {
            // The user name is lowercased before it is stored, and the literal 0 is passed as the
            // third argument.
            pushNotificationService.saveNotificationToDatabase(cloud.getCloudId(), cloud.getCloudName(),
                    0, user.getUserName().toLowerCase());
        } catch (Exception e) {
            logger.trace("Exception  " + e.getMessage());
            logger.error("Exception  " + e);
        }
        // The recipient name and address come from this fresh UserElement rather than from the
        // listed User. If getUserInfo returns null, sendEmail throws on its first use.
        UserElement userElement = userManagementService.getUserInfo(cloudId,
                cloud.getCloudName(), user.getUserName());
        // send mail
        sendEmail(userElement, cloud);
    }
    
    private void sendEmail(UserElement userElement, Cloud cloud) {
        String cloudName = cloud.getCloudName();
        EmailProps email = new EmailProps();
        email.setCloudName(cloud.getCloudName());
        List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
        email.setAction("token-expired");
        EmailRecipent emailRecipent = new EmailRecipent();
        emailRecipent.setUserName(userElement.getUserName());
        emailRecipent.setEmail(userElement.getEmailId());
        email.setActionBy(userElement.getUserName());
        // This is the default re-login page. It changes only when one of the Google Drive checks
        // below matches.
        String login = "odbrelogin";
        // Both checks read the same customisable-details list, which must not be null because each
        // loop iterates it directly.
        if (isGDEnabled(cloud.getCloudCustomisableDetails())
                || isGDServiceAcctEnabled(cloud.getCloudCustomisableDetails())) {
            login = "googleOAuth";
        }
        logger.debug(".........auth.........." + login);
        // For cloud c1, user u1 and the default page, the link is the configured portal base
        // followed by /portal/odbrelogin?cloudName=c1&uEmail=<u1's
        // email>&isODBLogin=true&uName=u1. The isODBLogin flag stays true even when the page is
        // googleOAuth.
        String url = ParaMailHelperConstant.getPropertyFileValueParacloudUrl()
                + "/portal/" + login + "?cloudName=" + cloudName + "&uEmail="
                + userElement.getEmailId() +  "&isODBLogin=true&uName=" + userElement.getUserName();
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
     * Returns true as soon as any non-null entry is named "Google Drive Enabled", compared without
     * regard to case. Only the name is checked, not any value the entry carries, and an empty list
     * gives false.
     */
    private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
        boolean isGDEnabled = false;
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license != null
                    && "Google Drive Enabled"
                            .equalsIgnoreCase(license.getName())) {
                isGDEnabled = true;
                break;
            }
        }
        return isGDEnabled;
    }

    /**
     * Works the same way as isGDEnabled but matches the name "GD Service Account Enabled". Null
     * entries are skipped and an empty list gives false.
     */
    private boolean isGDServiceAcctEnabled(
            List<CloudCustomisableDetails> licenseDetails) {
        boolean isGDServiceAcctEnabled = false;
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license != null
                    && "GD Service Account Enabled"
                            .equalsIgnoreCase(license.getName())) {
                isGDServiceAcctEnabled = true;
                break;
            }
        }
        return isGDServiceAcctEnabled;
    }

    /**
     * A new SimpleDateFormat is made on each call because instances of that class are not
     * thread-safe. The output uses the default time zone and locale.
     */
    private String getDate(long dateVal) {
        Date date = new Date(dateVal);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

}
