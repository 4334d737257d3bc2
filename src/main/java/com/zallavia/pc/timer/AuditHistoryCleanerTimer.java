/*
 * Quartz job that deletes old audit history for each cloud with 'auditCleanerTimerTrigger'
 * enabled. It works out a cutoff of the current time minus the retention period and passes it to
 * the audit service with the cloud's id and name.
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AuditHistoryCleanerTimer extends QuartzJobBean {
  private static Logger logger = LogManager.getLogger(AuditHistoryCleanerTimer.class);
  @Autowired
  CloudConfigRegistry registry;
  private LicenseService licenseService;
  private AuditHistoryService auditHistoryService;
  /**
   * 30 days in milliseconds, 2,592,000,000. The int product 30*24*60*60 = 2,592,000 fits, and the
   * final 1000L makes the result a long.
   */
  private final static long THIRTY_DAYS_TIME_PERIOD = 30 * 24 * 60 * 60 * 1000L;

  public void setRegistry(CloudConfigRegistry registry) {
    this.registry = registry;
  }

  public void setAuditHistoryService(AuditHistoryService auditHistoryService) {
    this.auditHistoryService = auditHistoryService;
  }

  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    
    
    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {
      // Reset for every cloud so that one cloud's longer retention does not carry over to the
      // next.
      long daysPeriod = THIRTY_DAYS_TIME_PERIOD;

      int cloudId = cloud.getCloudId();
      
      if (!registry.get(cloudId).isJobEnabled("auditCleanerTimerTrigger")) {
        logger.debug("AuditHistoryCleanerTimer ........ disabled");
        continue;
      }
      
      // Retention only ever grows past 30 days: a setting of 30 or less, including 0 or a negative
      // value, keeps the 30-day period. For 90 the period is 90 × 86,400,000 = 7,776,000,000 ms,
      // and the leading 1000L keeps the product in long arithmetic.
      if (registry.get(cloudId).getDaysToKeepAuditLog() > 30) {
        daysPeriod = 1000L * 60 * 60 * 24 * registry.get(cloudId).getDaysToKeepAuditLog();
      }
      // The cutoff is in epoch milliseconds, so it is the current time minus daysPeriod.
      auditHistoryService.cleanAuditHistoryByTimeStamp(cloud.getCloudId(), cloud.getCloudName(),
          System.currentTimeMillis() - daysPeriod);
    }
  }
}
