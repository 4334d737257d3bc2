/*
 * Quartz job that, for each licensed cloud whose OneDrive backup type is not "MUX", reloads the
 * shared list of users due for data migration and hands one background task to a one-thread
 * executor. That task takes one user from the list and moves files from that user's source "PB"
 * document library into a folder in the destination user's "PB" library, keeping the folder tree
 * beneath it. The folder's name comes from a digest of the user's email id. Users and drives are
 * looked up through Microsoft Graph, and a missing PB library is created first. Each file is
 * copied, looked up at the destination and only then deleted from the source, while empty source
 * folders are deleted outright. A user is marked migrated, together with the folder name, on a
 * later pass that finds nothing left in the source root.
 */
package com.zallavia.pc.timer;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCopyParameterSet;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.ItemReference;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionPage;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
 * DisallowConcurrentExecution stops Quartz from running two executions of this job's JobDetail at
 * once, and PersistJobDataAfterExecution stores the JobDataMap back after each run. Neither covers
 * the migration task, which keeps running on its own thread after executeInternal returns.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UserOneDriveDataMigrationJob extends QuartzJobBean implements Job {
    /** The logger. */
    private static Logger logger = LogManager.getLogger(UserOneDriveDataMigrationJob.class);

    /**
     * The users to migrate, one list per cloud id. This map is static, so its contents are shared
     * by every instance of the job.
     */
    private static Map<Integer, List<User>> usersByCloud = new ConcurrentHashMap<>();

    /**
     * User names already handed out by getUserForMigration on this instance, which reads and
     * writes it only while holding the instance lock.
     */
    private Set<String> userUnderProcess = new HashSet<>();

    private Set<String> usersUnderProcess = new HashSet<>();

    int noOfUsers = 0;

    AtomicInteger noOfUsersRegistered = new AtomicInteger(0);

    /**
     * Supplies the clouds iterated in executeInternal. Like the two services below, it is set
     * through a setter, which lets QuartzJobBean fill it by property name from the scheduler
     * context or the job data map.
     */
    private LicenseService licenseService;

    /**
     * Per-cloud settings: the OneDrive backup type, the SharePoint and personal-site URLs, and
     * whatever GraphClientProvider reads to build a Graph client. Both field injection and
     * setRegistry can set it.
     */
    @Autowired
    CloudConfigRegistry registry;

    /**
     * Source of the users due for migration, and the store for each user's finished status and
     * migrated folder name.
     */
    private UserManagementService userManagementService;

    private PciAuthorizationTokensService pciAuthorizationTokensService;

    /**
     * @param registry the registry to set
     */
    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    public void setUserManagementService(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setPciAuthorizationTokensService(PciAuthorizationTokensService pciAuthorizationTokensService) {
        this.pciAuthorizationTokensService = pciAuthorizationTokensService;
    }

    /** {@inheritDoc} */
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // Another execution fired by the same trigger but on a different job instance means a run
        // is already under way, so this one returns before touching any cloud. A
        // SchedulerException is only logged, and the run goes on.
        try {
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

        // Each cloud is handled inside its own try block, so a failure such as a missing registry
        // entry is logged and the loop moves on to the next cloud.
        List<Cloud> clouds = licenseService.getClouds();

        for (Cloud cloud : clouds)

        {
            try {
                boolean muxedEnabled = false;
                int cloudId = cloud.getCloudId();
                // Clouds whose backup type is "MUX", compared ignoring case, are skipped. An empty
                // or null type counts as not MUX.
                if (StringUtils.isNotEmpty(registry.get(cloudId).getOneDriveBackupType()) && registry.get(cloudId).getOneDriveBackupType().equalsIgnoreCase("MUX")) {
                    muxedEnabled = true;
                }
                logger.debug("@@@@UserOneDriveDataMigrationJob started ..... " + muxedEnabled);
                if (muxedEnabled) {
                    logger.error("...mux is enabled so data migration is not allowed.....");
                    continue;
                }
                // The pool is capped at one thread, which ends after 10 seconds idle. Only one
                // task is submitted per cloud and nothing waits for it, so each run starts at most
                // one user per cloud, and executeInternal returns while that user is still being
                // migrated.
                ThreadPoolExecutor executor = null;
                long threadSize = 1;
                logger.debug(" threads val........" + threadSize);
                int threadSizeVal = (int) threadSize;
                executor = (ThreadPoolExecutor) (Executors.newCachedThreadPool());
                executor.setMaximumPoolSize(threadSizeVal);
                executor.setKeepAliveTime(10, TimeUnit.SECONDS);
                CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

                // The cloud's list is static, so every job instance shares it. getUserForMigration
                // takes users from here and reloads it once it is empty.
                usersByCloud.put(cloud.getCloudId(), userManagementService.getUsersForDataMigration(cloud.getCloudId()));

                migrateUsers(cloud, executor, pool);

                logger.debug(" exit upload part..........");
            } catch (Exception e) {
                logger.error(" exception in UserDriveRegistryJob ......." + e.getMessage());
                logger.trace("exception in UserDriveRegistryJob ......." + e);

            }
            logger.debug("@@@@UserOneDriveDataMigrationJob ended ..... ");
        }

    }

    /**
     * Wraps migrate in a Runnable and submits it with an empty-string result. executeInternal
     * never polls the CompletionService, so failures show up only through migrate's own logging.
     */
    private void migrateUsers(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
        Runnable uploadJob = () -> migrate(cloud, executor, pool);

        pool.submit(uploadJob, "");
    }

    /**
     * Runs on the executor thread and migrates at most one user. When no user is available it
     * sleeps ten minutes, holding the pool's only thread; an interrupt during that sleep just ends
     * the wait.
     */
    private void migrate(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
        User user = getUserForMigration(cloud);
        try {
            if (user != null) {
                logger.debug("... start processing user.... " + user.getUserName());
                migrateDataForUser(user, cloud);
                logger.debug(user.getUserName() + " %%%%%%% user process completed completed..." + user.getEmailId());
            }
        } catch (Exception e) {
            logger.error("exception inside UserOneDriveDataMigrationJob .... " + e.getMessage());
            logger.trace("exception inside UserOneDriveDataMigrationJob ...." + e);
        }
        if (user == null) {
            logger.debug("no users to check for device so wait for 10 minutes and then retry>>>>");
            try {
                Thread.sleep(600000);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Takes the head of the cloud's shared list, removes it and records the name in
     * userUnderProcess. A head whose name is already recorded is dropped and the next one is tried,
     * so recursion depth equals the run of such names. Returns null only when a reload from the
     * service also comes back empty.
     */
    private synchronized User getUserForMigration(Cloud cloud) {
        List<User> usersToMigrate = usersByCloud.get(cloud.getCloudId());
        // A missing or empty list is refilled from the service and stored back in the shared map,
        // so the next call works on the new list.
        if (CollectionUtils.isEmpty(usersToMigrate)) {
            usersToMigrate = userManagementService.getUsersForDataMigration(cloud.getCloudId());
            usersByCloud.put(cloud.getCloudId(), usersToMigrate);
            if (CollectionUtils.isEmpty(usersToMigrate)) {
                return null;
            }

        }

        // Taking index 0 and then removing that object hands users out in list order. A null head
        // is returned as null and is not removed.
        User user = usersToMigrate.get(0);
        if (user != null) {

            // skip users that are already being processed
            if (userUnderProcess.contains(user.getUserName())) {
                usersToMigrate.remove(user);
                return getUserForMigration(cloud);
            } else {
                usersToMigrate.remove(user);
                userUnderProcess.add(user.getUserName());
            }

        }
        logger.debug("...after list size....." + usersToMigrate.size());
        return user;
    }

    /**
     * Moves one user's files. The source is the user's odbLoginId, or the email id when that is
     * empty, and the destination is destOdbLoginId. Both are resolved to PB drive ids, and if
     * either is missing the user is left with nothing marked.
     */
    public void migrateDataForUser(User user, Cloud cloud) {
        try {
            // build a Graph client
            String userName = user.getUserName();
            // A fresh Graph client is built on every call, including each retry after a 401 or
            // 429.
            GraphServiceClient<Request> graphClient = getGraphClient(cloud.getCloudId());

            logger.debug("Processing  " + userName);
            String sourceOneDriveId = user.getEmailId();
            if (!StringUtils.isEmpty(user.getOdbLoginId())) {
                sourceOneDriveId = user.getOdbLoginId();
            }
            String destOneDriveId = user.getDestOdbLoginId();
            logger.debug("...user source and dest...." + sourceOneDriveId + ";;;;" + destOneDriveId);
            String sourcePbDriveId = getPBDriveId(cloud.getCloudId(), sourceOneDriveId, graphClient);
            String destPbDriveId = getPBDriveId(cloud.getCloudId(), destOneDriveId, graphClient);
            if (StringUtils.isEmpty(sourcePbDriveId)) {
                logger.debug(sourceOneDriveId + ".....source driveid is null..." + sourcePbDriveId);
            }
            if (StringUtils.isEmpty(destPbDriveId)) {
                logger.debug(destOneDriveId + ".....dest driveid is null..." + destPbDriveId);
            }
            if (StringUtils.isEmpty(sourcePbDriveId) || StringUtils.isEmpty(destPbDriveId)) {
                logger.error("...drive is not available...." + sourcePbDriveId + "...." + destPbDriveId);
                return;
            }
            Set<String> pathsToCreate = new TreeSet<>();
            graphClient.getLogger().setLoggingLevel(LoggerLevel.ERROR);
            // The email id's MD5 string has its first eight bytes, in the platform charset, read
            // as a big-endian long and written in base 36. The result is at most 13 digits,
            // preceded by a minus sign if the long is negative. The digest string must have at
            // least eight bytes. The same email always gives the same name, so reruns reuse the
            // same destination folder.
            String migratedFolderName = MD5Generator.generateMD5OfString(user.getEmailId());
            long digestPrefix = ByteBuffer.wrap(migratedFolderName.getBytes()).getLong();
            migratedFolderName = Long.toString(digestPrefix, Character.MAX_RADIX);
            logger.debug(migratedFolderName + "......$#$#$ migr-started for user ...." + user.getUserName());
            // drives is reused below to request each follow-up delta page with an explicit token.
            DriveRequestBuilder drives = graphClient.drives(sourcePbDriveId);
            // The first delta request carries no token, so the source drive is listed from the
            // start. Items named root are skipped further down, and the one-item check relies on
            // the root being the only thing left.
            DriveItemDeltaCollectionPage deltaPage = graphClient.drives(sourcePbDriveId).root().delta().buildRequest().get();
            boolean isNextPageExists = false;
            List<DriveItem> currentPage = null;
            List<DriveItem> listItems = new ArrayList<>();
            int i = 0;
            // At most two pages are collected: i reaching 2 breaks after the second page, and an
            // empty page stops the loop earlier. isNextPageExists is never reset once it is true,
            // so those two breaks are what end the loop.
            do {
                String deltaToken = "";
                String deltaLink = "";
                currentPage = deltaPage.getCurrentPage();
                listItems.addAll(currentPage);
                logger.debug(listItems.size() + " ...iteratingloop.... ");
                // The next page is not fetched through nextPage itself. Instead its URL, with the
                // service root removed, is cut down to a token by getDeltaToken, and a new
                // delta(token) request is sent.
                DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
                // A page that carries a deltaLink leaves deltaLink as "", which getDeltaToken
                // turns into an empty token.
                if (StringUtils.isEmpty(deltaPage.deltaLink())) {
                    deltaLink = nextPage.getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");
                }
                deltaToken = getDeltaToken(deltaLink);
                DriveItemDeltaParameterSet paramset = DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();
                deltaPage = drives.root().delta(paramset).buildRequest().get();
                i++;
                if (i == 2) {
                    break;
                }
                if (currentPage.size() > 0) {
                    if (nextPage != null) {
                        isNextPageExists = true;
                    }
                } else {
                    break;
                }

            } while (isNextPageExists);
            Folder folder = null;
            int childCount = 0;
            String folderPat = "";
            Set<String> folderSet = new HashSet<>();
            List<DriveItem> fileListItems = new ArrayList<DriveItem>();
            // Sorts the listing. Items named root are skipped, folders with childCount 0 are
            // deleted from the source right away, other folders are only noted, and files are
            // queued with their parent paths. folderPat and childCount end up holding the last
            // folder seen, and they reach copyAndDeleteItems only for a log line.
            for (DriveItem item : listItems) {
                if (item.name.equalsIgnoreCase("root")) {
                    continue;
                }
                if (item.folder != null) {
                    folder = item.folder;
                    logger.debug(item.name + ".....val/..." + folder.childCount);
                    folderPat = item.name;
                    childCount = folder.childCount;
                    // A folder that still holds files is kept now. Once its files are moved, a
                    // later run that lists it with zero children deletes it here.
                    if (folder.childCount.intValue() == 0) {// check folder
                                                            // empty
                        graphClient.drives(sourcePbDriveId).items(item.id).buildRequest().delete();
                        continue;
                    } else {
                        folderSet.add(folderPat);
                        continue;
                    }
                } else {
                    // Keeps the text after the last "root:". For example, "/drive/root:/A/B" gives
                    // "/A/B", and a file directly under root gives "". The parent path and each
                    // path above it are kept ("/A/B" and "/A"), in sorted order, so every folder is
                    // created after its parent.
                    String parentPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");
                    fileListItems.add(item);
                    for (String path = parentPath; path.contains("/"); path = StringUtils.substringBeforeLast(path, "/")) {
                        pathsToCreate.add(path);
                    }
                }
            }
            logger.debug("...list items..." + listItems.size());

            // check if the source root still has any children
            boolean checkAllFilesMoved = false;
            // A listing of exactly one item, with the root also reporting no children on its first
            // page, means everything has been moved. Only then are the status and folder name
            // saved, and the method returns without creating anything at the destination.
            if (listItems.size() == 1) {
                DriveItemCollectionPage iDriveItemCollectionPage = graphClient.drives(sourcePbDriveId).root().children().buildRequest().get();

                if (iDriveItemCollectionPage != null && iDriveItemCollectionPage.getCurrentPage().size() == 0) {
                    logger.debug("... empty...");
                    checkAllFilesMoved = true;
                }

            }
            if (checkAllFilesMoved) {
                userManagementService.updateMigrationStatusAndFolderName(cloud.getCloudId(), user.getUserName(), migratedFolderName);
                logger.debug("...migrated user data ...");
                return;
            }
            int j = 0;
            // The digest-named folder at the destination root is got or created before any
            // subfolder, since those are created under its id.
            String migratedFolderId = createOrGetMigrateFolderId(graphClient, destPbDriveId, migratedFolderName);

            // The paths are walked in sorted order, so each parent exists before its child.
            // createOrGetUserFolderId makes sure the parent path userNameFold exists under the
            // migrated folder, and createOrGetUserPathFolder then adds the last segment under it.
            // For "/A" the first call already creates "A", and the second call finds it.
            if (!CollectionUtils.isEmpty(pathsToCreate)) {
                for (String path : pathsToCreate) {
                    // The last segment becomes folderPath and the ones before it userNameFold, the
                    // path of its parent. For example, "/A/B/C" gives "A/B" and "C", while "/A"
                    // gives "A" and "".
                    String[] segments = path.split("/");
                    String userNameFold = "";
                    String folderPath = "";
                    for (String segment : segments) {
                        if (!StringUtils.isEmpty(segment)) {
                            if (StringUtils.isEmpty(userNameFold)) {
                                userNameFold = segment;
                            } else {
                                userNameFold = StringUtils.isEmpty(folderPath) ? userNameFold : userNameFold + "/" + folderPath;
                                folderPath = segment;
                            }
                        }
                    }
                    logger.debug(migratedFolderId + "...folderstocreate...." + path);
                    String userFolderId = createOrGetUserFolderId(graphClient, destPbDriveId, migratedFolderName, userNameFold, migratedFolderId);
                    createOrGetUserPathFolder(graphClient, userFolderId, destPbDriveId, migratedFolderName, path, userNameFold, folderPath);
                }
            }
            // The lambda below can capture only effectively final locals, and several of these are
            // reassigned above, so each is copied into a new variable first.
            String migratedFolName = migratedFolderName;
            String migratedFolderIdStr = migratedFolderId;
            String sourceOneDriveIdStr = sourceOneDriveId;
            String folderPatOr = folderPat;
            int childrenCount = childCount;

            // Files are processed concurrently on the common fork-join pool. forEach returns only
            // after every file has been handled, so all copies and deletes finish before the
            // method goes on.
            fileListItems.stream().parallel().forEach(item -> {
                processItem(item, graphClient, destPbDriveId, migratedFolName, migratedFolderIdStr, sourceOneDriveIdStr, destOneDriveId, sourcePbDriveId, folderPatOr, childrenCount);

            });
            if (user != null && StringUtils.isNotEmpty(user.getUserName())) {
                usersUnderProcess.remove(user.getUserName());
            }
            logger.debug("...completed iteration for user...." + user.getUserName());

        } catch (GraphServiceException e) {
            // A 401 waits one minute and a 429 waits two minutes. The user is then retried
            // recursively from the start, with a new client and a fresh delta listing. Any other
            // response code ends the method without logging.
            if (e.getResponseCode() == 401) {
                logger.debug("inside 401...");
                logger.error(" ... token expired so try after 1 min ... ");
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {

                }
                migrateDataForUser(user, cloud);
            }
            if (e.getResponseCode() == 429) {
                logger.debug("....error code  429 retry after 2 mins....." + e.getResponseCode());
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                migrateDataForUser(user, cloud);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.trace("" + e);
            logger.error("Exception inside UserOneDriveDataMigrationJob Processor PooledConnectionFactory !" + e.getMessage());
        }
    }

    /**
     * Keeps the text after the last '=' and strips every single quote and closing parenthesis. For
     * example, "delta(token='abc')" leaves "'abc')" and then "abc", and "delta?token=abc" gives
     * "abc". With no '=', the whole string is kept, so "" stays "".
     */
    private static String getDeltaToken(String url) {

        url = url.substring(url.lastIndexOf('=') + 1);
        url = url.replace("'", "");
        url = url.replace(")", "");
        return url;
    }

    /**
     * Pauses one second. An interrupt ends the pause early and is swallowed.
     */
    private static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }
    }

    /**
     * True when the text after the last "/" of the web URL equals "PB", ignoring case. For
     * example, "/personal/x/PB" is true, while "/personal/x/PB/" gives an empty last segment and
     * is false. A null URL throws inside the try and yields false.
     */
    private static boolean isPBDrive(String webUrl) {
        boolean pbDrive = false;
        try {
            String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
            if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
                pbDrive = true;
            }
        } catch (Exception e) {
            logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
            pbDrive = false;
        }
        return pbDrive;
    }

    /**
     * Resolves a login id to the id of that Graph user's drive whose web URL ends in PB, or "" if
     * the user isn't found or no such drive appears. Only the first page of drives is read, and
     * with several matches the last one wins. When none matches, the PB library is created and the
     * drives are listed once more.
     */
    private String getPBDriveId(int cloudId, String odbLoginId, GraphServiceClient<Request> graphClient) {
        String pbDriveId;
        com.microsoft.graph.models.User userFound = findGraphUser(odbLoginId, graphClient);
        if (userFound == null) {
            logger.error(".... user not found ..." + odbLoginId);
            return "";
        }
        UserRequestBuilder users = graphClient.users(userFound.id);
        DriveCollectionPage drivePage = users.drives().buildRequest().get();
        pbDriveId = "";
        for (Drive drive : drivePage.getCurrentPage()) {
            if (isPBDrive(drive.webUrl)) {
                pbDriveId = drive.id;
            }
        }
        if (StringUtils.isEmpty(pbDriveId)) {
            // PB drive does not exist, so create the PB document library in the
            // user's site and look again
            logger.debug(".....trytocreate pb for email...." + odbLoginId);
            createDriveInsideList(cloudId, graphClient, odbLoginId, userFound.id);
            drivePage = users.drives().buildRequest().get();
            pbDriveId = "";
            for (Drive drive : drivePage.getCurrentPage()) {
                if (isPBDrive(drive.webUrl)) {
                    pbDriveId = drive.id;
                }
            }
        }
        return pbDriveId;
    }

    /**
     * Creates a document library named PB in the user's personal site. The site is found by
     * matching the user's mySite URL, with one trailing slash removed, against the web URLs from
     * getAllSites, page by page. Failures are only logged, and the caller finds out through its
     * second drive listing.
     */
    private void createDriveInsideList(int cloudId, GraphServiceClient<Request> graphClient, String emailId, String userId) {
        SiteGetAllSitesCollectionPage siteCollectionPage = graphClient.sites().getAllSites().buildRequest().get();

        String siteId = "";
        List<Site> currentPageVal = null;
        SiteGetAllSitesCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
        String url = registry.get(cloudId).getPersonalSite(registry.get(cloudId).getMSSharePointUrl(), emailId);

        List<Option> requestOptions = new ArrayList<Option>();
        requestOptions.add(new QueryOption("$select", "mySite"));
        com.microsoft.graph.models.User user = graphClient.users(userId).buildRequest(requestOptions).get();
        // Without a mySite value nothing is created. The URL built from the registry just above is
        // replaced by mySite whenever mySite is present.
        if (StringUtils.isEmpty(user.mySite)) {
            logger.error("...site not available.....");
            return;
        }
        url = user.mySite;
        if (user.mySite.endsWith("/")) {
            int lastIndex = url.lastIndexOf('/');
            url = url.substring(0, lastIndex);
        }
        try {
            // Paging stops once the site is found, a page comes back empty, or there is no next
            // page. The break leaves only the inner loop, so the page after the match is still
            // fetched before the loop condition ends the paging.
            do {

                currentPageVal = siteCollectionPage.getCurrentPage();
                for (Site site : siteCollectionPage.getCurrentPage()) {
                    if (StringUtils.isEmpty(site.webUrl)) {
                        continue;
                    }
                    if (site.webUrl.equalsIgnoreCase(url)) {
                        siteId = site.id;
                        logger.debug(site.webUrl + "..foundsite..." + siteId);
                        break;
                    }
                }

                nextPage = siteCollectionPage.getNextPage();
                if (nextPage != null) {
                    siteCollectionPage = nextPage.buildRequest().get();
                }
            } while (StringUtils.isEmpty(siteId) && currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);
            if (StringUtils.isEmpty(siteId)) {
                logger.error("...site not available.....");
                return;
            }
            Site site = graphClient.sites(siteId).buildRequest().get();
            logger.debug("..before creating.." + site.name + "...." + site.webUrl);
            // A list created with the documentLibrary template becomes a document library, which
            // Graph exposes as one of the user's drives.
            com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
            list.displayName = "PB";
            list.description = "MY Description";

            ListInfo listInfo = new ListInfo();
            listInfo.template = "documentLibrary";
            list.list = listInfo;
            graphClient.sites(siteId).lists().buildRequest().post(list);
        } catch (GraphServiceException ee) {
            logger.error("....graph exception trying to create PB library...." + ee.getMessage());
        } catch (Exception e) {
            logger.error("....exception trying to create PB library...." + e.getMessage());
        }

    }

    /**
     * Looks the login id up first by mail and then by userPrincipalName, asking for one result
     * each time and taking the first returned. The last pass scans the page from the second query
     * for a mail equal to the id, ignoring case, and returns null if nothing matches.
     */
    private static com.microsoft.graph.models.User findGraphUser(String odbLoginId, GraphServiceClient<Request> graphClient) {
        com.microsoft.graph.models.User userFound = null;
        List<Option> requestOptions = new ArrayList<Option>();

        logger.debug("....getuser from azure...." + odbLoginId);
        int limit = 1;
        // single quotes are doubled so the login id stays a literal in the OData filter
        String filterValue = StringUtils.replace(odbLoginId, "'", "''");
        requestOptions.add(new QueryOption("$filter", "mail eq '" + filterValue + "'"));
        UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(limit).get();
        Iterator<com.microsoft.graph.models.User> iterator = iUserCollectionPage.getCurrentPage().iterator();
        while (iterator.hasNext()) {
            com.microsoft.graph.models.User userObj = iterator.next();
            logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
            userFound = userObj;
            break;
        }
        if (userFound == null) {
            requestOptions = new ArrayList<Option>();
            requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + filterValue + "'"));
            iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(limit).get();
            iterator = iUserCollectionPage.getCurrentPage().iterator();
            while (iterator.hasNext()) {
                com.microsoft.graph.models.User userObj = iterator.next();
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.displayName);
                userFound = userObj;
                break;
            }
        }
        if (userFound == null) {
            iterator = iUserCollectionPage.getCurrentPage().iterator();
            while (iterator.hasNext()) {
                com.microsoft.graph.models.User userObj = iterator.next();

                if (odbLoginId.equalsIgnoreCase(userObj.mail)) {
                    userFound = userObj;
                    break;
                }
            }

        }
        return userFound;
    }

    /**
     * Builds a new client from the cloud's registry settings on every call; nothing is cached.
     */
    public GraphServiceClient<Request> getGraphClient(int cloudId) {
        GraphClientProvider provider = new GraphClientProvider(cloudId, registry);
        return provider.createGraphClient();
    }

    /**
     * Copies one queued file into the destination folder that matches its parent path, then
     * deletes it from the source through copyAndDeleteItems. Folders and items named root return
     * at once.
     */
    private void processItem(DriveItem item, GraphServiceClient<Request> graphClient, String destPbDriveId, String migratedFolderName, String migratedFolderId, String sourceOneDriveId,
            String destOneDriveId, String sourcePbDriveId, String folderPat, int childCount) {
        if (item.name.equalsIgnoreCase("root")) {
            return;
        }

        if (item.folder != null) {
            return;
        } else {
            String parentPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");

            // Only a file with no path under root is left; one directly under root has the parent
            // path "" and goes into the migrated folder itself.
            if (!StringUtils.contains(item.parentReference.path, "root:")) {
                return;
            }
            String[] segments = parentPath.split("/");
            String userNameFold = "";
            String folderPath = "";
            for (String segment : segments) {
                if (!StringUtils.isEmpty(segment)) {
                    if (StringUtils.isEmpty(userNameFold)) {
                        userNameFold = segment;
                    } else {
                        folderPath = segment;
                    }
                }
            }
            DriveItem driveItemParent = null;
            String userFolderId = "";
            String userPathFoldId = "";
            try {
                logger.debug("...before getting dest id..." + destPbDriveId + "..." + migratedFolderName + "...." + parentPath);
                // The destination folder is the migrated folder plus the file's parent path. A
                // file under "/A/B" looks up "<migrated>/A/B", and a file directly under root
                // looks up the migrated folder itself.
                driveItemParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName + parentPath, DriveItem.class).buildRequest().get();
                userPathFoldId = driveItemParent.id;
                logger.debug("...after getting userPAth folder id ..." + userPathFoldId);

            } catch (GraphServiceException e) {
                logger.debug("...failed  getting dest id......" + e.getResponseCode());
                // A 429 waits two minutes and then handles the same file again recursively.
                if (e.getResponseCode() == 429) {
                    logger.debug("....error code  429 retry after 2 mins....." + e.getResponseCode());
                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    processItem(item, graphClient, destPbDriveId, migratedFolderName, migratedFolderId, sourceOneDriveId, destOneDriveId, sourcePbDriveId, folderPat, childCount);
                }

                if (e.getResponseCode() == 404) {

                    logger.debug("...unable to create folders...." + e.getMessage());
                }

            }

            // This is reached whatever the lookup did, with userPathFoldId still "" if it failed.
            copyAndDeleteItems(graphClient, sourceOneDriveId, destOneDriveId, sourcePbDriveId, destPbDriveId, item, parentPath, userPathFoldId, folderPat, childCount);

        }
    }

    /**
     * Looks the folder up by path under the drive root. Only on a 404 does it create the folder
     * with conflictBehavior fail, wait three seconds and look it up again for its id. Any other
     * Graph error leaves the id as "".
     */
    private static String createOrGetMigrateFolderId(GraphServiceClient<Request> graphClient, String destPbDriveId, String migratedFolderName) {
        DriveItem migrateParent = null;
        String migrateFolderId = "";
        try {
            migrateParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName, DriveItem.class).buildRequest().get();
            migrateFolderId = migrateParent.id;
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 404) {
                logger.debug(migratedFolderName + "...migrated folder does not exist so create... " + destPbDriveId);
                DriveItem userFolderItem = new DriveItem();
                userFolderItem.name = migratedFolderName;
                userFolderItem.folder = new Folder();
                userFolderItem.additionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
                migrateParent = graphClient.drives(destPbDriveId)
                        .items().buildRequest().post(userFolderItem);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e11) {
                }
                migrateParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName, DriveItem.class).buildRequest().get();
                migrateFolderId = migrateParent.id;

            }
        }
        return migrateFolderId;
    }

    /**
     * Same get-or-create pattern for the full path under the migrated folder. On a 404 it creates
     * a folder named after the last segment, folderPath, under userFolderId. migrateDataForUser
     * ignores the returned id, and processItem later looks the folder up by path itself.
     */
    private static String createOrGetUserPathFolder(GraphServiceClient<Request> graphClient, String userFolderId, String destPbDriveId, String migratedFolderName, String parentPath, String userNameFold,
            String folderPath) {
        DriveItem userPathFoldParent = null;
        String userPathFoldId = "";
        try {
            userPathFoldParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName + parentPath, DriveItem.class).buildRequest().get();
            userPathFoldId = userPathFoldParent.id;
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 404) {
                logger.debug(migratedFolderName + userNameFold + "...userPathFold does not exist so create... " + folderPath);
                DriveItem userPathItem = new DriveItem();
                userPathItem.name = folderPath;
                userPathItem.folder = new Folder();
                userPathItem.additionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
                userPathFoldParent = graphClient.drives(destPbDriveId)
                        .items(userFolderId).children().buildRequest().post(userPathItem);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                }
                userPathFoldParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName + "/" + userNameFold, DriveItem.class).buildRequest().get();
                userPathFoldId = userPathFoldParent.id;

            }
        }
        logger.debug(".... user path folder created or got...." + userPathFoldId);
        return userPathFoldId;
    }

    /**
     * Same get-or-create pattern for the user-name folder, the folder at that path under the
     * migrated folder; a nested path such as "A/B" was created before, as its own parent path.
     */
    private static String createOrGetUserFolderId(GraphServiceClient<Request> graphClient, String destPbDriveId, String migratedFolderName, String userNameFold, String migrateFolderId) {
        DriveItem userNameFoldParent = null;
        String userFolderId = "";
        try {
            userNameFoldParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName + "/" + userNameFold, DriveItem.class).buildRequest().get();
            userFolderId = userNameFoldParent.id;
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 404) {
                logger.debug(migratedFolderName + "...username folder does not exist so create... " + userNameFold);
                DriveItem userFolderItem = new DriveItem();
                userFolderItem.name = userNameFold;
                userFolderItem.folder = new Folder();
                userFolderItem.additionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
                userNameFoldParent = graphClient.drives(destPbDriveId)
                        .items(migrateFolderId).children().buildRequest().post(userFolderItem);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                }
                userNameFoldParent = graphClient.customRequest("/drives/" + destPbDriveId + "/root:/" + migratedFolderName + "/" + userNameFold, DriveItem.class).buildRequest().get();
                userFolderId = userNameFoldParent.id;

            }
        }
        logger.debug(".... user folder created or got...." + userFolderId);
        return userFolderId;
    }

    /**
     * Moves one file by copying it, checking the copy and then deleting the original. The copy
     * keeps the file's name and targets the given folder in the destination drive.
     */
    private void copyAndDeleteItems(GraphServiceClient<Request> graphClient, String sourceOneDriveId, String destOneDriveId, String sourcePbDriveId, String destPbDriveId, DriveItem item, String parentPath,
            String userPathFoldId, String folderPat, int childrenCount) {
        // copy
        try {
            logger.debug(userPathFoldId + "...before start check folder exists ... ");
            // The destination folder is fetched first, so a missing or empty folder id fails here,
            // before anything is copied.
            DriveItem destFolder = graphClient.drives(destPbDriveId).items(userPathFoldId).buildRequest().get();
            logger.debug(destFolder.name + "......start copy ......" + sourceOneDriveId + "...." + destOneDriveId + "...." + item.name);
            ItemReference parentReference = new ItemReference();
            parentReference.driveId = destPbDriveId;
            parentReference.id = userPathFoldId;
            DriveItemCopyParameterSet copyParameterSet = DriveItemCopyParameterSet.newBuilder().withName(item.name)
                    .withParentReference(parentReference) // parent location
                    .build();
            // copy file to the new location
            DriveItem post = graphClient.drives(sourcePbDriveId).items(item.id).copy(copyParameterSet).buildRequest().post();
            // Graph runs copy asynchronously. After a 4-second pause the copy is looked up in the
            // destination folder; a copy not there yet throws a 404, and the source file is kept
            // instead of deleted.
            Thread.sleep(4000);
            graphClient.drives(destPbDriveId).items(userPathFoldId).itemWithPath(item.name).buildRequest().get();
            logger.debug(post.id + "... copied..." + parentPath + "..." + item.name);
            // delete file
            graphClient.drives(sourcePbDriveId).items(item.id).buildRequest().delete();
            logger.debug(childrenCount + "... deleted" + folderPat + "..." + item.name);

        } catch (GraphServiceException e) {
            // Every failure leaves the source file in place. A 409 is only logged, and a 504
            // pauses one second without retrying. Other errors, an interrupted sleep included, are
            // printed and logged.
            logger.debug("...failed5.." + e.getResponseCode());
            if (e.getResponseCode() == 409) {
                logger.error("409...so block deleting...");

            }
            if (e.getResponseCode() == 504) {
                sleepOneSecond();
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(".... exception......" + e.getMessage());
        }
    }

}
