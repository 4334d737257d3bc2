/*
 * Deletes crawl status records older than one day for every licensed cloud whose
 * crawlStatusCleanerTrigger job is enabled. The cutoff is worked out per cloud as the current time
 * minus one day and is passed with the cloud id to the crawl delegate service. Quartz does not run
 * two executions of this job detail at once.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.rf.delegate.CrawlDelegateServiceAsync;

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
public class CrawlStatusCleanerTimer extends QuartzJobBean{

    private static Logger logger = LogManager.getLogger(CrawlStatusCleanerTimer.class);
    /**
     * Performs the deletions; like licenseService, it is set through its setter.
     */
    private CrawlDelegateServiceAsync crawlDelegateServiceAsync;
    private LicenseService licenseService;
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY_TIME_PERIOD = 86400000; // one day
    
    @Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    	// The catch wraps the whole loop, so a failure on one cloud, or a null cloud list, ends
    	// the run for all remaining clouds, and only the exception message is logged.
    	try {
    		List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
				if (!registry.get(cloud.getCloudId()).isJobEnabled("crawlStatusCleanerTrigger")) {
					logger.debug("crawlStatusCleanerTrigger ............ disabled");
					continue;
				}
				logger.debug("Running crawl status cleaner for cloud : " + cloud.getCloudName());
				long currentTimestamp = System.currentTimeMillis();
				long beforeTimestamp = currentTimestamp - ONE_DAY_TIME_PERIOD;
				crawlDelegateServiceAsync.deleteCrawlStatusListBeforeTimestamp(cloud.getCloudId(), beforeTimestamp);
			}

		} catch (Exception e) {
			logger.error("Exception trying to cleanup crawl status"+e.getMessage());
		}  
    }

    public CrawlDelegateServiceAsync getCrawlDelegateServiceAsync() {
        return crawlDelegateServiceAsync;
    }

    public void setCrawlDelegateServiceAsync(CrawlDelegateServiceAsync crawlDelegateServiceAsync) {
        this.crawlDelegateServiceAsync = crawlDelegateServiceAsync;
    }
    
    public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
}
