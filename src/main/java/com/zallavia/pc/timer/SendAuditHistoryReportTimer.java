/*
 * Runs as a Quartz job that, for each cloud whose "sendAuditHistoryReport" job flag is enabled,
 * reads the "sendAuditHistory" report config. It resolves the target user names, either a
 * comma-separated list or "ALL" for every active user, and asks the report service to build an
 * Excel audit history covering noOfDays up to endDate. If the Excel write succeeds, the file is
 * mailed to the cloud's active admins. The date fields are fixed when the job instance is created.
 * The cloudName field is overwritten for each cloud in turn.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
public class SendAuditHistoryReportTimer extends QuartzJobBean {
	private static Logger logger = LogManager
			.getLogger(SendAuditHistoryReportTimer.class);
	/**
	 * Keys into the report config map returned by reportService.getReportConfig.
	 */
	public static final String USERNAME = "username";
	public static final String NOOFDAYS = "noOfDays";
	private LicenseService licenseService;
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	private String cloudName;
	/**
	 * LocalDate.toString gives yyyy-MM-dd; this value is used as the email start date.
	 */
	private String currentDate = LocalDate.now().toString();
	private DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private Date date = new Date();
	/**
	 * The date is formatted as MM/dd/yyyy from the instance's creation time and passed as the
	 * report end date.
	 */
	private String endDate = dateFormat.format(date);

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		logger.debug("start of job sendAuditHistoryReportTimer .... ");
		// Declared outside the loop and reassigned for every cloud that has a config.
		String noOfDays = "";
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {

			int cloudId = cloud.getCloudId();
			// A disabled cloud is skipped; later clouds are still processed.
			if (!registry.get(cloudId).isJobEnabled(
					"sendAuditHistoryReport")) {
				logger.debug("SendAuditHistoryReportTimer .............. disabled");
				continue;
			}
			cloudName = cloud.getCloudName();
			try {
				Map<String, Object> reportConfigProperties = reportService
						.getReportConfig(cloud.getCloudId(),
								"sendAuditHistory");
				// A null or empty config skips the cloud silently.
				if (!CollectionUtils.isEmpty(reportConfigProperties)) {
					noOfDays = reportConfigProperties.get(NOOFDAYS)
							.toString();
					if (StringUtils.isEmpty(noOfDays)
							&& !StringUtils.isNumeric(noOfDays)) {
						logger.debug("Number of days not found");
						continue;
					}
					logger.debug("cloudName and cloudID" + cloudName + " "
							+ cloudId);
					List<User> adminList = userManagementService.getAllAdmins(
							cloudId, cloudName);
					String username = reportConfigProperties.get(USERNAME)
							.toString();
					if (!StringUtils.isEmpty(username)) {
						String strSpaceRemoval = reportConfigProperties.get(
								USERNAME).toString();
						
						    // All spaces are removed before splitting, so "u1, u2" becomes
						    // ["u1","u2"]. A value that is only spaces skips the cloud.
						    strSpaceRemoval = strSpaceRemoval.replace(" ", "");
						if(StringUtils.isEmpty(strSpaceRemoval)){
							continue;
						}
								
						List<String> userNames = Arrays.asList(strSpaceRemoval.split(","));
						  
						  
						// Only a lone "ALL" (any case, trimmed) expands to all active users'
						// names. "ALL,u1" has two entries and is treated as literal names.
						if (userNames.size() == 1
								&& "ALL".equalsIgnoreCase(username
										.trim())) {
							userNames = new ArrayList<>();
							List<User> usersList = userManagementService
									.getAllActiveUsers(cloudId);

							userNames = usersList.parallelStream()
									.map(user -> user.getUserName())
									.collect(Collectors.toList());
						}
						boolean isExcelWriteSuccess = reportService
								.createExcelForAuditHistory(cloudId,
										userNames, noOfDays, endDate);
						// Mail is sent only when the report service reports that the Excel file
						// was written.
						if (isExcelWriteSuccess) {
							logger.debug("Excel Write Success ...send mail");
							sendmail(cloud, adminList);
						} else {
							logger.debug("Excel Write unSuccess ...Don't send mail");
							continue;
						}
					} else {
						logger.debug("username not found");
					}
				}

			} catch (Exception e) {
				logger.debug("Exception " + e);
				logger.trace("Exception " + e);
				logger.error("EXCEPTION " + e.getMessage());
			}

		}

	}

	/**
	 * Attaches Audit_OverviewStatus.xlsx from the reports folder under the cloud's mount point, so
	 * the report is expected at that path. Only active admins become recipients, and actionBy ends
	 * as the last active admin's name. No mail is sent when there is no active admin.
	 */
	private void sendmail(Cloud cloud, List<User> adminList) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		EmailRecipent emailRecipent = new EmailRecipent();
		email.setAction("audit-history-report");
		email.setAttachFileName(registry.get(cloud.getCloudId())
				.getPropertyFileValueParacloudMountPoint()
				+ "/reports/Audit_OverviewStatus.xlsx");
		email.setStartDate(currentDate);

		for (User admin : adminList) {
			
			if (!admin.isActive()) {

				continue;
			}
			email.setActionBy(admin.getUserName());
			emailRecipent = new EmailRecipent();
			emailRecipent.setUserName(admin.getUserName());
			emailRecipent.setEmail(admin.getEmailId());
			emailRecipents.add(emailRecipent);
		}

		if (!emailRecipents.isEmpty()) {

			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);

			cloudMailService.sendMail(cloud, email);
		}
	}
}
