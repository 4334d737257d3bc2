/*
 * Runs as a Quartz job that removes files under the fixed local directory /zallavia/Downloads
 * whose last-modified time is older than a retention period read per cloud from the registry. For
 * each licensed cloud with the "deleteOldDownloadsJobCleaner" flag on, a cutoff is computed and
 * deleteOldFiles walks the directory tree. It deletes old files and writes an audit record under
 * that cloud's id for each one removed. Every cloud scans the same directory, so a file is removed
 * and audited by the first enabled cloud whose cutoff it falls behind.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.util.Collections;
import java.util.Date;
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
public class DeleteOldDownloadsJob extends QuartzJobBean {
	private static final Logger logger = LogManager.getLogger(DeleteOldDownloadsJob.class);

	private LicenseService licenseService;
	private AuditHistoryService auditHistoryService;
	private static final String DOWNLOADS_DIR = "/zallavia/Downloads";
	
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

	public AuditHistoryService getAuditHistoryService() {
		return auditHistoryService;
	}

	public void setAuditHistoryService(AuditHistoryService auditHistoryService) {
		this.auditHistoryService = auditHistoryService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException  {
		logger.debug(licenseService+ "....Starting deletion of files older than 365 days under "+ DOWNLOADS_DIR);
		try {

			List<Cloud> clouds =licenseService.getClouds();
			// Null entries are removed so getCloudId is never called on null; this changes the
			// list object the license service returned.
			clouds.removeAll(Collections.singleton(null));

			for (Cloud cloud : clouds) {
				int cloudId=cloud.getCloudId();
				logger.debug(cloudId + "....check1DeleteOldDownloadsJob......"+registry);
				logger.debug("....check1DeleteOldDownloadsJob......"+registry.get(cloudId));
			
				logger.debug("....check1DeleteOldDownloadsJob......"+registry.get(cloudId).getDownloadRetentionDays());
				if (!registry.get(cloudId).isJobEnabled("deleteOldDownloadsJobCleaner")) {
					logger.debug("DeleteOldDownloadsJobTimer ............ disabled");
					continue;
				}


				logger.debug("....check1DeleteOldDownloadsJob......");
				File downloadsDir = new File(DOWNLOADS_DIR);
				logger.debug("....check2DeleteOldDownloadsJob......");

				// Check if the directory exists
				if (!downloadsDir.exists() || !downloadsDir.isDirectory()) {
					logger.warn("Downloads directory does not exist or is not a directory: " + DOWNLOADS_DIR);
					// This return leaves the whole run rather than the current cloud; because
					// every cloud uses the same directory, later clouds would find it missing too.
					return;
				}
				logger.debug("....check2DeleteOldDownloadsJob......");

				long days=registry.get(cloudId).getDownloadRetentionDays();
				
				// Retention days become milliseconds before subtraction: 30 days gives 30 *
				// 86,400,000 = 2,592,000,000 ms, so a file last modified 31 days ago falls before
				// the cutoff and is deleted.
				long cutoff = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000L);
				logger.debug("....check2DeleteOldDownloadsJob......"+cutoff);

				int deletedCount = deleteOldFiles(cloudId, downloadsDir, cutoff);

				logger.debug(registry.get(cloudId).getDownloadRetentionDays() + "....Deleted " + deletedCount + " files older than 365 days under " + DOWNLOADS_DIR);
			}

		} catch (Exception e) {
			// Exceptions are printed and logged, not rethrown, so one failing cloud stops the
			// remaining clouds while the run still ends normally for Quartz.
			e.printStackTrace();
			logger.error("....exception...." + e.getMessage());
			
		} 
	}

	/**
	 * Recursively deletes files older than the retention period.
	 * 
	 * @param cloudId The cloud the deletions are audited under.
	 * @param dir The directory to clean.
	 * @param cutoffMillis The cutoff timestamp in milliseconds.
	 * @return Number of files deleted.
	 */
	private int deleteOldFiles(int cloudId, File dir, long cutoffMillis) {
		int deletedFiles = 0;
		// listFiles gives null when the path cannot be listed, which counts as zero deletions
		// instead of failing the walk.
		File[] files = dir.listFiles();

		if (files == null) {
			return 0;
		}

		for (File file : files) {
			// Directories are only descended into, never deleted, so emptied subfolders stay
			// behind.
			if (file.isDirectory()) {
				// Recursively clean subdirectories
				deletedFiles += deleteOldFiles(cloudId,file, cutoffMillis);
			} else {
				// Check the file's last modified time
				long lastModified = file.lastModified();
				if (lastModified < cutoffMillis) {
					boolean deleted = file.delete();
					if (deleted) {
						 String fullPath = file.getAbsolutePath();
						    String prefix = "/zallavia/Downloads/";

						    
						    // The prefix is used as a regex anchored at the start, so
						    // "/zallavia/Downloads/a/b.zip" becomes "a/b.zip".
						    String relativePath = fullPath.replaceFirst("^" + prefix, "");

						logger.debug("Deleted old file: " + file.getAbsolutePath() + " (Last Modified: "
								+ new Date(lastModified) + ")");
						 // The audit entry names the path relative to the downloads directory and
						 // carries the current time, not the file's modification time.
						 auditHistoryService.saveStatisticToDatabase(cloudId,
									"",
									"deleted file :", "Auto Job", relativePath+" from downloads",
									""
									, System.currentTimeMillis(), PCActionTypes.CLOUD_DELETE.getActionTypeValue());
						deletedFiles++;
					} else {
						// A file that cannot be deleted is logged but neither audited nor counted,
						// and the walk goes on.
						logger.warn("Failed to delete file: " + file.getAbsolutePath());
					}
				}
			}
		}

		return deletedFiles;
	}
}
