/*
 * Registers SharePoint sites as backup users, as a Quartz job that first checks whether another
 * instance under the same trigger is still running and returns if so. For each cloud from
 * LicenseService whose details carry the SharePoint backup setting, it makes sure Microsoft app
 * credentials are in CloudConfigRegistry and builds a Graph client from them. It then pages
 * through all sites and each site's child sites, keying every site by name. Names already stored
 * as existing sites, and site ids already linked to a user, are dropped, and the rest are created
 * through UserManagementService.
 */
package com.zallavia.pc.timer;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.User;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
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
 * This class does the job for user registration for SHAREPOINT backup users . This implements Quartz
 * <code>{@link Job}</code> interface and uses injector provided by
 * Spring-Quartz integration.
 * 
 * 
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SharePointUserRegistryJob extends QuartzJobBean implements Job {
	
	private static Logger logger = LogManager.getLogger(SharePointUserRegistryJob.class);
	/**
	 * Supplies the clouds that each run walks through.
	 */
	private LicenseService licenseService;
	
	/**
	 * Per-cloud configuration keyed by cloud id; this job reads the Microsoft tenant id from it
	 * and writes app credentials into it when the tenant id is blank.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
	/**
	 * Supplies stored Microsoft app settings and already stored sites, and creates the newly found
	 * sites.
	 */
	private UserManagementService userManagementService;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}
	
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * Clouds are handled one after another, and the backup check decides per cloud whether any
	 * Graph calls are made.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		// skip this run if another instance of the same trigger is still executing
		try {
			// A match needs the same trigger but a different job instance, because the current run
			// also appears in this list.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				Iterator<JobExecutionContext> iterator = jobs.iterator();
				JobExecutionContext job;
				while (iterator.hasNext()) {
					job = iterator.next();
					if (job.getTrigger().equals(context.getTrigger()) && !(job.getJobInstance().equals(this)) ) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}
				}
			}
		}catch (SchedulerException e) {
			// If the scheduler cannot be queried, the check is abandoned and the run goes ahead.
			logger.debug("" +e);
			logger.error("" +e.getCause());
		}
		
		List<Cloud> clouds =licenseService.getClouds();
		for (Cloud cloud : clouds) {
			boolean isSharePointBackupEnabled=isSharePointBackupEnabled(cloud);
			logger.debug(cloud.getCloudId()+"@@@@SharePointUserRegistryJob check ..... "+isSharePointBackupEnabled);
			if (isSharePointBackupEnabled) {
				try {				
					// Any exception from one cloud, including Graph request failures, is caught
					// here, so the loop goes on to the next cloud.
					registerUsersForSharePoint(cloud);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(" exception in SharePointUserRegistryJob ......."+ e.getMessage());
					logger.trace("exception in SharePointUserRegistryJob ......."+e);
				
				}
			}
			logger.debug(
					"@@@@SharePointUserRegistryJob ended latest ..... " + cloud.getCloudId());
		}
	}
	
	/**
	 * identify whether sharepoint backup enabled 
	 * @param cloud the cloud to check
	 * @return true if the cloud has the sharepoint backup setting
	 */
	private boolean isSharePointBackupEnabled(Cloud cloud) {
		List<CloudCustomisableDetails> list;
		boolean isSharePointBackupEnabled = false;
				list = cloud.getCloudCustomisableDetails();
				// Null entries are removed from the returned list first, so a list that holds only
				// nulls counts as empty and gives false.
				list.removeAll(Collections.singleton(null));
				
				if (CollectionUtils.isEmpty(list)) {
					return isSharePointBackupEnabled;
					} else {
						for (Iterator<CloudCustomisableDetails> iterator = list.iterator(); iterator
								.hasNext();) {
							CloudCustomisableDetails cloudPluginDetails = iterator
									.next();
							if (cloudPluginDetails != null
									&& !StringUtils.isEmpty(cloudPluginDetails
											.getName())) {
									// Only the entry's name is compared, ignoring case, and its
									// value is not read, so the presence of an entry with this
									// name is enough to enable backup.
									if ("Sharepoint Backup Enabled"
											.equalsIgnoreCase(cloudPluginDetails
													.getName())) {
										isSharePointBackupEnabled = true;
										return isSharePointBackupEnabled;
									
								}
							}
						}
					}
		return isSharePointBackupEnabled;
	}
	
	/**
	 * Discovers the sharepoint sites and subsites of the cloud and registers the ones not yet known.
	 * @param cloud the cloud to process
	 */
	private void registerUsersForSharePoint(Cloud cloud) {
		
		// The tenant id cached in the registry decides whether the stored app setting has to be
		// loaded.
		String tenantId = registry.get(cloud.getCloudId()).getMSTenantId();
		
		if (StringUtils.isBlank(tenantId)) {
		    // When no tenant id is cached, the stored app setting supplies the client id, secret
		    // and tenant id, plus the SharePoint URL taken from its token URL field, and all four
		    // are written into the registry.
		    MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
		    if (msAppSetting != null) {
		        registry.get(cloud.getCloudId()).setMSClientId(msAppSetting.getClientId());
		        registry.get(cloud.getCloudId()).setMSClientSecret(msAppSetting.getClientSecretKey());
		        registry.get(cloud.getCloudId()).setMSTenantId(msAppSetting.getTenantId());
		        registry.get(cloud.getCloudId()).setMSSharePointUrl(msAppSetting.getClientTokenURL());

		        tenantId = msAppSetting.getTenantId();
		    }
		}
		// Validate tenantId
		if (StringUtils.isBlank(tenantId)) {
		    logger.warn("Skipping cloud {} \u2014 tenantId is missing or blank.", cloud.getCloudId());
		    return;
		}
		// Accepts only letters, digits, dots and hyphens; a value with spaces, slashes or other
		// characters skips the cloud.
		if (!tenantId.matches("^[0-9a-zA-Z.-]+$")) {
		    logger.warn("\ufe0fSkipping cloud {} \u2014 invalid tenantId format: {}", cloud.getCloudId(), tenantId);
		    return;
		}

			// The provider receives the registry that was filled above, so the credential step has
			// to run before it.
			GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(),registry);
		
		GraphServiceClient<Request> graphClient = null;

		graphClient = provider.createGraphClient();

		// Requests the first page of all sites the client can see; further pages are reached
		// through getNextPage.
		SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();
		String siteId = "";
		List<Site> currentPageVal = null;
		SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		Map<String, String> siteMap = new HashMap<String, String>();
		Map<String, String> siteDispMap = new HashMap<String, String>();
		
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
		for (Site site : siteCollectionPage.getCurrentPage()) {
				if (!site.webUrl.contains("sites/")) {
			 continue;
			}
				logger.debug(site.name+"....insidennn..."+site.displayName+"...s"+site.description);
				
					String siteName=site.name;
					// The key is the part after the last sites/, URL-decoded and then
					// HTML-unescaped; for example .../sites/Sales%20Team gives Sales Team. If that
					// equals the site name, ignoring case, the site name is the key, otherwise the
					// decoded segment is; either way the site id maps back to the site name for
					// display.
					String siteUrlName = StringUtils.substringAfterLast(site.webUrl,"sites/");
					siteUrlName =  URLDecoder.decode(siteUrlName);
					siteUrlName = StringEscapeUtils.unescapeHtml3(siteUrlName);
				if (siteName.equalsIgnoreCase(siteUrlName)) {
							siteMap.put(site.name, site.id);
							siteDispMap.put(site.id, site.name);
				} else {
							siteMap.put(siteUrlName, site.id);
							siteDispMap.put(site.id, site.name);
				}
				siteId=site.id;
				logger.debug(site.webUrl+"..foundsite..."+siteId);
		 }
			
			// Paging stops when the page just read is empty or has no next link; the next page is
			// fetched before the loop condition is checked.
			nextPage = siteCollectionPage.getNextPage();
			 
		if (nextPage != null) {
					siteCollectionPage = nextPage.buildRequest().get();
				}
		} while (currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);
		
		
		int processedSite=0;
		int totalsubsiteFound=0;
		Map<String, String> subsiteMap = new HashMap<String, String>();
		Map<String, String> subsiteDispMap = new HashMap<String, String>();
		for (Map.Entry<String, String> site : siteMap.entrySet()) {
			logger.debug("...iterating sit ...."+site.getKey());
			String parentSiteId=site.getValue();
			processedSite++;
			logger.debug(processedSite+"....processedSite found..."+parentSiteId);
			// Reset before each request, so that a failed request leaves null and the parent is
			// skipped instead of the previous page being read again.
			siteCollectionPage = null;
			try {
				// A Graph service or client error for one parent only skips that parent's child
				// sites.
				siteCollectionPage = graphClient.sites(parentSiteId).sites().buildRequest().get();
			} catch (GraphServiceException ee) {
				logger.error(ee.getMessage()+"...error processing site..."+parentSiteId);
			} catch (ClientException clientException) {
				logger.error(clientException.getMessage()+"...error processing site..."+parentSiteId);
			}
			
			if (siteCollectionPage==null) continue;
			do {
				currentPageVal = siteCollectionPage.getCurrentPage();
			for (Site subsiteVal : siteCollectionPage.getCurrentPage()) {
				siteId="";
				String subsiteId = subsiteVal.id;
				logger.debug("....."+subsiteVal.displayName+"..found sub site..."+subsiteId);
				
					if (!subsiteVal.webUrl.contains("sites/")) {
						 continue;
						
					}
				
					logger.debug(subsiteVal.name+"....insidennn..."+subsiteVal.displayName+"...s"+subsiteVal.description);
						String siteName=subsiteVal.name;
						String siteUrlName = StringUtils.substringAfterLast(subsiteVal.webUrl,"sites/");
					// Uses the same choice between site name and URL segment as for top-level
					// sites, but the segment is compared exactly as it appears in the URL.
					if (siteName.equalsIgnoreCase(siteUrlName)) {
						subsiteMap.put(subsiteVal.name, subsiteVal.id);
						subsiteDispMap.put(subsiteVal.id, subsiteVal.name);
				} else {
						subsiteMap.put(siteUrlName, subsiteVal.id);
						subsiteDispMap.put(subsiteVal.id, subsiteVal.name);
				}
					
					totalsubsiteFound++;
					
			}
				nextPage = siteCollectionPage.getNextPage();
				 
				if (nextPage != null) {
					siteCollectionPage = nextPage.buildRequest().get();
				}
			} while (currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);
			
		}
		
		logger.debug(subsiteMap.size()+"...after iteration...."+siteMap.size());
		// Child sites are merged into the top-level maps; a child whose key matches a top-level
		// site replaces that site's id.
		siteMap.putAll(subsiteMap);
		siteDispMap.putAll(subsiteDispMap);
		
		List<User> existingSites = userManagementService.getExistingSites(cloud.getCloudId());
		logger.debug("...after getExistingSites...."+siteMap.size());
		Set<String> userSet = new HashSet<String>();
		if (!CollectionUtils.isEmpty(existingSites)) {
			for (User user : existingSites) {
				try{
				if (user!= null) {
					userSet.add(user.getUserName());
					// Existing sites are matched against the map keys by user name, exactly and
					// case-sensitively, so a name already registered is not created again; errors
					// for a single user are ignored.
					siteMap.remove(user.getUserName());
				}
			} catch(Exception e){}
			}
		}else{
			logger.debug("....no existing sites.....");
		}
		
		
		logger.debug("...before iteration...."+siteMap.size());
		for (Map.Entry<String, String> site : siteMap.entrySet()) {
			logger.debug("...iterating sit ...."+site.getKey());
			User siteUser = new User();
			siteUser.setUserName(site.getKey());
			siteUser.setSite(true);
			siteUser.setSiteId(site.getValue());
			// A second check by site id skips sites already stored under a different name.
			User userObj = userManagementService.getUserBySiteId(cloud.getCloudId(), siteUser.getSiteId());
			if (userObj != null) {
				continue;
			}
			// A new site user gets a lower-cased copy of its name, the display name looked up by
			// site id, the active and backup flags, the STATISTICS_SP_POLICY policy name, and
			// creation and modification times as epoch-millisecond strings.
			siteUser.setUserNameLowerCase(site.getKey().toLowerCase());
			siteUser.setDisplayName(siteDispMap.get(site.getValue()));
			siteUser.setActive(true);
			siteUser.setBackupEnabled(true);
			siteUser.setSpPolicyName("STATISTICS_SP_POLICY");
			siteUser.setCreatedTimestamp(""+System.currentTimeMillis());
			siteUser.setLastModifiedTimestamp(Long.toString(System.currentTimeMillis()));
			
			userManagementService.createSite(cloud.getCloudId(), siteUser);

					
		}
				
		
	}
	
/**
 * Returns 1536 when the number of present sites for cloudId already reaches the cloud's allowed
 * SharePoint site count, else 1500; for example, 10 allowed and 10 present gives 1536, and 9
 * present gives 1500. The limit comes from the cloud argument, while the count uses the cloudId
 * argument.
 */
public int validateSPUserRestrictions(int cloudId, Cloud cloud) {	
		
		if (cloud.getNoOfSPSitesAllowed()<=userManagementService.countOfPresentSite(cloudId,true)){
			return 1536;
		}
		return 1500;
		
	}

}
