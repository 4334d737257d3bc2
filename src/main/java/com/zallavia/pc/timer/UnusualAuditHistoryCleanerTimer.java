/*
 * Deletes unusual-activity audit records for each cloud as a Quartz job, keeping 30 days of
 * records or the cloud's configured audit-log retention when that is longer. For each cloud from
 * LicenseService it checks the job switch in CloudConfigRegistry, computes the cutoff as the
 * current time minus the period, and passes that cutoff to AuditHistoryService.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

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
 * This class does the job of deleting the UnusualAuditHistory records which are older
 * than 30 days, or than the configured audit log retention if that is longer.
 * This implements Quartz <code>Job</code> interface and uses injector provided by
 * Spring-Quartz integration.
 * 
 * 
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UnusualAuditHistoryCleanerTimer extends QuartzJobBean {

	private static Logger logger = LogManager
			.getLogger(UnusualAuditHistoryCleanerTimer.class);
	private LicenseService licenseService;
	private AuditHistoryService auditHistoryService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	/**
	 * 30 days in milliseconds, 2,592,000,000; this exceeds the int range, so the long literal at
	 * the front keeps the product from overflowing.
	 */
	private static final long THIRTY_DAYS_TIME_PERIOD = 30L*24 * 60 * 60 * 1000;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setAuditHistoryService(
			AuditHistoryService auditHistoryService) {
		this.auditHistoryService = auditHistoryService;
	}


	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();
			// Skips clouds whose configuration disables this job by name.
			if (!registry.get(cloudId).isJobEnabled("UnusualAuditHistoryCleanerTimer")) {
				logger.debug("UnusualAuditHistoryCleanerTimer ........ disabled");
				continue;
			}
			logger.debug("UnusualAuditHistoryCleanerTimer ........ Enabled");
			long daysPeriod = THIRTY_DAYS_TIME_PERIOD;
			if(registry.get(cloudId).getDaysToKeepAuditLog()>30){
				// Only a retention above 30 days replaces the default; for example, 45 days gives
				// 24L*60*60*1000*45 = 3,888,000,000 ms, while 10 days keeps 30 days. The leading
				// long again prevents int overflow.
				daysPeriod =  24L * 60 * 60 * 1000 * registry.get(cloudId).getDaysToKeepAuditLog() ;
			}
			
			auditHistoryService.deleteUnusualActivityRecordsBasedOnTimeStamp(cloud.getCloudId(),
					cloud.getCloudName(), System.currentTimeMillis()
							- daysPeriod);
			
		}

	}
}
