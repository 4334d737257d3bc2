/*
 * Scans every licensed cloud on each scheduled run and emails the owners of backup batches that
 * are still running or have failed. executeInternal pulls the cloud list from the license service
 * and checks the per-cloud registry switch. It then asks the batch service for STARTED and FAILED
 * batches. Each match goes through sendEmail, which resolves the owning user and hands an
 * EmailProps to the mail service. Quartz will not run two instances of this job at once, and it
 * stores the job data after each run.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.rf.service.BackupBatchService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupBatchJobTimer extends QuartzJobBean implements StatefulJob {

    private Logger logger = LogManager.getLogger(BackupBatchJobTimer.class);
    private BackupBatchService backupBatchService;
    private LicenseService licenseService;
    private CloudMailService cloudMailService;
    private UserManagementService userManagementService;
    /**
     * Set by field injection and also by setRegistry; every cloud lookup in this job goes through
     * it, so it must be set before the first run.
     */
    @Autowired
    CloudConfigRegistry registry;

    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    public void setUserManagementService(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setBackupBatchService(BackupBatchService backupBatchService) {
        this.backupBatchService = backupBatchService;
    }

    public void setCloudMailService(CloudMailService cloudMailService) {
        this.cloudMailService = cloudMailService;
    }

    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        List<Cloud> clouds = licenseService.getClouds();
        for (Cloud cloud : clouds) {
            // A cloud with this trigger disabled is skipped; the clouds after it are still mailed.
            if (!registry.get(cloud.getCloudId()).isJobEnabled("cronTrigger")) {
                logger.debug("BackupBatchJobTimer ............... disabled");
                continue;
            }
            List<BackupBatch> incompleteBackupList = backupBatchService.getAllBackupBatchForStatus(
                    cloud.getCloudId(), cloud.getCloudName(), BackupBatch.STATUS.STARTED.toString());
            // Batches still in STARTED are mailed with the failed-backup action on every run,
            // whatever their age.
            for (BackupBatch backupBatch : incompleteBackupList) {
                sendEmail(backupBatch, "failed-backup", cloud);
            }

            List<BackupBatch> failedBackupList = backupBatchService.getAllBackupBatchForStatus(cloud.getCloudId(),
                    cloud.getCloudName(), BackupBatch.STATUS.FAILED.toString());
            for (BackupBatch backupBatch : failedBackupList) {
                // Age in milliseconds since the batch started; each window below is one day wide,
                // so a failed batch that started 36 hours ago (129600000 ms) falls only in the
                // first window and gets only the day reminder.
                Long diffTime = System.currentTimeMillis() - backupBatch.getBatchStartTimestamp();
                // One to two days (86400000 to 172800000 ms), with the upper bound exclusive.
                if (diffTime >= 86400000 && diffTime < 172800000) {
                    sendEmail(backupBatch, "failed-backup-day", cloud);
                }
                // Seven to eight days (604800000 to 691200000 ms); both values still fit in an
                // int, so no L suffix is needed here.
                if (diffTime >= 604800000 && diffTime < 691200000) {
                    sendEmail(backupBatch, "failed-backup-week", cloud);
                }
                // One-day window from 30 days (2592000000 ms, above Integer.MAX_VALUE, so the L
                // suffix is required) up to 31 days (2678400000 ms).
                if (diffTime >= 2592000000L && diffTime < 2678400000L) {
                    sendEmail(backupBatch, "failed-backup-month", cloud);
                }
            }

        }
    }

    /**
     * Builds and sends one mail to a batch owner, looked up by the batch's user name within the
     * given cloud. Nothing is sent when the user cannot be found, which is logged as an error, or
     * when the cloud mails admins only and the user is not an admin.
     */
    private void sendEmail(BackupBatch backupBatch, String action, Cloud cloud) {
        UserElement user = userManagementService.getUserByUserNameOrEmail(cloud, backupBatch.getUserName());
        if (user != null) {
            EmailProps email = new EmailProps();
            email.setCloudName(cloud.getCloudName());
            List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
            email.setAction(action);
            EmailRecipent emailRecipent = new EmailRecipent();
            emailRecipent.setUserName(user.getUserName());
            emailRecipent.setEmail(user.getEmailId());
            email.setActionBy(user.getUserName());
            email.setStartDate(getDate(backupBatch.getBatchStartTimestamp()));
            // With the admins-only setting on, a non-admin owner leaves the recipient list empty,
            // so the isEmpty check below sends nothing.
            if (registry.get(cloud.getCloudId()).getPropertyFileValueEmailsToadminsOnly()) {
                if (user.isAdmin())
                    emailRecipents.add(emailRecipent);
            } else {
                emailRecipents.add(emailRecipent);
            }

            logger.debug(" @@@@@@@@@@@@@@@@@@@@@@@@@@ inside backup job timer " + backupBatch.getId());
            if (!emailRecipents.isEmpty()) {
                logger.debug(" @@@ Before sending mail ");
                email.setRecipents(emailRecipents);
                cloudMailService.sendMail(cloud,email);
            }
        } else {
            logger.error("..user is not available for email.... " + backupBatch.getUserName());
        }
    }

    /**
     * Formats epoch milliseconds as day, short month name, four-digit year and 24-hour time, using
     * the JVM default time zone and locale; a fresh SimpleDateFormat per call means that
     * non-thread-safe class is never shared.
     */
    private String getDate(long dateVal) {
        Date date = new Date(dateVal);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

}
