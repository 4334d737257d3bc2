/*
 * Removes authorization tokens for every user of each cloud whose registry entry enables this job.
 * A run first asks the Quartz scheduler for its currently executing jobs and returns early if a
 * different job instance is running under the same trigger; if that list cannot be read, the error
 * is only logged and the run goes on. It then reads clouds from the license service and users from
 * the user management service, and hands each user to the authorization service for two deletion
 * calls. The three services arrive through setters and must be set before the first run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AuthorizationTokenCleanerTimer extends QuartzJobBean {
	private Logger logger = LogManager.getLogger(AuthorizationTokenCleanerTimer.class);

	private LicenseService licenseService;
	private AuthorizationService authorizationService;
	private UserManagementService managementService;

	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			// This check works alongside @DisallowConcurrentExecution: the current run always
			// matches its own trigger, so only a different instance on the same trigger causes the
			// skip.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty())
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())
							&& !job.getJobInstance().equals(this)) {
						logger.debug(
								"There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						// Returning here ends the run before any cloud is read, so nothing is
						// deleted in this firing.
						return;
					}
				}

		} catch (SchedulerException e) {

			// The exception is only logged and control falls through to the cleanup, so a failed
			// scheduler query never stops the run.
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}
		logger.debug("   start of job AuthorizationTokenCleanerTimer .... ");
		List<Cloud> clouds = this.licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// A cloud with this job disabled is skipped; clouds later in the list are still cleaned.
			if (!(registry.get(cloud.getCloudId()).isJobEnabled("authorizationTokenCleanerTimerTrigger"))) {
				logger.debug("AuthorizationTokenCleanerTimer ........... disabled");
				continue;
			}
			// The returned list is dereferenced at once for its size, so the service must return a
			// list and not null.
			List<User> users = managementService.getAllUsersDetails(cloud.getCloudId(), cloud.getCloudName(), false);
			logger.debug("   after getall users  .... " + users.size());
			for (User user : users) {
				// Each user gets two deletion calls in fixed order: the expired-token call, which
				// also receives the whole Cloud, then the limited-validity call. There is no
				// try/catch, so an exception ends the run and leaves later users and clouds
				// untouched.
				this.authorizationService.deleteAllExpiredTokensByUserBasedOnDevicesAllowed(cloud.getCloudId(),
						cloud.getCloudName(), user, cloud);
				this.authorizationService.deleteAllLimitedValiditoryPeriodTokens(cloud.getCloudId(), cloud.getCloudName(),
						user);
			}
		}

		logger.debug("   end of job AuthorizationTokenCleanerTimer .... ");
	}
}
