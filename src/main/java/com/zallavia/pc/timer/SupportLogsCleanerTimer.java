/*
 * For each licensed cloud whose supportLogsCleaner job is enabled, this job reads a retention day
 * count from that cloud's supportLogsCleaner report config, falling back to 30. It then asks
 * SupportService to delete that cloud's support logs older than the count. The class annotations
 * stop Quartz from running two executions of the same job detail at once, and they store the job
 * data map again after each run. Services are injected through setters, and the registry supplies
 * the per-cloud enable flag.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.settings.service.SupportService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.report.service.ReportService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
public class SupportLogsCleanerTimer extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(SupportLogsCleanerTimer.class);

	private SupportService supportService;
	private LicenseService licenseService;
	private ReportService reportService;
	/**
	 * This is the key looked up in the per-cloud config map for the retention day count.
	 */
	public static final String NOOFDAYS="noOfDays";
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public ReportService getReportService() {
		return reportService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setSupportService(SupportService supportService) {
		this.supportService = supportService;
	}

	/**
	 * Action method to execute at specified interval for clearing old support
	 * logs.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// Default retention in days, set again for each cloud, so a cloud with no value of its
			// own never takes the value read for an earlier cloud.
			String numberOfDays="30";
			int cloudId = cloud.getCloudId();
			// A disabled cloud is skipped, not the whole run.
			if (!registry.get(cloudId).isJobEnabled("supportLogsCleaner")) {
				logger.debug("SupportLogsCleanerTimer ............ disabled");
				continue;
			}
			Map<String,Object> reportConfigProperties = reportService.getReportConfig(cloud.getCloudId(),
					"supportLogsCleaner");
			logger.debug("daysCheck" + numberOfDays);
			if(!CollectionUtils.isEmpty(reportConfigProperties)) {
				logger.debug("daysCheck" + numberOfDays);
				// A non-empty config map must hold a noOfDays entry, because its value's
				// toString() is called directly.
				String numberOfDaysFromDb = reportConfigProperties.get(NOOFDAYS).toString();
				if(StringUtils.isNotEmpty(numberOfDaysFromDb)) {
					logger.debug("daysCheck" + numberOfDaysFromDb);
					numberOfDays=numberOfDaysFromDb;
				}
			}
			
			logger.debug("Job started cleaning the old support logs older than : " + numberOfDays);

			// isNumeric accepts only digit strings, so a value such as -5, 7.5 or one with spaces
			// skips deletion for this cloud, while 030 parses to 30. A digit string too large for
			// an int still passes this check, and then parseInt throws.
			if (!StringUtils.isEmpty(numberOfDays) && StringUtils.isNumeric(numberOfDays)) {
				logger.debug("Job started cleaning the old support logs older than : " + numberOfDays);
				supportService.deleteOldSupportLogs(cloudId, Integer.parseInt(numberOfDays));
			}

		}

	}

}
