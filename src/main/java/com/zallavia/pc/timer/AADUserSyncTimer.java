/*
 * Quartz job that refreshes directory user attributes and then syncs groups for each cloud whose
 * registry has 'autoUserSyncFromADDTimerTrigger' enabled. The cloud's graph flag picks one of two
 * attribute-sync calls. The login mode from the cloud's identity-provider settings then picks at
 * most one group sync: Google, Okta or OneLogin. Services come through setters and the registry
 * through autowiring, and concurrent runs are disallowed. No exception is caught here, so one
 * thrown for a cloud ends the run for every cloud after it.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AADUserSyncTimer extends QuartzJobBean {

  private Logger logger = LogManager.getLogger(AADUserSyncTimer.class);

  private LicenseService licenseService;
  private AADManagementService aadManagementService;
  @Autowired
  CloudConfigRegistry registry;
  
  public void setRegistry(CloudConfigRegistry registry) {
    this.registry = registry;
  }

  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }


  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    logger.debug("  .. start of job UsersSyncFromADDTimer .... ");
    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {
      
      if (!registry.get(cloud.getCloudId()).isJobEnabled("autoUserSyncFromADDTimerTrigger")) {
        logger.debug("AADUserSyncTimer ............. disabled");
        continue;
      }
      logger.debug("...New newgraph enabled ..." + cloud.getGraphAADEnabled());
      // Only a flag value of exactly 1 uses the newer attribute sync; 0 or any other value falls
      // back to synUserAttributes.
      if (cloud.getGraphAADEnabled() == 1) {
        aadManagementService.syncNewUserAttributes(cloud);
      } else {
        aadManagementService.synUserAttributes(cloud);
      }
      IdentityProviderSettingsElement aadCredentials =
          aadManagementService.getAADCredentials(cloud.getCloudId());
      // The mode is compared ignoring case, so "okta" matches the Okta branch; the three names
      // differ, so at most one group sync runs, and any other mode skips group sync. getLoginMode
      // must not return null here.
      if (aadCredentials.getLoginMode().equalsIgnoreCase("Google")) {
        aadManagementService.syncGmailGroups(cloud);
      }
      if (aadCredentials.getLoginMode().equalsIgnoreCase("Okta")) {
        aadManagementService.syncOktaGroups(cloud);
      }
      if (aadCredentials.getLoginMode().equalsIgnoreCase("OneLogin")) {
        aadManagementService.syncOneLoginGroups(cloud);
      }

    }
    logger.debug("   end of job UsersSyncFromADDTimer .... ");
  }


  /**
   * Removes null entries from the cloud's own details list, which changes that list for every
   * later caller. It then returns true on the first name equal, ignoring case, to "Gmail Backup
   * Enabled"; an empty list gives false.
   */
  private boolean isGmailEnabled(Cloud cloud) {
    boolean isGmailEnabled = false;
    List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
    list.removeAll(Collections.singleton(null));
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
          if ("Gmail Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
            isGmailEnabled = true;
            break;
          }
        }
      }
    }
    return isGmailEnabled;
  }

  /**
   * Same check as isGmailEnabled, with the name "GDRIVE Backup Enabled"; it also strips nulls from
   * the cloud's list in place.
   */
  private boolean isGdriveEnabled(Cloud cloud) {
    boolean isGdriveEnabled = false;
    List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
    list.removeAll(Collections.singleton(null));
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
          if ("GDRIVE Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
            isGdriveEnabled = true;
            break;
          }
        }
      }
    }
    return isGdriveEnabled;
  }

  public AADManagementService getAadManagementService() {
    return aadManagementService;
  }

  public void setAadManagementService(AADManagementService aadManagementService) {
    this.aadManagementService = aadManagementService;
  }

  public LicenseService getLicenseService() {
    return licenseService;
  }
}
