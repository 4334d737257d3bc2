/*
 * Runs as a Quartz job that, for each cloud whose mspCloudCapCheckTimer job is enabled, compares
 * the storage, user and server usage totalled from backup policies with the caps held on the
 * Cloud. percent turns each pair into a truncated whole percentage, and if any of the three is
 * above 80, sendMail mails the caps and all three percentages to every active admin of the cloud.
 * The check and the mail text both use percent, so the mailed figures match the ones that
 * triggered the mail.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bp.service.BackupPolicyService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.CloudCapParameter;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz never runs two instances of this job detail at once, and its job data map is saved after
 * each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MspCloudCapCheckTimer extends QuartzJobBean {

  /*
   * defining the threshold as 80% so that when the limits exceed this configured
   * threshold the mail will be initiated for the cloud admins.
   */
  private static final int USER_THRESHOLD = 80;
  /**
   * Each limit is compared only with its own threshold, so the three can be changed independently.
   */
  private static final int STORAGE_THRESHOLD = 80;
  private static final int SERVER_THRESHOLD = 80;
  
  /**
   * Per-cloud configuration, read here by cloud id only for the job-enabled flag.
   */
  @Autowired
  CloudConfigRegistry registry;
  
  
  
  public void setRegistry(CloudConfigRegistry registry) {
	this.registry = registry;
}

	private static Logger logger = LogManager.getLogger(MspCloudCapCheckTimer.class);
	private BackupPolicyService backupPolicyService;
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	
	
	public BackupPolicyService getBackupPolicyService() {
		return backupPolicyService;
	}

	public void setBackupPolicyService(BackupPolicyService backupPolicyService) {
		this.backupPolicyService = backupPolicyService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	/**
	 * Any exception, including one rethrown by sendMail, lands in the single catch and ends the
	 * run, so later clouds are not checked until the next firing.
	 */
	@Override
	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		try {
			logger.debug("Starting MSP cloud cap check timer");
			List<Cloud> clouds = licenseService.getClouds();			
			for(Cloud cloud : clouds ) {
				int cloudId = cloud.getCloudId();
				  if(!registry.get(cloudId).isJobEnabled("mspCloudCapCheckTimer")) {
					  logger.debug("mspCloudCapCheckTimer  ....... disabled");
			          continue;
			        }
				// Every enabled cloud costs one backup-policy calculation, even when it turns out
				// to be under all three thresholds.
				long cloudUserCap = cloud.getNoOfBackupUsersAllowed();
				long cloudStorageCap = cloud.getCloudSizeAllowed();
				long cloudServerCap = cloud.getNoOfServerUsersAllowed();
				CloudCapParameter customersAssetParameter  = backupPolicyService.mspCalculateBackupPoliciesParameter(cloudId);
				logger.debug("The total storage count={}, user count={}, server count={}", customersAssetParameter.getStorageSizeInMb(),
						customersAssetParameter.getUserCount(),customersAssetParameter.getServerCount());
				logger.debug("The allowed storage count={}, user count={}, server count={}", cloudStorageCap,
						cloudUserCap,cloudServerCap);
				logger.debug("The percentages of storage={}, user={}, server={}", percent(customersAssetParameter.getStorageSizeInMb(), cloudStorageCap),
						percent(customersAssetParameter.getUserCount(), cloudUserCap),percent(customersAssetParameter.getServerCount(), cloudServerCap));				
				// Percentages use integer division, so they are truncated. 805 of 1000 MB gives
				// 80, which stays silent; 810 gives 81, which sends a mail. The cloud is skipped
				// only when all three are at or below 80. A cap of 0 is no cap and gives 0.
				if (percent(customersAssetParameter.getStorageSizeInMb(), cloudStorageCap) <= STORAGE_THRESHOLD
						&& percent(customersAssetParameter.getUserCount(), cloudUserCap) <= USER_THRESHOLD 
								&& percent(customersAssetParameter.getServerCount(), cloudServerCap) <= SERVER_THRESHOLD) {
					continue;
				}
				// The constructor takes storage, server and user in that order; sendMail reads the
				// values back through the getters as the caps, using the same type that holds the
				// usage.
				CloudCapParameter cloudCapParameter = new CloudCapParameter(cloudStorageCap,cloudServerCap,cloudUserCap);
				sendMail(cloud,customersAssetParameter,cloudCapParameter);
			}
		} catch (Exception e) {
			logger.error("There is an exception while running the job e=", e);
		}
	}
	
	
	private void sendMail(final Cloud cloud,CloudCapParameter customersAssetParameter, CloudCapParameter cloudCapParameter) {
		// Admins are fetched before the try, so a failure here reaches executeInternal without the
		// error log below.
		List<User> adminList = userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());		
			try{
				EmailProps email = new EmailProps();
				email.setCloudName(cloud.getCloudName());				
				List<EmailRecipent> emailRecipents = new ArrayList<>();
				EmailRecipent emailRecipent=new EmailRecipent();
				email.setAction("cloud-cap-threshold-exceed");	
				// The pool fields carry the caps, and the percent fields below carry usage against
				// them with a % sign added, so 900 used of 1000 gives "90%".
				email.setUserPool(Long.toString(cloudCapParameter.getUserCount()));
				email.setStoragePool(Long.toString(cloudCapParameter.getStorageSizeInMb()));
				email.setServerPool(Long.toString(cloudCapParameter.getServerCount()));
				email.setCloudName(cloud.getCloudName());
				email.setUserPercentUtilized(String.valueOf(percent(customersAssetParameter.getUserCount(), cloudCapParameter.getUserCount()))+"%");
				email.setStoragePercentUtilized(String.valueOf(percent(customersAssetParameter.getStorageSizeInMb(), cloudCapParameter.getStorageSizeInMb()))+"%");
				email.setServerPercentUtilized(String.valueOf(percent(customersAssetParameter.getServerCount(), cloudCapParameter.getServerCount()))+"%");
				
				// Inactive admins are skipped; if no active admin is left, nothing is sent for
				// this cloud.
				for (User user : adminList) {
					if(!user.isActive()) {
						continue;
					}
					emailRecipent=new EmailRecipent();
					emailRecipent.setUserName(user.getUserName());
					emailRecipent.setEmail(user.getEmailId());
					emailRecipents.add(emailRecipent);
				}
				if(!emailRecipents.isEmpty()) {
					logger.debug(" @@@ Before sending mail ");
					email.setRecipents(emailRecipents);
					cloudMailService.sendMail(cloud,email);
				}
			}catch (Exception e) {
				logger.error("An exception has occurred when sending a mail {}", e);
				// The exception is rethrown after logging, so executeInternal's catch logs it a
				// second time and stops the run.
				throw e;
			}
		
	}

	// used as a whole percentage of cap, truncated; a cap of 0 or less is no cap
	private static long percent(long used, long cap) {
		// Usage above the cap gives more than 100, so 1200 used of 1000 is 120.
		return cap > 0 ? (used * 100) / cap : 0;
	}
}
