/*
 * Quartz job that, for each cloud from the license service whose pbDriveRegistryJobTrigger is
 * enabled and which has an "ODB Enabled" customisable detail, walks the cloud's active users and
 * works out whether each has a usable "PB" backup target in Microsoft Graph. A user is resolved by
 * mail, then by userPrincipalName, and their drives are scanned for one whose web URL ends in
 * "PB". If none exists and the default drive quota is large enough, createDriveInsideList creates
 * a "PB" document library on the user's personal site. Outcomes are written through
 * updateTargetStatus as assigned or with a numeric error code. Per-user and per-cloud exceptions
 * are caught so one failure does not stop the remaining users or clouds.
 */
package com.zallavia.pc.timer;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionRequest;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionPage;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequest;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Because of DisallowConcurrentExecution, Quartz does not start a second run of this job detail
 * while one is still executing.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class PBDriveRegistryJob extends QuartzJobBean implements Job {
	/**
	 * Static so that the static isPBDrive can log through it as well.
	 */
	private static Logger logger = LogManager.getLogger(PBDriveRegistryJob.class);

	/**
	 * Must be set through setLicenseService before the job runs, because executeInternal calls it
	 * without a null check.
	 */
	private LicenseService licenseService;

	/**
	 * Must be set before the job runs; it supplies active users and receives every target status
	 * update written by this job.
	 */
	private UserManagementService userManagementService;
	/**
	 * Used for the per-cloud trigger flag, the OneDrive backup type and the Graph client
	 * configuration; it can be autowired or set through setRegistry.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * @param userManagementService
	 *            the userManagementService to set
	 */
	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@@PBDriveRegistryJob started ..... ");

		List<Cloud> clouds = licenseService.getClouds();

		for (Iterator<Cloud> iterator = clouds.iterator(); iterator.hasNext();) {
			Cloud cloud = iterator.next();
			// A cloud with the trigger disabled is skipped; clouds later in the list are still
			// processed.
			if (!registry.get(cloud.getCloudId())
					.isJobEnabled("pbDriveRegistryJobTrigger")) {
				logger.debug("pbDriveRegistryJobTrigger ........... disabled");
				continue;
			}

			// Only clouds that pass both the trigger check and this flag reach the per-user work.
			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);

			logger.debug("@@@@PBDriveRegistryJob started flag ..... " + isOneDriveForBusinessBackupEnabled);

			if (isOneDriveForBusinessBackupEnabled) {
				// Any exception escaping the per-user work is logged here, and the loop goes on to
				// the next cloud.
				try {
					logger.debug("@@@@PBDriveRegistryJob started ..... ");
	                createPBFolderForOdUsers(cloud);
                logger.debug(" exit upload part..........");

				} catch (Exception e) {
					logger.error(" exception in PBDriveRegistryJob ......." + e.getMessage());
					logger.trace("exception in PBDriveRegistryJob ......." + e);
				}
				logger.debug("@@@@PBDriveRegistryJob started ..... ");

			}

		}
	}

	/**
	 * Returns true when at least one detail's name equals "ODB Enabled", ignoring case; the
	 * detail's value is never read. A null list from the getter throws at removeAll before the
	 * empty check is reached.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean odbEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// Removes null entries from the list the getter returns, so the loop below only sees real
		// details.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "ODB Enabled"
								.equalsIgnoreCase(cloudPluginDetails.getName())) {
					odbEnabled = true;
				}
			}
		}
		return odbEnabled;
	}

	/**
	 * Each user ends in at most one status write here or in createDriveInsideList. Exceptions that
	 * are not GraphServiceException are only logged, and that user's status is left unchanged.
	 */
	private void createPBFolderForOdUsers(Cloud cloud) {
		List<User> activeUsers = userManagementService
				.getAllActiveUsers(cloud.getCloudId());
		if (!CollectionUtils.isEmpty(activeUsers)) {
			for (User user : activeUsers) {
				try {
					if (user == null) {
						continue;
					}
					 String emailId = user.getEmailId();
					 // A non-empty ODB login id takes precedence over the email address for every
					 // Graph lookup below.
					 if (!StringUtils.isEmpty(user.getOdbLoginId()))
						 emailId = user.getOdbLoginId();
					 	
					 	int cloudId = cloud.getCloudId();
						boolean muxedEnabled = false;
						
						if(StringUtils.isNotEmpty(registry.get(cloudId).getOneDriveBackupType())
								&& registry.get(cloudId).getOneDriveBackupType().equalsIgnoreCase("MUX"))
							muxedEnabled = true;
							
						// In MUX mode a user without an ODB login id is recorded with code 201 and
						// skipped before any Graph call is made.
						if (muxedEnabled && StringUtils.isEmpty(user.getOdbLoginId())) {// if mux
							boolean targetAssigned = false;
							int backupTargetErrorCode= 201; //account_not_found
								
							logger.debug(user.getUserName() +"...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
							//updatetarget status.
							userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, user.getUserName());
							
							continue;
						}
						
					// A new provider and Graph client are built for each user, using the cloud id
					// and registry.
					GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
					GraphServiceClient<Request> graphClient = provider.createGraphClient();
					// single quotes are doubled so the address stays one OData string literal
					String filterEmailId = StringUtils.replace(emailId, "'", "''");
					List<Option> requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "mail eq '" + filterEmailId + "'"));
					// top(1) asks for at most one match, so the loop below yields that user's id
					// or leaves the id empty.
					int limit = 1;
					UserCollectionPage	 iUserCollectionPage	=	graphClient.users()
							.buildRequest(requestOptions).top(limit).get();
					String userId = "";
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
									
					}
					// Falls back to a userPrincipalName filter when no user has a matching mail
					// address, reusing the escaped value and the limit.
					if (StringUtils.isEmpty(userId)) {
						requestOptions = new ArrayList<Option>();
						requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + filterEmailId + "'"));

						 iUserCollectionPage	=	graphClient.users()
							    .buildRequest(requestOptions).top(limit).get();
						for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
							logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
							userId = userObj.id;

						}
					}
					
					
					logger.debug(user.getUserName() + "....." + emailId + "....user and userid....."+ userId);
					DriveCollectionPage driveCollectionPages;
					
					// Not found by either filter: recorded as 201 and the next user is taken.
					if (StringUtils.isEmpty(userId)) {
						//updatetarget status.
						boolean targetAssigned = false;
						int backupTargetErrorCode= 201; //account_not_found
						
						userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, user.getUserName());
						
						continue;
					} else {
						UserRequestBuilder	users	=	graphClient.users(userId);
						driveCollectionPages = null;
						
						try {
							// A 404 here means the user has no drive and is recorded as code 202;
							// other Graph errors go on to the catch below, which records their code.
							driveCollectionPages	=	users.drives()
								    .buildRequest().get();
						} catch (GraphServiceException ee) {
							if (ee.getResponseCode() == 404) {
								//updatetarget status.
								boolean targetAssigned = false;
								int backupTargetErrorCode= 202; // drive_not_found
								
								userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, user.getUserName());
								
								continue;
							}
							throw ee;
						}
					}
					String pbDriveId = "";
					// Only the first page of drives is scanned; if several drives match, the last
					// one seen wins.
					for (Drive drive : driveCollectionPages.getCurrentPage()) {
						if (isPBDrive(drive.webUrl)) {
							pbDriveId = drive.id;
						}
					}
					logger.debug(userId + "....user and pbFolderItemId....." + pbDriveId);
	
					if (StringUtils.isEmpty(pbDriveId)) {
						// Starts at 0 so that a failed quota read counts as too small. For
						// example, a missing quota throws a NullPointerException, which is caught
						// below, leaving total at 0 and leading to code 203.
						Long total = 0l;
						try {
							logger.debug(".....tryto get pb for quota...." + emailId);
						
							Drive driveObj = graphClient.users(userId).drive().buildRequest().get();
							logger.debug(".....after get pb for quota...."+driveObj);
							total = driveObj.quota.total;
						} catch (GraphServiceException e) {
							logger.error("...errror trying to get size for drive.." + e.getMessage());
						}catch (Exception ee) {
							logger.error("...errror trying to get size for drive..");
						}
						logger.debug(".....pb for total...." + total);
						// The threshold is 50,000,000,000 bytes. A quota of 1,000,000,000,000
						// passes and library creation is attempted, while 40,000,000,000 yields
						// code 203.
						if (total < 50000000000L) {// less than 50gb
							//updatetarget status.
							boolean targetAssigned = false;
							int backupTargetErrorCode= 203; // drive_storage_not_available
							
							userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, user.getUserName());
							
							continue;
						}
						
						
						logger.debug(".....trytocreate pb for email...." + emailId);
						
						// createDriveInsideList writes this user's status itself, except when a
						// call outside its own try throws.
						createDriveInsideList(cloudId, graphClient, emailId, user.getUserName(), userId);
						
					
					} else {
						//updatetarget status.
						userManagementService.updateTargetStatus(cloudId, true, 0, user.getUserName());
					}
					
			}catch (GraphServiceException ee) {
				// Graph errors from the user or drive lookups, including non-404 errors rethrown
				// from drive listing, are recorded with the HTTP response code as the error code.
				ee.printStackTrace();
				logger.error("....graph exception trying to create PB library...."  + ee.getMessage());
				//updatetarget status.
				boolean targetAssigned = false;
				int backupTargetErrorCode= ee.getResponseCode(); 
				
				userManagementService.updateTargetStatus(cloud.getCloudId(), targetAssigned, backupTargetErrorCode, user.getUserName());
				
			}
			
			catch (Exception e) {
				// Other exceptions are only logged, so no target status is written for this user.
				logger.error("exception inside BackupUploadJob .... " + e.getMessage());
				logger.trace("exception inside BackupUploadJob ...." + e);
			}
		}
		}

	}

	/**
	 * Finds the user's personal site among all sites and creates a "PB" document library list on
	 * it. The site listing and the mySite lookup run outside the try, so their exceptions reach
	 * the caller's catch blocks. Failures inside the try are recorded with the Graph response
	 * code, or with 404 for any other exception.
	 */
	private void createDriveInsideList(int cloudId, GraphServiceClient<Request> graphClient, String emailId, String userName, String userId) {
		//create a drive inside new DocumentList
		SiteGetAllSitesCollectionPage siteCollectionPage	=	graphClient.sites().getAllSites().buildRequest().get();
		String siteId = "";
		List<Site> currentPageVal = null;
		SiteGetAllSitesCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		String url = registry.get(cloudId).getPersonalSite(registry.get(cloudId).getMSSharePointUrl(), emailId);
		
		List<Option> requestOptions;
		requestOptions = new ArrayList<Option>();
		// Requests only the mySite property of the user.
		requestOptions.add(new QueryOption("$select", "mySite"));
		com.microsoft.graph.models.User user = graphClient.users(userId)
			    .buildRequest(
			       requestOptions
			    ).get();
		boolean targetAssigned = false;
		int backupTargetErrorCode= 0; 

		
		// With no mySite value there is nothing to match against, so the user is recorded with
		// 404.
		if (StringUtils.isEmpty(user.mySite)) {
			logger.error("...site not available.....");
			backupTargetErrorCode= 404;
			targetAssigned = false;
			
			userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, userName);
			
			return;
		}
		
		url = user.mySite;
		
		// Drops one trailing slash so the value can be compared with site.webUrl, ignoring case.
		if (user.mySite.endsWith("/")) {
			int lastIndex = url.lastIndexOf('/');
			url = url.substring(0, lastIndex);
		}
		
		try {
		// Pages through all sites until a match is found, a page is empty, or no next page
		// remains. The next page is fetched before the condition is checked, so one extra page may
		// be loaded after a match.
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
		
		for(Site site : siteCollectionPage.getCurrentPage()){
			
			logger.debug("....insidennn..." + site.webUrl);
			if (StringUtils.isEmpty(site.webUrl))
				continue;
			if (site.webUrl.equalsIgnoreCase(url)) {
				siteId = site.id;
				logger.debug(site.webUrl + "..foundsite..." + siteId);
				break;
			}
		}
		nextPage = siteCollectionPage.getNextPage();
		if (nextPage != null)
			siteCollectionPage = nextPage.buildRequest().get();
		
		} while (StringUtils.isEmpty(siteId) && currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);
		
		if (StringUtils.isEmpty(siteId)) {
			logger.error("...site not available.....");
			backupTargetErrorCode= 404;
			targetAssigned = false;
			
			userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, userName);
			
			return;
		}
		
		// The site is fetched only to log its name and URL before creation.
		Site site = graphClient.sites(siteId).buildRequest().get();
		logger.debug("..before creating.." + site.name + "...." + site.webUrl);

		com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
		list.displayName = "PB";
		list.description = "MY Description";

		ListInfo listInfo = new ListInfo();
		listInfo.template = "documentLibrary";
		// The documentLibrary template makes the new list a document library rather than a generic
		// list.
		list.list = listInfo;

		graphClient.sites(siteId).lists()
		    .buildRequest()
		    .post(list); //not returning the list
		
		// Reached only when the post does not throw; the returned list is not inspected.
		targetAssigned = true;
		
		} catch (GraphServiceException ee) {
			logger.error("....graph exception trying to create PB library...."  + ee.getMessage());
			backupTargetErrorCode = ee.getResponseCode(); 
		}catch (Exception e) {
			logger.error("....exception trying to create PB library...." + e.getMessage());
			backupTargetErrorCode = 404; 
		}
		
		// A single status write covers success, Graph errors and the other caught exceptions from
		// the try block.
		userManagementService.updateTargetStatus(cloudId, targetAssigned, backupTargetErrorCode, userName);
	}

	/**
	 * Compares the text after the last '/' with "PB", ignoring case. A URL ending in "/Documents"
	 * gives false and one ending in "/pb" gives true. A URL without '/' is compared as a whole,
	 * and a null URL throws inside the try and returns false.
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

}
