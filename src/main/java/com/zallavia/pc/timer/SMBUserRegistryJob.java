/*
 * Runs as a Quartz job that handles each cloud flagged for the SMB license in two steps. First it
 * marks the tenant's assets as configured once consent is complete and a device is registered.
 * Then it turns users found through graph discovery into portal users, taking OneDrive and Outlook
 * in turn. Each discovered user is created or updated with the configured default policies while
 * the cloud's per-product user allowance has room, and is then removed from discovery. Users
 * refused for lack of room stay in discovery and are tried again on later runs.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SMBUserRegistryJob extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(SMBUserRegistryJob.class);
    private LicenseService licenseService;
    @Autowired
    CloudConfigRegistry registry;
    private UserManagementService userManagementService;

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    public void setUserManagementService(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Besides the class-level guard against concurrent runs, this scans the scheduler's executing
     * jobs and skips the run if another job instance is firing under an equal trigger. A
     * SchedulerException from that scan is only logged, and the run goes on.
     */
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        logger.debug("@@@@SMBUserRegistryJob started ..... ");

        try {
            List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    // This run's own context is in the list too, so only an equal trigger with a
                    // different job instance counts as another run.
                    if (job.getTrigger().equals(context.getTrigger())) {
                        if (!job.getJobInstance().equals(this)) {
                            logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
                            return;
                        }
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.debug("" + e);
            logger.error("" + e.getCause());
        }

        List<Cloud> clouds = licenseService.getClouds();
        // Each flagged cloud is handled inside its own try, so a failure in one cloud's consent
        // update or registration is logged and the next cloud still runs.
        for (Cloud cloud : clouds) {
            boolean isSMBLicenseEnabled = isSMBLicenseEnabled(cloud.getCloudCustomisableDetails());
            if (isSMBLicenseEnabled) {
                try {
                    int cloudId = cloud.getCloudId();
                    TenantConsentStatus result = userManagementService.findTenantConsentStatus(cloudId);
                    // The assets-configured update needs four things: the tenant id updated, both
                    // app consents given, assets not yet configured and a registered device.
                    // Registration below runs whether or not this update happens.
                    if (result != null && result.isTenantIdUpdated() && result.isEwsAppConsented()
                            && result.isMsAppConsented() && !result.isAssetsConfigured()) {
                        boolean deviceRegistered = userManagementService.isDeviceRegistered(cloudId);
                        if (deviceRegistered) {
                            userManagementService.updateTenantConsentStatusForAssetsConfigured(cloud,
                                    result);
                        }
                    }
                    logger.debug("@@@@SMBUserRegistryJob started ..... " + cloud.getCloudName());
                    registerUsers(cloud);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(" exception in SMBUserRegistryJob ......." + e.getMessage());
                    logger.trace("exception in SMBUserRegistryJob ......." + e);
                }
                logger.debug("@@@@SMBUserRegistryJob ended ..... " + cloud.getCloudName());
            }
        }
    }

    /**
     * Matches the detail name case-insensitively and skips null entries; an empty list yields
     * false.
     */
    private boolean isSMBLicenseEnabled(List<CloudCustomisableDetails> licenseDetails) {
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license != null && "SMB License Enabled".equalsIgnoreCase(license.getName())) {
                return true;
            }
        }
        return false;
    }

    private void registerUsers(Cloud cloud) {
        int cloudId = cloud.getCloudId();
        MSGraphUserProperties msGraphUserProperties = userManagementService
                .getMSGraphUserProperties(cloud.getCloudId());
        // Without graph user properties, nothing is registered for the cloud.
        if (msGraphUserProperties == null) {
            return;
        }
        if (msGraphUserProperties != null) {
            logger.debug(cloud.getCloudName() + ".....graph users migration enabled..."
                    + msGraphUserProperties.isOdbAutoMigrationEnabled() + "...."
                    + msGraphUserProperties.isExAutoMigrationEnabled());
        }
        List<String> productTypes = Arrays.asList("ONEDRIVE", "OUTLOOK");
        // Each product is processed only when its auto-migration switch is on; with both switches
        // off, the method does nothing beyond logging.
        for (String type : productTypes) {
            String productType = type;
            boolean odbProduct = "ONEDRIVE".equals(productType);
            if (odbProduct && !msGraphUserProperties.isOdbAutoMigrationEnabled()) {
                continue;
            }
            boolean outlookProduct = "OUTLOOK".equals(productType);
            if (outlookProduct && !msGraphUserProperties.isExAutoMigrationEnabled()) {
                continue;
            }
            List<User> usersList = userManagementService.getExistingGraphUsers(cloud.getCloudId(), productType);
            for (User user : usersList) {
                if (user == null) {
                    continue;
                }
                try {
                    String userName = user.getUserName();
                    logger.debug(productType + "...policy and user..." + userName + "...."
                            + msGraphUserProperties.getDefaultExchangePolicyName());
                    boolean odbBkpEnabled = false;
                    // Counts are fetched again for every user rather than once per product. A
                    // product is allowed only while its present count is below the allowance: with
                    // 10 allowed, 9 present enables backup and 10 present does not.
                    long countOfPresentODBBackupUsers = userManagementService.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
                    if (odbProduct && countOfPresentODBBackupUsers < cloud.getNoOfOneDriveUsersAllowed()) {
                        odbBkpEnabled = true;
                    }
                    boolean exchangeBkpEnabled = false;
                    long countOfPresentExchangeUsers = userManagementService.countOfPresentExchangeUsers(cloud.getCloudId(), true);
                    if (outlookProduct && countOfPresentExchangeUsers < cloud.getNoOfExchangeUsersAllowed()) {
                        exchangeBkpEnabled = true;
                    }

                    // Only one flag can be true per pass, since each is tied to its product. A
                    // refused user skips the rest of the loop, including removal from discovery,
                    // so it is picked up again on a later run.
                    if (!exchangeBkpEnabled && !odbBkpEnabled) {
                        continue;
                    }

                    UserElement userObj = userManagementService.getUserByUserNameOrEmail(cloud, userName);

                    if (userObj == null) {
                        // A new user copies the discovered user's properties and starts with
                        // backup and sync off. It gets both default policy names, is marked
                        // non-local and is recorded as an AUTO registration.
                        User newUser = new User();
                        BeanUtils.copyProperties(user, newUser);
                        newUser.setBackupEnabled(false);
                        newUser.setSyncEnabled(false);
                        newUser.setOnedriveBkpEnabled(odbBkpEnabled);
                        newUser.setExchangeBkpEnabled(exchangeBkpEnabled);
                        newUser.setExchangePolicyName(msGraphUserProperties.getDefaultExchangePolicyName());
                        newUser.setOneDrivePolicyName(msGraphUserProperties.getDefaultOdbPolicyName());
						newUser.setLocalUser(false);
                        userManagementService.createSMBUser(cloud.getCloudId(), cloud.getCloudName(), newUser);
                        userManagementService.saveStatisticToDatabaseForUser(cloud.getCloudId(), cloud.getCloudName(), " registered a User ", "AUTO",
                                newUser.getUserName(), "Portal", System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
                        userObj = userManagementService.getUserByUserNameOrEmail(cloud, userName);
                    } else {
                        // An existing user is updated through the discovered User object. Its
                        // policy names are reset to the defaults, and its backup flags start from
                        // the stored user's values, so a product already enabled stays enabled.
                        user.setExchangePolicyName(msGraphUserProperties.getDefaultExchangePolicyName());
                        user.setOneDrivePolicyName(msGraphUserProperties.getDefaultOdbPolicyName());
                        user.setOnedriveBkpEnabled(userObj.isOnedriveBkpEnabled());
                        user.setExchangeBkpEnabled(userObj.isExchangeBkpEnabled());
                        // A product is switched on, and a policy-change statistic logged, only
                        // when it was off for the stored user and the allowance has room.
                        if (outlookProduct && exchangeBkpEnabled && !userObj.isExchangeBkpEnabled()) {
                            user.setExchangeBkpEnabled(exchangeBkpEnabled);
                            user.setExchangePolicyName(msGraphUserProperties.getDefaultExchangePolicyName());
                            user.setOneDrivePolicyName(msGraphUserProperties.getDefaultOdbPolicyName());
                            userManagementService.saveStatisticToDatabase(cloudId, "", " enabled Exchange License and  assigned "
                                    + msGraphUserProperties.getDefaultExchangePolicyName() + " Policy to ", "AUTO", userName,
                                    PCActionTypes.CHANGE_BACKUP_POLICY.getActionTypeValue());
                        }
                        if (odbProduct && odbBkpEnabled && !userObj.isOnedriveBkpEnabled()) {
                            user.setOnedriveBkpEnabled(odbBkpEnabled);
                            user.setExchangePolicyName(msGraphUserProperties.getDefaultExchangePolicyName());
                            user.setOneDrivePolicyName(msGraphUserProperties.getDefaultOdbPolicyName());
                            userManagementService.saveStatisticToDatabase(cloudId, "", " enabled OneDrive License and assigned "
                                    + msGraphUserProperties.getDefaultOdbPolicyName() + " Policy to ", "AUTO", userName,
                                    PCActionTypes.CHANGE_BACKUP_POLICY.getActionTypeValue());
                        }
                        // Written even when neither flag changed, which still reapplies the
                        // default policy names.
                        userManagementService.updateSMBUserLicense(cloud.getCloudId(), user);
                    }
                    logger.debug("...removeMSGraphFromDiscovery....." + productType + "..." + userName);
                    // Discovery uses different product names: ONEDRIVE becomes ODB and OUTLOOK
                    // becomes Exchange. productType is reassigned here, so later users in the same
                    // pass already carry the mapped value, which these checks leave as it is.
                    if (productType.equalsIgnoreCase("ONEDRIVE")) {
                        productType = "ODB";
                    }
                    if (productType.equalsIgnoreCase("OUTLOOK")) {
                        productType = "Exchange";
                    }
                    userManagementService.removeMSGraphFromDiscovery(cloud.getCloudId(), userName, productType);
                } catch (Exception e) {
                    // Per-user catch: one failing user does not stop the remaining users or
                    // products.
                    logger.error("exception inside SMBUserRegistryJob .... " + e.getMessage());
                }
            }
        }
    }

    public int validateSPUserRestrictions(int cloudId, Cloud cloud) {
        // 1536: allowed number of OneDrive users reached, 1500: ok
        if (cloud.getNoOfOneDriveUsersAllowed() <= userManagementService.countOfPresentSite(cloudId, true)) {
            return 1536;
        } else {
            return 1500;
        }
    }
}
