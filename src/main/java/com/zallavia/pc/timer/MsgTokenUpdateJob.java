package com.zallavia.pc.timer;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import okhttp3.Request;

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

/*
 * This class checks the O365 token of each cloud and updates it when it is rejected
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MsgTokenUpdateJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(MsgTokenUpdateJob.class);

	private LicenseService licenseService;
	private PciAuthorizationTokensService pciAuthorizationTokensService;
    
    @Autowired
    CloudConfigRegistry registry;
    
    
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}


	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setPciAuthorizationTokensService(PciAuthorizationTokensService pciAuthorizationTokensService) {
		this.pciAuthorizationTokensService = pciAuthorizationTokensService;
	}

	/**
	 * Checks, for each cloud, that the O365 token is still accepted by calling Graph, and
	 * refreshes it on a 401.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
			// Returns without work if another instance of this job is running for the same
			// trigger. If the scheduler cannot be asked, the error is logged and the run
			// continues.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						if (!job.getJobInstance().equals(this)) {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

		List<Cloud> clouds = licenseService.getClouds();
		/*All the clouds are iterated to find the detail of each cloud.*/
		for (Cloud cloud : clouds) {
			/*This is to get the access token for O365 of each cloud*/

			String accessToken = pciAuthorizationTokensService.getAccessTokenForODBBackup(cloud.getCloudId());

			if (accessToken == null) {
				logger.error("....Token not mapped....");
				continue;
			}
			try {
				GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(),registry);
				GraphServiceClient<Request> graphClient = provider.createGraphClient();
				/* The below request checks whether the token is still accepted */
				graphClient.users().buildRequest().get();
			} catch (GraphServiceException ge) {
				logger.error(" ... error trying to get token ..." + ge.getResponseCode());
				
				// Only 401 triggers a refresh. After a successful refresh, the same request is
				// repeated to confirm the new token; a failure of either is logged, and the next
				// cloud is still checked.
				if (ge.getResponseCode() == 401) {
					try {
						/*if the O365 throws the unauthorised error then it calls updateTokenForODBBackup to update the
						 * token.*/
						boolean updateToken = pciAuthorizationTokensService.updateTokenForODBBackup(cloud.getCloudId());
						if (updateToken) {
							accessToken = pciAuthorizationTokensService.getAccessTokenForODBBackup(cloud.getCloudId());

							GraphClientProvider provider = new GraphClientProvider(cloud.getCloudId(),registry);
							GraphServiceClient<Request> graphClient = provider.createGraphClient();
							graphClient.users().buildRequest().get();
							logger.debug(" ...updated token  successfully...");
						}
					} catch (Exception e) {
						logger.error(".... exception after token refresh......" + e.getMessage());
					}
				} else {
					// A 404 is logged; any other response code gets only the log line above.
					if (ge.getResponseCode() == 404) {
						logger.error("... not able to access resource .... ");
					}
				}

			} catch (Exception ee) {
				logger.error(".... exception......" + ee.getMessage());
			}
		}
	}
}
