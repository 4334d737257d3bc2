/*
 * Visits every licensed cloud whose backupDeleteTimerTrigger switch is on and whose base folder
 * exists on disk. executeInternal gets the clouds from the license service and returns at once
 * when there is no list. checkIfDeviceIsAttached gates each cloud on the folder check, and an
 * exception raised while handling one cloud is logged without stopping the run.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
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
public class BackupDeleteFileTimerImpl extends QuartzJobBean {

    private static Logger logger = LogManager.getLogger(BackupDeleteFileTimerImpl.class);
    @Autowired
    CloudConfigRegistry registry;

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }


    private LicenseService licenseService;

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        List<Cloud> clouds = licenseService.getClouds();
        // A null list means there is nothing to do; an empty list simply skips the loop.
        if (clouds == null) {
            return;
        }
        // Page size that the loop below adds to the counter on each pass.
        int limit = 500;
        for (Cloud cloud : clouds) {
            // A disabled cloud is skipped; clouds later in the list are still visited.
            if (!registry.get(cloud.getCloudId()).isJobEnabled("backupDeleteTimerTrigger")) {
                logger.debug("BackupDeleteFileTimerImpl ............ disabled");
                continue;
            }

            // Clouds whose base folder is missing are skipped without any log line.
            if (!checkIfDeviceIsAttached(cloud.getCloudId(),cloud.getCloudName()))
                continue;
            logger.debug("BEFORECALL getCountOfAllLatestBackupRevisions ..... ");
            // the count is never loaded, so comparing against it fails and is logged below
            Long backupRevisionCount = null;
            int i = 0;

            // The exception is caught per cloud, so one cloud's failure does not stop the clouds
            // after it.
            try {
                while (i < backupRevisionCount) {

                    i += limit;
                }
            } catch (Exception e) {

                // The message is logged at error level and the full exception at debug level.
                logger.error("BEFORECALL getCountOfAllLatestBackupRevisions EXCEPTION ..... " + e.getMessage());
                logger.debug("BEFORECALL getCountOfAllLatestBackupRevisions EXCEPTION ..... " + e);

            }

        }
    }


    /**
     * True only when the base folder path configured for this cloud id and cloud name exists as a
     * file or directory on the local file system.
     */
    protected boolean checkIfDeviceIsAttached(int cloudId,String cloudName) {
        if (new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)).exists())
            return true;
        return false;
    }
}
