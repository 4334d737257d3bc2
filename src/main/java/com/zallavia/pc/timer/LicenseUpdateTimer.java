/*
 * Quartz job that, for each cloud, asks the license service to update that cloud's license by name
 * and logs the returned status. Once every cloud is done, it rebuilds the cloud mappings.
 */
package com.zallavia.pc.timer;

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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class LicenseUpdateTimer extends QuartzJobBean {

	private Logger logger = LogManager.getLogger(LicenseUpdateTimer.class);

	private LicenseService licenseService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	 public void setRegistry(CloudConfigRegistry registry) {
			this.registry = registry;
		}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext arg0) throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		if (clouds == null) {
			// A null cloud list means nothing to update and no mapping rebuild.
			return;
		}
		for (Cloud cloud : clouds) {
			if (registry.get(cloud.getCloudId()).isJobEnabled("licenseCheckTrigger")) {	
				;
			}else {
				logger.debug("LicenseUpdateTimer .............. disabled");
	    		// This ends the run at the first cloud with "licenseCheckTrigger" disabled, so
	    		// later clouds are not updated and reInitialiseCloudMappings is not called.
	    		return;
			}
			int licenseUpdateStatus = licenseService.updateLicenseFromZallaviaApi(cloud.getCloudName());
			logger.debug("Status After License Update =" + licenseUpdateStatus);

		}
		// Runs once per run, after the loop, and only when the loop finishes without an early
		// return.
		licenseService.reInitialiseCloudMappings();
	}

}
