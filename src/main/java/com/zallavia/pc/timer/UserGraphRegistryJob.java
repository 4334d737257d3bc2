/*
 * Registers Microsoft Graph users as OneDrive and Outlook backup users on a schedule, for every
 * cloud whose customisable details carry the SMB licence entry. executeInternal returns early if
 * the scheduler shows another instance running on the same trigger, then walks the clouds from
 * licenseService and calls registerUsers for each qualifying one. registerUsers copies stored MS
 * app settings into the cloud's registry entry, builds a Graph client from the registry, and loads
 * every tenant user. For each user not yet registered for a type, it probes the user's drive or
 * mailbox, and only a successful probe leads to createGraphUser. The services arrive through
 * setters and must be set before the job first runs.
 */
package com.zallavia.pc.timer;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MSAppSetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UserGraphRegistryJob extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(UserGraphRegistryJob.class);
	
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	
	/**
	 * registerUsers writes client id, secret, tenant id and SharePoint URL onto
	 * registry.get(cloudId), and GraphClientProvider is then built from this registry, so those
	 * writes decide which tenant and credentials the client uses.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.
	 * quartz.JobExecutionContext)
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		try {
			// The loop below backs up @DisallowConcurrentExecution: it returns at the first other
			// job instance that has an equal trigger. A SchedulerException is only logged, and the
			// run then goes ahead without this check.
			List<JobExecutionContext> jobs= context.getScheduler().getCurrentlyExecutingJobs();
			if(jobs!=null && !jobs.isEmpty())
				// Skip this run if another instance of this job is already running
				for (JobExecutionContext job : jobs) {
					if(job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)){
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}
				}
		} catch (SchedulerException e1) {
				logger.debug(""+e1);
				logger.error(""+String.valueOf(e1.getCause()));
		}
			
		// Each cloud's registerUsers call has its own catch, so a Graph or service failure for one
		// cloud is logged and the remaining clouds are still processed.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			//check for SMB
			boolean isSMBLicenseEnabled = isSMBLicenseEnabled(cloud.getCloudCustomisableDetails());
			logger.debug("@@@@UserGraphRegistryJob check ..... " + isSMBLicenseEnabled);
			if (isSMBLicenseEnabled) {
				try {
					registerUsers(cloud);
				}catch(Exception e) {
					e.printStackTrace();
					logger.error(" exception in UserGraphRegistryJob ......." + e.getMessage());
					logger.trace("exception in UserGraphRegistryJob ......." + e);
				}
			}
		}
		logger.debug("@@@@UserGraphRegistryJob ended latest ..... ");
	}
	
	/**
	 * Returns true at the first non-null entry named "SMB License Enabled", compared ignoring
	 * case. Null entries are skipped, and an empty list gives false.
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
		GraphServiceClient<Request> graphClient = null;
		int cloudId = cloud.getCloudId();

		// Early validation
		if (StringUtils.isEmpty(registry.get(cloudId).getMSClientId())) {
			return;
		}

		// The pattern only requires 36 characters drawn from hex digits and '-'; a GUID such as
		// 8-4-4-4-12 hex groups passes, and hyphen positions are not checked.
		if (StringUtils.isEmpty(registry.get(cloudId).getMSTenantId())
				|| !registry.get(cloudId).getMSTenantId().matches("^[0-9a-fA-F-]{36}$")) {
			logger.debug("....invalid tenantId....." + registry.get(cloudId).getMSTenantId());

			MSAppSetting msAppSetting = userManagementService.getMSAppSettingsDetails(cloud.getCloudId());
			if (msAppSetting != null) {
				logger.debug(msAppSetting.getTenantId()+"....msAppSetting1...>"+ msAppSetting.getClientId());
				registry.get(cloudId).setMSClientId(msAppSetting.getClientId());
				registry.get(cloudId).setMSClientSecret(msAppSetting.getClientSecretKey());
				registry.get(cloudId).setMSTenantId(msAppSetting.getTenantId());
				registry.get(cloudId).setMSSharePointUrl(msAppSetting.getClientTokenURL());
				GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
				graphClient = provider.createGraphClient();
			}

			// Returns when no stored settings exist or GraphClientProvider could not build a
			// client from them.
			if (graphClient == null) {
				return; // still invalid even after fallback
			}
		}

		// With a well-formed tenant id, the stored app settings still overwrite the registry entry
		// before the client is built, so stored values win over whatever the registry held; without
		// stored settings the client is built from the registry entry as it is.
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
			GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(), registry);
			graphClient = provider.createGraphClient();
			if (graphClient == null) {
				return; // no client can be built for this cloud
			}
		}

		// Follows getNextPage until it is null, so the whole tenant's user list is held in memory
		// before any registration starts; the list is fetched once and reused for both types.
		UserCollectionPage usersPage = graphClient.users().buildRequest().get();
		List<User> allUsers = new ArrayList<>(usersPage.getCurrentPage());
		while (usersPage.getNextPage() != null) {
			usersPage = usersPage.getNextPage().buildRequest().get();
			allUsers.addAll(usersPage.getCurrentPage());
		}
		
		// The types run in order, ONEDRIVE then OUTLOOK, and each re-reads its own registered
		// users, so one principal name can be created once per type.
		List<String> types= List.of(Device.TYPE.ONEDRIVE.name(),Device.TYPE.OUTLOOK.name());
        for (String type : types) {
        	List<com.zallavia.pcbd.domain.User> existingUsers = userManagementService.getExistingGraphUsers(cloud.getCloudId(), type);
    		// Membership is tested with the exact userPrincipalName, so the match is
    		// case-sensitive.
    		Set<String> existingUserSet = new HashSet<>();
    		
  		  	if (!CollectionUtils.isEmpty(existingUsers)) {
  		    	for (com.zallavia.pcbd.domain.User u : existingUsers) {
  		    		existingUserSet.add(u.getUserName());
  		  		}
  		  	}
  		  	logger.debug(type+"..."+existingUsers.size()+"....userSet....."+existingUserSet.size());
  		  	
	         for (User graphUser : allUsers) {
	             String userPrincipalName = graphUser.userPrincipalName;
	             // A principal name with no matching user in the cloud stays allowed, and only the
	             // existence and probe checks below then apply.
	             UserElement userObj = userManagementService.getUserByUserNameOrEmail(cloud, userPrincipalName);
	             logger.debug(type+"*************uservalslatest******"+userPrincipalName);
	 			 boolean userAllowed = true;
	 				if (userObj != null) {
	 					logger.debug(type+"*************uservalslatest121******"+userObj.getUserName());
	 					
	 					// An inactive existing user is never registered for any type.
	 					if (!userObj.isActive())
	 						userAllowed = false;
	 					
	 					if (type.equals(Device.TYPE.ONEDRIVE.name()) && 
	 							(userObj != null && userObj.isOnedriveBkpEnabled())) {
	 						// one drive backup is already enabled for the user
	 						userAllowed = false;
	 					}
	 					if (type.equals(Device.TYPE.OUTLOOK.name()) && 
	 							(userObj != null && userObj.isExchangeBkpEnabled())) {
	 						// exchange online mailbox backup is already enabled for the user
	 						userAllowed = false;
	 					}

	 				}
	 				// New candidates are built from Graph fields; mail may be null for accounts
	 				// without a mailbox attribute.
	 				if (!existingUserSet.contains(userPrincipalName) && userAllowed) {
	 					com.zallavia.pcbd.domain.User newUser = new com.zallavia.pcbd.domain.User();
	 					newUser.setUserName(userPrincipalName);
	 					newUser.setUserNameLowerCase(userPrincipalName.toLowerCase());
	 					newUser.setDisplayName(graphUser.displayName);
	 					newUser.setAzureUniqueId(graphUser.id);
	 					newUser.setEmailId(graphUser.mail);
	 					logger.debug("....userandemail...." + userPrincipalName + "...mail..." + graphUser.mail);
	 				 		
	 					boolean oneDriveEnabled = false;
	 					boolean exchangeEnabled=false;
						if(type.equals(Device.TYPE.ONEDRIVE.name())) {
							// Check if OneDrive is enabled
							 try {
		                            // Any successful drive fetch counts as enabled. A 404 skips
		                            // the user at once. Other GraphServiceException or
		                            // ClientException cases leave the flag false, so the check
		                            // before creation skips the user as well.
		                            graphClient.users(graphUser.id).drive().buildRequest().get();
		                            logger.debug(" OneDrive: ENABLED");
		                            oneDriveEnabled = true;
		                       
								} catch (GraphServiceException e) {
									oneDriveEnabled = false;
									
									if (e.getResponseCode() == 404) {
										continue;
									}
									logger.debug(e.getResponseCode() + "OneDrive: DISABLED - " + e.getMessage());
								}catch(ClientException e) {
									 oneDriveEnabled = false;
								}
						}
	 					
	 					if(type.equals(Device.TYPE.OUTLOOK.name())) {
	 						try {
								logger.debug("Checking mailbox via mailFolders.delta() for userId: {}", graphUser.id);
								 // Reading the mailFolders delta succeeds only when the mailbox is
								 // reachable. Failures follow the same pattern as the OneDrive
								 // probe: 404 continues at once, and anything else leaves
								 // exchangeEnabled false.
								 var deltaPage = graphClient.users(graphUser.id).mailFolders()
						                    .delta() // Retrieves state delta instead of full list
						                    .buildRequest()
						                    .get();

						            // If we reach here, Exchange is enabled and accessible
						            deltaPage.getCurrentPage();
						            logger.debug(" Exchange: ENABLED");
						            exchangeEnabled=true;
						            logger.debug("Mailbox access success. ");
							} catch (GraphServiceException e) {
								
								logger.debug(e.getResponseCode()	+ "Mailbox access failed for userId: {} \u2014 HTTP {}", graphUser.displayName, e.getResponseCode());
								exchangeEnabled=false;
								
								if (e.getResponseCode() == 404) {
	 								continue;
	 							}
							}catch(ClientException e) {
								exchangeEnabled =false;
							}
	 					}
		 					
		 					
	 					logger.debug(type+"......user details..." + newUser.getUserName() + "....." + exchangeEnabled+"...."+oneDriveEnabled);
	 					
	 					// Only the probe for the current type runs, so the other flag stays false
	 					// here and is never consulted.
	 					if((type.equals(Device.TYPE.ONEDRIVE.name()) && !oneDriveEnabled) ||
	 							type.equals(Device.TYPE.OUTLOOK.name()) && !exchangeEnabled) 
	 						continue;
	 					
	 					newUser.setActive(true);
	 					newUser.setBackupEnabled(true);
	 					// Both timestamps are epoch milliseconds as strings, taken by separate
	 					// calls, so they can differ by a millisecond.
	 					newUser.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
	 					newUser.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
	 					// Creation is per type, so a user with both drive and mailbox gets one
	 					// record under ONEDRIVE and another under OUTLOOK.
	 					userManagementService.createGraphUser(cloud.getCloudId(), newUser,type);
	 					}
	 				}
         }
		logger.debug("User registration completed for new users.");
	}
	
	public int validateSPUserRestrictions(int cloudId, Cloud cloud) {
		// Returns 1536 when the allowed site count is at most the count from
		// countOfPresentSite(cloudId, true), else 1500. For example, 10 allowed and 10 present
		// gives 1536, while 10 allowed and 9 present gives 1500.
		if (cloud.getNoOfSPSitesAllowed() <= userManagementService.countOfPresentSite(cloudId, true)) {
			return 1536;
		} else
			return 1500;
	}
}
