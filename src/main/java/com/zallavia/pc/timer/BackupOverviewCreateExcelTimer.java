/*
 * Asks the report service to build the backup overview Excel workbook for each licensed cloud
 * whose backupOverviewExcelTrigger switch is on. Each call gets a fresh, empty ReportQueryElement
 * and a null third argument. Quartz keeps two runs of this job from overlapping.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.report.service.ReportService;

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
public class BackupOverviewCreateExcelTimer extends QuartzJobBean {

    private Logger logger = LogManager.getLogger(BackupOverviewCreateExcelTimer.class);
    private ReportService reportService;
    private LicenseService licenseService;
    /**
     * Field-injected and also settable; it is consulted for every cloud before any report work is
     * done.
     */
    @Autowired
    CloudConfigRegistry registry;

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {
        List<Cloud> clouds = licenseService.getClouds();
        for(Cloud cloud : clouds) {
            // A disabled cloud is skipped; the clouds after it still get their workbook.
            if(!registry.get(cloud.getCloudId()).isJobEnabled("backupOverviewExcelTrigger")){
                logger.debug("BackupOverviewCreateExcelTimer ............. disabled");
                continue;
            }
            logger.debug(" before create excel records in overview table .... ");
            // A new, unpopulated query element is built per cloud, so no query state carries over
            // from one cloud to the next.
            ReportQueryElement reportQueryElement = new ReportQueryElement();
            // Runs inline with no catch, so an exception here leaves executeInternal and the
            // remaining clouds are not processed on this run.
            reportService.createExcelForBackupOverview(cloud,reportQueryElement,null);
            logger.debug(" end of create excel in overview table .... ");
        }
    }

}
