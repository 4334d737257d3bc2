/*
 * Quartz job that handles clouds with the autoUserSyncFromADTimerTrigger job enabled in their
 * config and an 'LDAP Enabled' detail. For each such cloud it first syncs the attributes of
 * existing users and then migrates users from the directory. Clouds come from the license service,
 * and the services are set through setters while the registry is also autowired. The annotations
 * keep job data between runs and stop runs from overlapping.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UsersSyncFromADTimer extends QuartzJobBean {
	private Logger logger = LogManager.getLogger(UsersSyncFromADTimer.class);

	private LicenseService licenseService;
	private UserManagementService managementService;
	private LdapService ldapService;
	@Autowired
	CloudConfigRegistry registry;

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Clouds are processed in list order, and nothing here catches exceptions, so a failure in any
	 * service call ends the run for all remaining clouds.
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job UsersSyncFromADTimer .... ");

		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// registry.get must return a config for every cloud id; clouds whose config has this
			// job switched off are skipped.
			if (!registry.get(cloud.getCloudId()).isJobEnabled("autoUserSyncFromADTimerTrigger")) {
				logger.debug("UsersSyncFromADTimer ............. disabled");
				continue;
			}

			boolean isLdapEnabledForCloud = isLdapEnabledForCloud(cloud);
			if(isLdapEnabledForCloud) {
				// syncing attributes of existing users
			managementService.syncExistingUsersAttributes(cloud);

			// migrating users from AD
			ldapService.autoMigrateUsersFormAD(cloud);
			}else {
				logger.debug("Ad is not enabled...");
			}

		}

		logger.debug("   end of job UsersSyncFromADTimer .... ");

	}

	/**
	 * Matches the name 'LDAP Enabled' in any letter case. Nulls are removed in place first, so the
	 * loop needs no element null check, and a detail with a null name simply does not match.
	 */
	private boolean isLdapEnabledForCloud(Cloud cloud) {
		boolean isLdapEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
					if ("LDAP Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isLdapEnabled = true;
						break;
					}
				}
			}
		return isLdapEnabled;
	}

	public void setLdapService(LdapService ldapService) {
		this.ldapService = ldapService;
	}

}
