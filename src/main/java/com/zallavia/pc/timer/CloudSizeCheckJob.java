/*
 * Measures each licensed cloud's storage use against its allowed size and records the result. For
 * every non-null cloud whose cloudSizeCheckTimer job is enabled, executeInternal adds up the
 * endpoint-backup overview and four per-product overviews from ReportService, each turned from a
 * formatted size string into bytes by parseSizeToBytes, and from that total derives a used
 * percentage. The cloud's limit-reached flag is changed, and ReportService told, only when the new
 * comparison disagrees with the flag already on the Cloud. The rounded percentage is then stored
 * for every checked cloud. Quartz does not run two executions of this job detail at once, and it
 * keeps the job data after each run.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.CloudOverviewElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.report.service.ReportService;

import java.util.Arrays;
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CloudSizeCheckJob extends QuartzJobBean {
    private static final Logger logger = LogManager.getLogger(CloudSizeCheckJob.class);
    /**
     * Supplies the cloud list. It is set through its setter, which QuartzJobBean can call from job
     * data before executeInternal runs; reportService below is set the same way.
     */
    private LicenseService licenseService;
    private ReportService reportService;
    
    /**
     * Per-cloud configuration, looked up by cloud id to decide whether this job runs for that
     * cloud. Spring injects it, and the setter can also set it.
     */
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
    
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        logger.debug("....Starting CloudSizeCheckJob....");
        try {
            List<Cloud> clouds = licenseService.getClouds();
            // Drops null entries so the loop can dereference each cloud. This changes the returned
            // list in place, so that list must support removal; if it does not, the exception
            // reaches the outer catch and no cloud is checked.
            clouds.removeAll(Collections.singleton(null));
            
            for (Cloud cloud : clouds) {
                int cloudId = cloud.getCloudId();
                // Skipping here leaves the cloud's flag and its stored percentage untouched for
                // this run.
                if (!registry.get(cloudId).isJobEnabled("cloudSizeCheckTimer")) {
                    logger.debug("CloudSizeCheckJob  ....... disabled");
                    continue;
                }

                // Running total in bytes across the endpoint overview and the four product
                // overviews. A missing overview or an unparsable size adds 0.
                long totalUtilized = 0;

                // Endpoint backup usage
                CloudOverviewElement endPointBkpOverview = reportService.getCloudOverviewElement(cloud, cloud.getCloudName(), "");
                if (endPointBkpOverview != null) {
                        long used = 0;
                        try {
                            used = parseSizeToBytes(endPointBkpOverview.getTotalStorageUtilized());
                            
                        } catch (NumberFormatException e) {
                            logger.debug("Invalid totalStorageUtilized in endPointBkpOverview overview for cloud " + cloud.getCloudName() + ": " + endPointBkpOverview.getTotalStorageUtilized(), e);
                        }
                        totalUtilized += used;
                    }

                // Per-product usage
                List<String> types = Arrays.asList("Sharepoint", "ODB", "OUTLOOK", "Exchange");

                // Each product type is queried on its own and its bytes added, e.g. an endpoint
                // total of 1 GB plus one product at 512 MB gives 1073741824 + 536870912 =
                // 1610612736 bytes.
                for (String productType : types) {
                    CloudOverviewElement element = reportService.getOdbCloudOverviewElement(cloud, productType);
                    if (element != null) {
                        long used = 0;
                        try {
                            used = parseSizeToBytes(element.getTotalStorageUtilized());
                        } catch (NumberFormatException e) {
                            logger.debug("Invalid totalStorageUtilized for " + productType + " in cloud " + cloud.getCloudName() + ": " + element.getTotalStorageUtilized(), e);
                        }
                        totalUtilized += used;
                    }
                }

                logger.debug("....Starting CloudSizeCheckJob3...." + totalUtilized);
         
                long allowedSize = cloud.getCloudSizeAllowed();
                double allowedPercentage = cloud.getCloudSizeAllowedPercentage();
                // Converts bytes to KB by integer division, dropping any remainder, e.g.
                // 5368709120 bytes becomes 5242880.
                if(totalUtilized > 0) {
                	totalUtilized = totalUtilized/1024;
                }

                logger.debug(allowedSize + "....Starting CloudSizeCheckJob34...." + (totalUtilized));
                // Scales allowedSize by 1024 so that it is in the same KB units, which treats
                // allowedSize as MB: 5242880 KB against an allowedSize of 10240 gives
                // 5242880*100/10485760 = 50.0. A non-positive allowedSize yields 0.0, so the limit
                // then counts as reached only if allowedPercentage is 0 or below.
                double usedPercentage = (allowedSize > 0)
                        ? ((totalUtilized * 100.0) / (allowedSize*1024))
                        : 0.0;
                
                // The check uses the unrounded value, so 79.996 against an 80 limit is not reached
                // even though 80.0 is what gets stored.
                boolean limitReached = usedPercentage >= allowedPercentage;
                logger.debug(limitReached+".......size check......"+usedPercentage+ "..allow...."+allowedPercentage);
                // Acts only on a change of state. A cloud already flagged stays flagged until
                // usage drops below the limit, and an unflagged cloud is flagged once usage
                // reaches the limit; repeated runs in the same state make no update call.
                if (cloud.isCloudSizeLimitReached()) {
                    if (!limitReached) {
                    	cloud.setCloudSizeLimitReached(false);
                        reportService.updatePGOverloadLimitAndCloud(cloudId,"50", false);
                    }
                } else {
                    if (limitReached) {
                        cloud.setCloudSizeLimitReached(limitReached);
                        reportService.updatePGOverloadLimitAndCloud(cloudId,"0", true);
                    }
                }

                // Round to 2 decimal places
                usedPercentage = Math.round(usedPercentage * 100.0) / 100.0;

                // The value was rounded to two places just above, e.g. 49.996 becomes 50.0. It is
                // stored on every run, whether or not the flag changed.
                reportService.updateUsedPercentage(cloudId, usedPercentage);

                logger.debug("Cloud: " + cloud.getCloudName() +
                        " | Total Used: " + totalUtilized +
                        " | Allowed: " + allowedSize +
                        " | Used %: " + usedPercentage +
                        " | Limit %: " + allowedPercentage +
                        " | Limit Reached: " + limitReached);
            }
        } catch (Exception e) {
        	// The catch wraps the whole loop, so an exception for one cloud ends the run for all
        	// remaining clouds. The end message below is still logged.
        	e.printStackTrace();
            logger.error("Exception in CloudSizeCheckJob: " + e.getMessage(), e);
        }

        logger.debug("....End of CloudSizeCheckJob....");
    }

    /**
     * Converts a formatted storage string like "1.09 TB", "3GB", "100 MB" to bytes.
     */
    public static long parseSizeToBytes(String sizeStr) {
        // Null, empty or blank input counts as 0 bytes.
        if (sizeStr == null || sizeStr.trim().isEmpty()) return 0;
        try {
            // Uppercasing and removing all whitespace lets "3 gb", "3GB" and "3G" reach the same
            // branch.
            String normalized = sizeStr.trim().toUpperCase().replaceAll("\\s+", ""); // remove spaces
            // Suffixes are tested from the largest unit down, with plain B last, because PB, TB,
            // GB, MB and KB all end in B too. Each step is a power of 1024 and the cast truncates
            // any fraction, e.g. "100 MB" gives 100*1048576 = 104857600.
            if (normalized.endsWith("PB") || normalized.endsWith("P")) {
                double value = Double.parseDouble(normalized.replaceAll("PB|P", ""));
                return (long) (value * 1024 * 1024 * 1024 * 1024 * 1024);
            } else if (normalized.endsWith("TB") || normalized.endsWith("T")) {
                double value = Double.parseDouble(normalized.replaceAll("TB|T", ""));
                return (long) (value * 1024 * 1024 * 1024 * 1024);
            } else if (normalized.endsWith("GB") || normalized.endsWith("G")) {
                double value = Double.parseDouble(normalized.replaceAll("GB|G", ""));
                return (long) (value * 1024 * 1024 * 1024);
            } else if (normalized.endsWith("MB") || normalized.endsWith("M")) {
                double value = Double.parseDouble(normalized.replaceAll("MB|M", ""));
                return (long) (value * 1024 * 1024);
            } else if (normalized.endsWith("KB") || normalized.endsWith("K")) {
                double value = Double.parseDouble(normalized.replaceAll("KB|K", ""));
                return (long) (value * 1024);
            } else if (normalized.endsWith("B")) {
                double value = Double.parseDouble(normalized.replace("B", ""));
                return (long) value;
            } else {
                // A bare number is taken as bytes, e.g. "512" gives 512.
                double value = Double.parseDouble(normalized); // fallback
                return (long) value;
            }
        } catch (NumberFormatException e) {
            // Text that still fails to parse is logged and counted as 0 instead of being thrown,
            // so callers receive 0 for bad input.
            logger.warn("Invalid storage size format: {}", sizeStr, e);
            return 0;
        }
    }
}
