/*
 * Quartz job that runs for each licensed cloud with this job enabled. For each such cloud it loads
 * the report schedule whose id is the job detail's description, writes an incomplete-backup report
 * to a fixed xlsx path under the cloud's mount point, and mails that file to every recipient. The
 * schedule is copied onto a ReportQueryElement, which SchedulerResponseHandler may then narrow to
 * policy names. The schedule's reason picks one of three report builders, and a failed build is
 * replaced by an empty file. Services are injected through setters, and cloudName is instance
 * state that is overwritten for each cloud.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.DevicePolicyDetailsElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class sendIncompleteBackupHistoryReportTimer extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(sendIncompleteBackupHistoryReportTimer.class);

	private LicenseService licenseService;

	private UserManagementService userManagementService;

	private CloudMailService cloudMailService;

	private ReportService reportService;

	private BackupService backupService;

	private String noOfDays;

	/**
	 * Reassigned for every cloud in the loop and passed to the backup batch lookup.
	 */
	private String cloudName;
	
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	/**
	 * These date fields are evaluated once, when the job instance is constructed.
	 */
	private String currentDate = LocalDate.now().toString();

	private DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	private Date date = new Date();

	private String endDate = dateFormat.format(date);

	public void setNoOfDays(String noOfDays) {
		this.noOfDays = noOfDays;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job sendIncompleteBackupHistoryReportTimer .... ");
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			int cloudId= cloud.getCloudId();
			// A cloud with this job disabled is skipped; clouds later in the list are still
			// processed.
			if (!registry.get(cloudId).isJobEnabled("sendIncompleteBackupHistoryReportTimer")) {
				logger.debug("sendIncompleteBackupHistoryReportTimer ........... disbled");
				continue;
			}
			cloudName = cloud.getCloudName();
			ReportQueryElement reportQueryElement = new ReportQueryElement();
			ReportSchedulerElement reportConfigBySchedulerName = null;
			String productType = "BACKUP";
			try {
				// The job detail's description carries the scheduler id, and the same id is looked
				// up in every cloud.
				String schedulerId = context.getJobDetail().getDescription();
				logger.debug("schedulerId.... " + schedulerId);
				reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
				if (reportConfigBySchedulerName != null) {
					// BeanUtils.copyProperties(dest, orig) copies same-named properties from the
					// schedule, which is why product type and reason are read from
					// reportQueryElement afterwards.
					BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
				} else {
					// A cloud that does not hold this config is skipped.
					continue;
				}
				if (StringUtils.isNotEmpty(reportQueryElement.getProductType())) {
					productType = reportQueryElement.getProductType();
				}
				// Called after the copy, so policy names set for a read-only admin creator
				// override any policy names copied from the schedule.
				List<User> users = SchedulerResponseHandler.getValidUsers(
						reportConfigBySchedulerName, reportQueryElement, cloud, userManagementService);
				// The look-back window is fixed at 7 days regardless of the schedule.
				reportQueryElement.setNoOfDays(7);
				
				logger.debug("inside get report....startDate........" + reportQueryElement.getReason());
				logger.debug("inside get report....startDate........" + reportConfigBySchedulerName.getReason());
				String reason = reportQueryElement.getReason();
				List<BackupActivityHistoryElement> list = new ArrayList<>();
				List<DevicePolicyDetailsElement> usersWithoutAgent = new ArrayList<>();
				// The report path is shared by all clouds, and any earlier file there is removed
				// first; when the reason is empty, no branch writes a new file.
				File file = new File(registry.get(cloudId).getPropertyFileValueParacloudMountPoint() + "/reports/IncompleteBackupHistory.xlsx");
				if (file.exists()) {
					file.delete();
				}
				// Reasons are matched case-insensitively; any other non-empty reason falls through
				// to the backup-history branch.
				if (!StringUtils.isEmpty(reason) && reason.equalsIgnoreCase("NotHeardDevices")) {
					reportQueryElement.setNoOfDays(7);
					
					if (reportService.generateReportForAgentLastServerConectionInComplete(cloud,
							reportQueryElement)) {
						logger.debug("report creation successs....");
					}else {
						
						 reportService.CreateEmptyFile(file);
						
					}
				}else if (!StringUtils.isEmpty(reason) && reason.equalsIgnoreCase("UsersWithoutAgent")) {
					// Fetches users without a device for the query's policy names and product
					// type, then removes null entries before sorting.
					List<UserElement> userList = userManagementService.getAllUsersWithoutdevice(cloudId, 1,reportQueryElement.getPolicyNames(), true,productType);
					userList.removeAll(Collections.singleton(null));
					 // active/blocked status first, then user name case-insensitively
					 Collections.sort(userList, new Comparator<UserElement>() {
						 
						 
				            @Override
				            public int compare(UserElement u1, UserElement u2) {
				                if(u1 == null || u2 == null || u1.getUserName() == null || u2.getUserName() == null) {
				                    return -1;
				                }
				                // For example, an active "bob" sorts before a blocked "Alice"
				                // because "Active" < "Blocked"; two active users named "bob" and
				                // "Alice" compare as "alice" < "bob".
				                return new CompareToBuilder()
				                  .append(getStatus(u1.isActive()), getStatus(u2.isActive()))
				                  .append(u1.getUserName().toLowerCase(), u2.getUserName().toLowerCase())
				                  .toComparison();
				            }
				        });
					 // Each user becomes one report row with "-" as the device name.
					 for (UserElement userElement : userList) {
						 DevicePolicyDetailsElement userWithoutAgent = new DevicePolicyDetailsElement(); 
						 		userWithoutAgent.setUserName(userElement.getUserName());
								userWithoutAgent.setDeviceName("-");
								
								usersWithoutAgent.add(userWithoutAgent);
						 
					}
					if (reportService.generateReportForUserWitoutAgentInComplete( cloud, usersWithoutAgent,reportQueryElement)) {
						logger.debug("report creation successs....");
					}else {
						
						 reportService.CreateEmptyFile(file);
					}
				}  else if (!StringUtils.isEmpty(reason)) {
					// Lists backup batches starting from page 1 for the query, and the Excel
					// writer is given those batches.
					list = backupService.getAllBackupBatchWthPagination(cloud, cloudName, 1,
							reportQueryElement, false);
					if (reportService.createExcelIncompleteBkpHistory(cloud, list, reportQueryElement,null)) {
						logger.debug("report creation successs....");
					} else {
						reportService.CreateEmptyFile(file);
					}
				} 
				// Only the last recipient's mail asks for the attachment to be deleted; with 3
				// users the flags run false, false, true. With no users, no mail is sent.
				int userCount = users.size();
				int userProccessed = 0;
				boolean deleteAttachment = false;
				for (User user : users) {
					if (userCount == ++userProccessed) {
						deleteAttachment = true;
					}
					sendmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
				}

			} catch (Exception e) {
				// An exception for one cloud is logged, and the loop continues with the next
				// cloud.
				e.printStackTrace();
				logger.debug("ssssssssss" + e);
				logger.error("ssssssssssss" + e.getCause());
				logger.error("ssssssssssss", e);
			}
		}
	}

	/**
	 * Sends one mail to a single recipient, attaching the cloud's report file; the schedule's
	 * display name travels in the start-date field. A send failure is logged and swallowed, so the
	 * remaining recipients are still mailed.
	 */
	private void sendmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
			boolean deleteAttachment) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("incomplete-backup-history-report");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		email.setToUser(true);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		logger.debug("........." + email.getStartDate());
		String fileName = "IncompleteBackupHistory.xlsx";
		email.setAttachFileName( registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint() + "/reports/"
				+ fileName);
		email.setDeleteAttachment(deleteAttachment);
		logger.debug("............");
		emailRecipents.add(emailRecipent);
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			try {
				cloudMailService.sendMail(cloud, email);
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("Error in Sending Mail");
			}
			logger.error("after sending mail");
		}
	}


	/**
	 * Returns a status label used only as a sort key; because "Active" sorts before "Blocked"
	 * alphabetically, active users come first.
	 */
	private static String getStatus(boolean active) {
		if (active) {
			return "Active";
		}else return "Blocked";
	}
}
