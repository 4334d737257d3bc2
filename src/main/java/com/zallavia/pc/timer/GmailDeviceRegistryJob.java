/*
 * Quartz job that, for each cloud the license service returns, creates Gmail or Google Drive
 * devices for users who have none of that product type. It first scans the scheduler's running
 * jobs and stops if another job instance is running on the same trigger. A cloud gets the Gmail
 * pass when its customisable details hold an entry named "Gmail Backup Enabled", and the Drive
 * pass when one is named "GDRIVE Backup Enabled". The two passes are independent. Each device is
 * named from the user name and type, and it is registered only when no device with that name
 * exists in the cloud. A statistic is saved when registration succeeds.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not run two executions of this job's JobDetail at once, and it stores the JobDataMap
 * back after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class GmailDeviceRegistryJob extends QuartzJobBean implements Job {

	
	  private static Logger logger = LogManager.getLogger(GmailDeviceRegistryJob.class);
	  
	  private LicenseService licenseService;

	  private UserManagementService userManagementService;
	  
	
	/**
	 * Per-cloud configuration looked up by cloud id; here it only supplies the brevity-logging
	 * flag given to BaseController.printLogs.
	 */
	@Autowired
	CloudConfigRegistry registry;
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	  @Autowired
	  private DeviceManagementService deviceManagementService;

	   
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
	   * Called by Quartz on each firing. Clouds are handled one at a time, Gmail pass before Drive
	   * pass, each in its own try, so a failure in one pass does not stop the other pass or later
	   * clouds.
	   */
	  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		    logger.debug("@@@@GmailDeviceRegistryJob started ..... ");
		    
		    try {
		        Scheduler scheduler = context.getScheduler();
		        List<JobExecutionContext> currentJobExecutionContexts = scheduler.getCurrentlyExecutingJobs();

		        Iterator<JobExecutionContext> iterator = null;

		        // A null or empty list of running jobs skips the check, and processing continues.
		        if (!(currentJobExecutionContexts == null || currentJobExecutionContexts.isEmpty())) {
		            iterator = currentJobExecutionContexts.iterator();
		            while (iterator.hasNext()) {

		                JobExecutionContext jobExecutionContext = iterator.next();

		                // Note we exclude the current job
		                if (jobExecutionContext.getTrigger().equals(context.getTrigger()) && 
		                		!jobExecutionContext.getJobInstance().equals(this)){
		                	// The same trigger with a different job instance means another
		                	// execution of this schedule is in progress, so this run ends before
		                	// touching any cloud.
		                	logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "
		    				+ this);
		                    return;
		                    
		                }
		            }
		        }

		    } catch (SchedulerException e1) {
		    	// A scheduler failure during the check is only logged; the run then goes on as if
		    	// no other instance were running.
		    	logger.debug(""+e1);
		    	logger.error(""+String.valueOf(e1.getCause()));
		    }
		    
		    List<Cloud> clouds = licenseService.getClouds();
		    
		    for(Cloud cloud : clouds) {
				    	
				    	boolean isEnabled = isGmailEnabled(cloud);
				    	// deviceType starts as the Gmail product string and is overwritten only
				    	// when the Drive pass runs.
				    	String deviceType = Device.TYPE.GMAIL.getProduct();
				    			    	
				    	 if(isEnabled) {	
						    try {
						      logger.debug("@@@@GmailDeviceRegistryJob started ..... ");
						     
						      
						      registerDevices(cloud,deviceType);

						      logger.debug("@@@@GmailDeviceRegistryJob ended ..... ");
						    } catch (Exception e) {
						      logger.error(" exception in GmailDeviceRegistryJob ......." + e.getMessage());
						      logger.trace("exception in GmailDeviceRegistryJob ......." + e);
						    }
				    	 }
				    	
				    	  
				    	 isEnabled = isGoogleDriveEnabled(cloud);
					    			    	
					    	 if(isEnabled) {	
					    		deviceType = Device.TYPE.GOOGLEDRIVE.getProduct();
							    try {
							      logger.debug("@@@@GdriveDeviceRegistryJob started ..... ");
							     
							      
							      registerDevices(cloud,deviceType);

							      logger.debug("@@@@GdriveDeviceRegistryJob ended ..... ");
							    } catch (Exception e) {
							      logger.error(" exception in GdriveDeviceRegistryJob ......." + e.getMessage());
							      logger.trace("exception in GdriveDeviceRegistryJob ......." + e);
							    }
					    	 }
				    	 
				      }

			
		  }

		/**
		 * Returns true at the first detail named "Gmail Backup Enabled", ignoring case. Only the
		 * name is compared, not any value the detail carries. Null entries are removed from the
		 * list the cloud returns before the scan, and an empty list gives false.
		 */
		private boolean isGmailEnabled(Cloud cloud) {
			
			boolean isEnabled = false;
			List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
			list.removeAll(Collections.singleton(null));
			if (!CollectionUtils.isEmpty(list)) {
				for (CloudCustomisableDetails cpd : list) {
					if (cpd != null && !StringUtils.isEmpty(cpd.getName())) {

						if ("Gmail Backup Enabled"
								.equalsIgnoreCase(cpd.getName())) {
							isEnabled = true;
							break;
						}

					}
				}

			}

			return isEnabled;
		}
		
		/**
		 * Same scan as isGmailEnabled, but it matches "GDRIVE Backup Enabled".
		 */
		private boolean isGoogleDriveEnabled(Cloud cloud) {
			
			boolean isEnabled = false;
			List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
			list.removeAll(Collections.singleton(null));
			if (!CollectionUtils.isEmpty(list)) {
				for (CloudCustomisableDetails cpd : list) {
					if (cpd != null && !StringUtils.isEmpty(cpd.getName())) {

						if ("GDRIVE Backup Enabled"
								.equalsIgnoreCase(cpd.getName())) {
							isEnabled = true;
							break;
						}

					}
				}

			}

			return isEnabled;
		}
		
		
		/**
		 * Looks up the cloud's users who have no device of the given product type and tries to
		 * register one for each. Null users are skipped. Each user runs in its own try, so one
		 * failure does not stop the rest.
		 */
		private void registerDevices(Cloud cloud,String deviceType) {
			List<User> usersWithoutDeviceList = userManagementService.getUsersWithoutDevicesBasedOnProductType(cloud.getCloudId(),deviceType);
		
			if (!CollectionUtils.isEmpty(usersWithoutDeviceList)) {
				for (User user : usersWithoutDeviceList) {
					try {
						if (user != null) {
							String userName = user.getUserName();
							// The user name is followed by the type in parentheses, so user alice
							// with type T gives "alice(T)".
							String deviceName = userName + "(" + deviceType + ")";

							// checking same device with different user
							Device device = deviceManagementService.getDeviceByName(cloud.getCloudId(), cloud.getCloudName() ,deviceName);
							// A null lookup means no device in the cloud has this name; otherwise
							// the name is already taken and the user is only logged.
							if (device == null) {

								registerDeviceForUserGmail(user,cloud,deviceName,deviceType);
								
								logger.debug(
										user.getUserName() + " %%%%%%% user process completed completed..." + user.getEmailId());
								

							} else {
								BaseController.printLogs("..device already registered for diff user check for same userNamae ...."
												+ userName, registry.get(cloud.getCloudId()).isBrevityLogging());
							}
						}
					} catch (Exception e) {
						logger.error("exception inside BackupUploadJob .... " + e.getMessage());
						logger.trace("exception inside BackupUploadJob ...." + e);
					}
				}
			}

		}
		
		/**
		 * Registers the device as automatic, using the user's email id. The UUID is the MD5 of
		 * user name plus device name, so the same user and type always give the same UUID. The
		 * statistic is saved only when registration reports success. Exceptions are logged and
		 * swallowed, so callers never see a failure.
		 */
		public void registerDeviceForUserGmail(User user, Cloud cloud,String deviceName,String deviceType) {
			try {
				String userName = user.getUserName();
				BaseController.printLogs("Processing1 " + userName, registry.get(cloud.getCloudId()).isBrevityLogging());
				// A null or empty user name skips registration entirely.
				if (!StringUtils.isEmpty(user.getUserName())) {
					DeviceElement deviceElement = new DeviceElement();
					String deviceUUID = MD5Generator.generateMD5OfString(userName + deviceName);
					deviceElement.setDeviceUUID(deviceUUID);
					deviceElement.setDeviceName(deviceName);
					deviceElement.setUserName(userName);
					// The product type string fills both the OS type and the device type.
					deviceElement.setOsType(deviceType);
					deviceElement.setDeviceType(deviceType);
					
					boolean isRegistered = deviceManagementService.registerGmailBkpDevice(cloud,deviceElement,"AUTO",user.getEmailId());
					if (isRegistered) {
						deviceManagementService.saveStatisticToDatabase(cloud.getCloudId(), cloud.getCloudName(),
								" registered a "+deviceType +" Device ", "Auto", userName,
								"Portal", System.currentTimeMillis(), PCActionTypes.LOGIN.getActionTypeValue());
					}

				}
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception inside Gsuite device registration" + e.getMessage());
			}

		}

}
