/*
 * Checks pool usage for each delegated admin of every licensed cloud whose job is enabled and
 * whose customisable details name the MSP environment, and warns the cloud's admins and that
 * delegated admin by mail. executeInternal reads each admin's pool figures from ReportService,
 * works out the user percentage, and chooses between an exceeded alert and an approaching alert.
 * sendmail then builds an EmailProps for the chosen alert and passes it to CloudMailService. The
 * services come in through the setters, and the registry is also autowired. Any exception ends the
 * whole run and is only logged.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.MSPCloudOverviewElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.SimpleDateFormat;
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
 * Quartz will not start a second run of this job detail while one is still running, so two runs
 * cannot send duplicate mails.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UsageCheckerTrigger extends QuartzJobBean{

	private static Logger logger = LogManager.getLogger(UsageCheckerTrigger.class);
	
	private static final String MSP_ENV="MSP Environment Enabled";
	/**
	 * An approaching alert is sent once the user percentage reaches this value, for example 45
	 * active users out of 50 allotted.
	 */
	private static final long USER_THRESHOLD_PERCENTAGE = 90L;
	/**
	 * This is compared with the storage percent the report returns, a double, so 80.0 triggers the
	 * alert and 79.9 does not.
	 */
	private static final long STORAGE_THRESHOLD_PERCENTAGE = 80L;
	/**
	 * Either figure reaching this value selects the exceeded alert. That test comes first, so a
	 * pool at 100% users and 50% storage gets only the exceeded mail.
	 */
	private static final long MAX_PERCENT = 100L;
	private ReportService reportService;
	private LicenseService licenseService;	
	@Autowired
	CloudConfigRegistry registry;
	private UserManagementService userManagementService;
	
	private CloudMailService cloudMailService;
	/**
	 * The scheduler wiring calls these setters. The registry can also be filled by autowiring.
	 */
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}
	
	public void setCloudMailService(final CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("-------------------Inside UsageCheckerTrigger timer-------------------");
		try {
			
			List<Cloud> clouds = licenseService.getClouds(); // gets all the clouds
			for (Cloud cloud : clouds) { // iterates for all cloud
				
				//check if job is enabled for not
				if (!registry.get(cloud.getCloudId()).isJobEnabled("UsageCheckerTrigger")){
					logger.debug("UsageCheckerTrigger  ....... disabled");
					continue;
				}
				
				// Only the presence of a detail with this name matters, matched
				// case-insensitively. Its value is never read.
				boolean isMSPEnv=false;
				List<CloudCustomisableDetails> cloudCustomisableDetails=cloud.getCloudCustomisableDetails();
				for(CloudCustomisableDetails customisableDetail: cloudCustomisableDetails)
				{
					if(MSP_ENV.equalsIgnoreCase(customisableDetail.getName()))
					{
						isMSPEnv=true;
						break;
					}

				}
				logger.debug("is MSP enabled={}",isMSPEnv);
				if(isMSPEnv)
				{
				List<User> delegatedAdmins= userManagementService.getAllDelegatedAdmins(cloud.getCloudId(), cloud.getCloudName());
				//even though the msp environment is enabled, delegated admins may not be present.
				logger.debug("Number of delegatedAdmins present={}",delegatedAdmins == null ? 0 : delegatedAdmins.size());
				// A cloud with no delegated admins sends no mail in this run.
				if(delegatedAdmins!=null && delegatedAdmins.size()>0)
				{
					for(User delegatedAdmin: delegatedAdmins)
					{
                        long totalNoOfActiveUsers=0;
                        long totalNoOfUsers=0;
                        long userPercentage=0;
						logger.debug("calculating the user/storage limit reached for policyName={} whose delegated admin is={}",delegatedAdmin.getPolicyName(),delegatedAdmin.getUserName());
						MSPCloudOverviewElement mspCloudOverviewElement=reportService.getMspCloudOverviewElement(cloud, cloud.getCloudName(), delegatedAdmin, null);
						if (mspCloudOverviewElement != null) {
							totalNoOfActiveUsers=mspCloudOverviewElement.getTotalNoOfActiveUsers();
							totalNoOfUsers=mspCloudOverviewElement.getTotalNoOfUsersAlloted();
							// Integer percentage, truncated: 45 active of 50 allotted gives
							// 4500/50 = 90, while 179 of 200 gives 89, not 89.5. No users allotted
							// gives 0, as no storage allotted does.
							userPercentage= totalNoOfUsers > 0 ? (totalNoOfActiveUsers * 100L)/totalNoOfUsers : 0;
						} else {
							// no pool to check for this delegated admin
							continue;
						}
						logger.debug("current user limit percentage={}",userPercentage);
						logger.debug("current storage limit percentage={}",mspCloudOverviewElement.getTotalStoragePercent());
						 
						// The admin list is read again for each delegated admin, so every alert
						// goes to the cloud admins as they stand at that moment.
						List<User> adminList =  userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());
						// current time is passed to the mail as purge date
						long purgeDataDate=System.currentTimeMillis();
						// With users at 92% and storage at 50%, the first test fails and the
						// second passes, so an approaching alert carrying 92 and 50 is sent.
						// Storage at 100% sends the exceeded alert whatever the user figure is.
						if(userPercentage >= MAX_PERCENT || mspCloudOverviewElement.getTotalStoragePercent()>= MAX_PERCENT)
						{
							// The exceeded mail shows no percentages, so zeros are passed in their
							// place.
							sendmail(cloud, adminList, delegatedAdmin, purgeDataDate, true, totalNoOfUsers,mspCloudOverviewElement.getTotalStorageAlloted(), 0L, 0);
						}
						else if(userPercentage >= USER_THRESHOLD_PERCENTAGE || mspCloudOverviewElement.getTotalStoragePercent()>= STORAGE_THRESHOLD_PERCENTAGE)
						{
							sendmail(cloud, adminList, delegatedAdmin, purgeDataDate, false, totalNoOfUsers,mspCloudOverviewElement.getTotalStorageAlloted(), userPercentage, mspCloudOverviewElement.getTotalStoragePercent());
						}
					}
				}
				}
			}
		}catch(Exception e){
			 // One catch covers all clouds, so an exception in one cloud or in one mail skips the
			 // remaining clouds until the next trigger. Nothing is rethrown to Quartz.
			 logger.error("An exception has occurred e={}",e);
		 }
	}
	
	/**
	 * Fills one EmailProps for the alert, adds every active admin and the delegated admin as
	 * recipients, and sends the mail once for all of them.
	 */
	private void sendmail(Cloud cloud, List<User> adminList, User delegatedAdmin, long purgeDataDate, boolean isLimitExceeded, 
			              long totalUsersAlloted, String totalStorageAlloted, long userUtilizedPercent, double storageUtilizedPercent) throws Exception
	{
		try {
				EmailProps email = new EmailProps();
				email.setCloudName(cloud.getCloudName());
				List<EmailRecipent> emailRecipents = new ArrayList<>();
				EmailRecipent emailRecipent = new EmailRecipent();
				// initialize to the limit approaching alert
				email.setAction("user-storage-limit-approaching-alert");
				email.setUserPool(Long.toString(totalUsersAlloted));
				email.setStoragePool(totalStorageAlloted);
				// Only the exceeded alert carries a purge date, the current time shown as
				// day/month/year.
				if(isLimitExceeded)
				{
				  // change to the limit exceeded alert
				  email.setAction("user-storage-limit-exceeded-alert");
				  SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				  email.setPurgeDataDate(sdf.format(purgeDataDate));	
				}
				if(!isLimitExceeded)
				{
				  email.setUserPercentUtilized(String.valueOf(userUtilizedPercent)+"%");	
				  // The cast drops the fraction, so 84.7 becomes "84%", in line with the
				  // whole-number user percentage.
				  email.setStoragePercentUtilized(String.valueOf((long)storageUtilizedPercent)+"%");
				}
				
				// Inactive admins receive nothing. Because actionBy is overwritten on each pass,
				// the last active admin in the list is the one it ends up naming.
				for (User admin : adminList) {
					if (!admin.isActive())
						continue;
					email.setActionBy(admin.getUserName());
					emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(admin.getUserName());
					emailRecipent.setEmail(admin.getEmailId());
					emailRecipents.add(emailRecipent);
				}
				emailRecipent = new EmailRecipent();
				emailRecipent.setEmail(delegatedAdmin.getEmailId());
				emailRecipent.setUserName(delegatedAdmin.getUserName());
				emailRecipents.add(emailRecipent);

				if (!emailRecipents.isEmpty()) {
					logger.debug(" @@@ Before sending mail ");
					email.setRecipents(emailRecipents);
					// The link in the mail is the cloud URL from this cloud's registry entry
					// followed by the local login path.
					email.setCloudURL(registry.get(cloud.getCloudId()).getPropertyFileValueCloudUrl() + "/portal/locallogin");
					email.setUserName(delegatedAdmin.getDisplayName());
					cloudMailService.sendMail(cloud, email);
				}
		} catch (Exception e) {
			logger.error("An exception has occurred when sending a mail {}", e);
			// Rethrowing passes the failure to executeInternal's catch, which then ends the run.
			throw e;
		}
	}
}
