/*
 * For each licensed cloud, finds users who have no Exchange backup device yet, looks each one up
 * in Microsoft Graph by principal name or mail, reads their mail folder delta pages to confirm the
 * mailbox answers, then registers a device and records a statistic. executeInternal returns early
 * if another instance with the same trigger is running; otherwise it submits one task per cloud to
 * a bounded pool and waits for all of them. Each task runs only when the cloud has the "Exchange
 * Backup Enabled" setting and passes the SMB consent check. Per-user outcomes are written back as
 * a mailbox fail status: an HTTP code on failure, cleared on success. Before a Graph client is
 * built, the cloud's entry in the shared CloudConfigRegistry is overwritten with the stored app
 * settings.
 */
package com.zallavia.pc.timer;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.bluvault.settings.listener.InitiateSettings;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not run two executions of the same job detail at once; the trigger comparison in
 * executeInternal also skips a run when a different job instance is firing on the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UserMailDriveRegistryJob extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(UserMailDriveRegistryJob.class);
    private LicenseService licenseService;
    private UserManagementService userManagementService;
    @Autowired
    private DeviceManagementService deviceManagementService;
    @Autowired
    CloudConfigRegistry registry;
    @Autowired
    private InitiateSettings initiateSettings;
    private PciAuthorizationTokensService pciAuthorizationTokensService;

    public UserMailDriveRegistryJob() {
    }
    
    public void setInitiateSettings(InitiateSettings initiateSettings) {
        this.initiateSettings = initiateSettings;
    }

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    public void setPciAuthorizationTokensService(PciAuthorizationTokensService pciAuthorizationTokensService) {
        this.pciAuthorizationTokensService = pciAuthorizationTokensService;
    }

    public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
        this.deviceManagementService = deviceManagementService;
    }

    public void setUserManagementService(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Pool size is at least 4: two processors give 4, sixteen give 16.
     */
    private static final int THREAD_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());
    /**
     * Threads grow past the core size only when the 1000-slot queue is full, up to twice the core
     * size. With a size of 4, that allows 8 threads and 1000 queued tasks. Any further submit runs
     * on the calling Quartz thread because of CallerRunsPolicy, so submit does not reject work.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(
            THREAD_POOL_SIZE,
            THREAD_POOL_SIZE * 2,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        try {
            // A job with the same trigger but a different instance means a parallel run, so this
            // one returns. If the scheduler cannot be queried, the error is logged and the run
            // continues.
            List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
                        logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
                        return;
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.debug("" + e);
            logger.error("" + e.getCause());
        }

        List<Cloud> clouds = licenseService.getClouds();

        // The futures are collected so executeInternal returns only after every cloud's task has
        // ended.
        List<Future<?>> futures = new CopyOnWriteArrayList<>();
        for (final Cloud cloud : clouds) {
            futures.add(executorService.submit(() -> {
                String cloudId = "" + cloud.getCloudId();
                try {
                    // Both checks are always evaluated, so isRegistryAllowed can register a
                    // consented cloud in the registry even when Exchange backup is off.
                    boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
                    boolean isRegistryAllowed = isRegistryAllowed(cloud);

                    if (isExchangeBackupEnabled && isRegistryAllowed) {
                        logger.debug("{} UserMailDriveRegistryJob started...", cloudId);
                        registerDevices(cloud);
                        logger.debug("{}  UserMailDriveRegistryJob ended.", cloudId);
                    } else {
                        logger.debug("{}  Skipped — ExchangeBackupEnabled={}, RegistryAllowed={}", cloudId, isExchangeBackupEnabled, isRegistryAllowed);
                    }
                } catch (Exception ex) {
                    logger.error("{}  Exception in UserMailDriveRegistryJob: {}", cloudId, ex.getMessage(), ex);
                }
            }));
        }

        for (Future<?> f : futures) {
            try {
                // Blocks until this cloud's task finishes; a failure is logged and the wait moves
                // on to the next future.
                f.get();
            } catch (Exception e) {
                logger.error("❌ Error while waiting for task completion: {}", e.getMessage());
            }
        }
        // every task has ended: the pool's threads are released
        executorService.shutdown();
    }

    /**
     * Returns false only when the SMB license flag is present, a consent record exists, and the
     * app is not consented. A cloud without the flag, or without a consent record, is allowed.
     */
    private boolean isRegistryAllowed(Cloud cloud) {
        boolean isRegistryAllowed = true;
        // smb check
        boolean isSMBLicenseEnabled = isSMBLicenseEnabled(cloud.getCloudCustomisableDetails());
        
        if(isSMBLicenseEnabled) {
            TenantConsentStatus result = userManagementService.findTenantConsentStatus(cloud.getCloudId());
            if(result != null) {
                // consented tenant that is not yet in the registry gets registered
                if(result.isMsAppConsented()) {
                    // Side effect: a consented SMB cloud missing from the registry is registered
                    // here, before any device work reads registry.get(cloudId).
                    if(registry.get(cloud.getCloudId()) == null) {
                        initiateSettings.registerNewCloud(cloud);
                    }
                }
                if(!result.isMsAppConsented()) {
                    isRegistryAllowed = false;
                }
            }
        }
        return isRegistryAllowed;
    }
    
    /**
     * Only the presence of a setting named "Exchange Backup Enabled" (any case) counts; its value
     * is not read.
     */
    private boolean isExchangeBackupEnabled(Cloud cloud) {
        boolean exchangeBackupEnabled = false;
        List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();

        // Removes nulls from the cloud's own list in place, so later readers of the same list,
        // such as isSMBLicenseEnabled, see it without them.
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
                        && "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                    exchangeBackupEnabled = true;
                    break;
                }
            }
        }
        return exchangeBackupEnabled;
    }

    private void registerDevices(Cloud cloud) {
        // Users are handled one at a time on this cloud's task thread.
        List<User> usersWithoutDeviceList = userManagementService.getUsersWithoutOutlookDevices(cloud.getCloudId());
        if (!CollectionUtils.isEmpty(usersWithoutDeviceList)) {
            for (User user : usersWithoutDeviceList) {
                // Each user has its own try, so one failure is logged and the loop continues with
                // the next user.
                try {
                    if (user != null) {
                        String emailId = user.getEmailId();
                        String deviceName = emailId + " (Microsoft Exchange)";
                        Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(),
                                cloud.getCloudName(), deviceName);
                        if (device == null) {
                            logger.debug("... start processing user.... " + user.getUserName());
                            registerExchangeDevice(user, cloud);
                            logger.debug(user.getUserName() + " %%%%%%% user process completed completed..." + user.getEmailId());
                        } else {
                            logger.debug("..device already registered for diff user check for same usermail or odbloginid...."+emailId);
                        }
                    }
                } catch (Exception e) {
                    logger.error("exception inside UserMailDriveRegistryJob .... " + e.getMessage());
                    logger.trace("exception inside UserMailDriveRegistryJob ...." + e);
                }
            }
        }
        logger.debug( "no users to check for device so wait and then retry>>>>");
    }

    public void registerExchangeDevice(User user, Cloud cloud) {

        try {
            String userName = user.getUserName();
            String emailId = user.getEmailId();

            logger.debug(registry + "...Processing1 " + userName);

            // Used with top(1), so at most one Graph user comes back for the filter.
            int limit = 1;

            GraphServiceClient<Request> graphClient = null;
            int cloudId = cloud.getCloudId();
            // A cloud with no client id returns without any fail status. registry.get(cloudId)
            // must already hold an entry at this point.
            if (StringUtils.isEmpty(registry.get(cloudId).getMSClientId())) {
                return;
            }
            // Accepts any 36 characters made of hex digits and hyphens, for example a GUID in
            // 8-4-4-4-12 form; hyphen positions are not checked. On failure, stored settings are
            // copied into the registry and a client is built; with no stored settings, graphClient
            // stays null and the method returns.
            if (StringUtils.isEmpty(registry.get(cloudId).getMSTenantId()) || !registry.get(cloudId).getMSTenantId().matches("^[0-9a-fA-F-]{36}$")) {
                logger.debug("....invalid tenantId....." + registry.get(cloudId).getMSTenantId());
                MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
                if (msAppSetting != null) {
                    logger.debug(msAppSetting.getTenantId() + "....msAppSetting1...>" + msAppSetting.getClientId());
                    registry.get(cloudId).setMSClientId(msAppSetting.getClientId());
                    registry.get(cloudId).setMSClientSecret(msAppSetting.getClientSecretKey());
                    registry.get(cloudId).setMSTenantId(msAppSetting.getTenantId());
                    registry.get(cloudId).setMSSharePointUrl(msAppSetting.getClientTokenURL());
                    GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
                    graphClient = provider.createGraphClient();
                }
                if (graphClient == null) {
                    return;
                }
            }
            // With a valid tenant id, the settings are still reloaded on every call and copied
            // into the shared registry before the client is built; without stored settings the
            // client is built from the registry entry as it is.
            if (graphClient == null) {
                MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
                logger.debug("msAppSetting...>" + msAppSetting);
                if (msAppSetting != null) {
                    logger.debug("msAppSetting1...>" + msAppSetting.getClientId());
                    registry.get(cloudId).setMSClientId(msAppSetting.getClientId());
                    registry.get(cloudId).setMSClientSecret(msAppSetting.getClientSecretKey());
                    registry.get(cloudId).setMSTenantId(msAppSetting.getTenantId());
                    registry.get(cloudId).setMSSharePointUrl(msAppSetting.getClientTokenURL());
                }
                // Built after the registry writes above, so it is given the updated entry.
                GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
                graphClient = provider.createGraphClient();
            }
            final List<Option> requestOptions = new ArrayList<Option>();
            String safeEmail = emailId.replace("'", "''");
            String query = "userPrincipalName eq '" + safeEmail + "' "
                    + "or mail eq '" + safeEmail + "'";
            requestOptions.add(new QueryOption("$filter", query));

            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(limit).get();

            String userId = "";
            // userId keeps the id of the last user on the first page; with top(1) that is the only
            // match. An empty page leaves it empty.
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... val22s..." + userObj.givenName);
                userId = userObj.id;
            }
            if (StringUtils.isEmpty(userId)) {
                logger.error(emailId + "...user with mail not found ...." + userName);
                // mark the mailbox lookup as failed
                userManagementService.updateMailBoxFailStatus(cloud.getCloudId(), userName, true, 404);
                return;//to next user
            }
            try {
                logger.debug(".... befoer registering ...");
                logger.debug(".... befoer registering1ss ...");
                // Any Graph error while reading mail folders is handled by the
                // GraphServiceException branch below, which ends processing for this user.
                MailFolderDeltaCollectionPage deltaPage = graphClient.users(userId).mailFolders().delta()
                        .buildRequest()
                        .get();

                String deltaLink = "";
                String deltaToken = "";
                boolean isNextPageExists = false;
                List<MailFolder> listFolderItems = null;
                List<MailFolder> mailcurrentPage = new ArrayList<MailFolder>();
                listFolderItems = new ArrayList<MailFolder>();
                int i = 0;
                // walk the mail folder delta pages to verify the mailbox is reachable
                do {
                    mailcurrentPage = deltaPage.getCurrentPage();
                    listFolderItems.addAll(mailcurrentPage);
                    deltaLink = deltaPage.deltaLink();

                    // Intermediate pages carry no delta link, so the next page's request URL is
                    // used relative to the Graph service root.
                    if (deltaLink == null) {
                        deltaLink = deltaPage.getNextPage()
                                .getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");

                    }

                    deltaToken = getDeltaToken(deltaLink);

                    if (deltaPage.getNextPage() == null) {
                        break;
                    } else {
                        deltaPage = deltaPage.getNextPage().buildRequest().get();
                    }
                    i++;
                    // This decision is based on the page added in this pass, not on the page just
                    // fetched.
                    if (mailcurrentPage.size() > 0) {
                        isNextPageExists = true;
                    } else {
                        isNextPageExists = false;
                    }
                } while (isNextPageExists);

                logger.debug(".... befoer registering12 ...");
                logger.debug(".... befoer registering12 ...");
            } catch (GraphServiceException e) {
                logger.debug(".....exception ... " + e.getResponseCode());                               
                // Only 404 and 403 record a fail status with that code; any other Graph code
                // returns with the status left unchanged.
                if (e.getResponseCode() == 404 || e.getResponseCode() == 403) {
                    logger.debug("....ssss " + userId);
                    // mark the mailbox lookup as failed
                    userManagementService.updateMailBoxFailStatus(cloud.getCloudId(), userName, true,e.getResponseCode());                    
                }
                return;
            }
            

            DeviceElement deviceElement = new DeviceElement();
            // The UUID is the MD5 of email plus Graph user id, so the same mailbox yields the same
            // UUID on every run.
            String md5 = MD5Generator.generateMD5OfString(user.getEmailId() + userId);
            logger.debug(md5 + "...usermailcombine...." + user.getEmailId() + userId);
            deviceElement.setDeviceUUID(md5);
            deviceElement.setDeviceName("Microsoft Exchange");
            deviceElement.setUserName(userName);

            boolean isRegistered = deviceManagementService.registerOutlookBkpDevice(cloud, deviceElement);
            // On success, the fail status is reset to false with code 0, and a LOGIN-type
            // statistic named "<userName> (Microsoft Exchange)" is saved with the current time.
            if(isRegistered) {
                // clear the failed status when registration succeeds
                userManagementService.updateMailBoxFailStatus(cloud.getCloudId(), userName, false, 0);
                String deviceName = deviceElement.getUserName() + " (" + deviceElement.getDeviceName() + ")";
                deviceManagementService.saveStatisticToDatabase(cloud.getCloudId(),
                        cloud.getCloudName(), "Office 365 user " + userName + " registered for Microsoft Exchange",
                        userName, "", deviceName, System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.trace("" + e);
            logger.error("Exception inside UserMailDriveRegistryJob Processor " + "PooledConnectionFactory !" + e.getMessage());
        }
    }

    private static String getDeltaToken(String url) {
        // Keeps the text after the last '=' and strips quotes and closing parentheses.
        // "...delta?$deltatoken=abc" gives "abc", and "...delta(token='xyz')" gives "xyz"; a URL
        // with no '=' is returned with only those characters removed.
        url = url.substring(url.lastIndexOf('=') + 1);
        url = url.replace("'", "");
        url = url.replace(")", "");
        return url;
    }
    
    private boolean isSMBLicenseEnabled(List<CloudCustomisableDetails> licenseDetails) {
        // Returns true at the first entry named "SMB License Enabled" (any case); an empty list
        // gives false.
        for(CloudCustomisableDetails license: licenseDetails) {
            if(license != null && "SMB License Enabled".equalsIgnoreCase(license.getName())) {
                return true;
            }
        }
        return false;
    }
}
