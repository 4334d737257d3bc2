/*
 * For each licensed cloud whose sendBackupHistory job is enabled, this job finds the report
 * scheduler config named by the Quartz job's description and copies it into a ReportQueryElement.
 * It fills in the date range and posts the query as JSON to that cloud's report endpoint, which
 * generates a backup history Excel file. It then mails that file to each valid user. The registry
 * supplies per-cloud job flags, the base URL and the mount point, while the services are injected
 * through setters. executeInternal calls sendEmail once per user and passes true only with the
 * last user, so the attachment is deleted after the final mail.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.Report;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

public class SendBackupHistoryTimer extends QuartzJobBean {

	/**
	 * The first %s is the cloud's paracloud base URL and the second is the cloud name, so base X
	 * and cloud c1 give X/paracloud/versions/2.2/clouds/c1/report.
	 */
	private static final String URL = "%s/paracloud/versions/2.2/clouds/%s/report";
	private static Logger logger = LogManager.getLogger(SendBackupHistoryTimer.class);
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	private String noOfDays;
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	private String currentDate = LocalDate.now().toString();
	private DateFormat dateFormat;
	private static final String MM_DD_YYYY = "MM/dd/yyyy";

	private Date date = new Date();
	private String endDate;
	private String cloudName;

	/**
	 * The end date is the date on which this instance was built, formatted as MM/dd/yyyy, and
	 * every cloud handled by this instance uses it.
	 */
	public SendBackupHistoryTimer() {

		dateFormat = new SimpleDateFormat(MM_DD_YYYY);
		endDate = dateFormat.format(date);
	}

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

	/**
	 * Clouds are handled one at a time in the order licenseService returns them. A failed config
	 * lookup or a failed report call only skips that cloud, and the loop goes on with the next
	 * one.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job SendBackupHistoryTimer .... ");
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			int cloudId = cloud.getCloudId();
			// Only the disabled cloud is skipped; the clouds after it still get their report.
			if (!registry.get(cloudId).isJobEnabled("sendBackupHistory")) {
				logger.debug("SendBackupHistoryTimer ........... disbled");
				continue;
			}

			this.cloudName = cloud.getCloudName();
			ReportSchedulerElement reportConfigBySchedulerName = null;
			ReportQueryElement reportQueryElement = new ReportQueryElement();

			try {

				// The job detail's description is used as the scheduler id, so each scheduled job
				// picks out its own report config for every cloud.
				String schedulerId = context.getJobDetail().getDescription();
				logger.debug("schedulerId.... " + schedulerId);
				reportConfigBySchedulerName = reportService.getReportConfigById(cloud.getCloudId(), schedulerId);
				if (reportConfigBySchedulerName != null) {
					// Copies the properties with matching names from the scheduler config into the
					// query. A failed copy is only logged, and the run goes on with whatever was
					// copied.
					BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
				}

			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("" + e.getCause());
			}
			// A cloud that does not hold this config (or whose lookup failed) is skipped.
			if (reportConfigBySchedulerName == null) {
				continue;
			}
			// This value comes from the copied config. Zero keeps whatever start and end dates
			// were copied. Seven sets the start to seven days before the run's current date, with
			// the end as the construction date.
			int noOfDays = reportQueryElement.getNoOfDays();
			logger.debug("inside get report....startDate........" + noOfDays);
			if (noOfDays != 0) {
				Calendar cal = Calendar.getInstance();
				DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
				// Calendar.add with a negative day count rolls back across month and year
				// boundaries, so going back 10 days from the 3rd of a month lands in the previous
				// month.
				cal.add(Calendar.DATE, -noOfDays);
				String startTime = dateFormat.format(cal.getTime());
				reportQueryElement.setEndDate(endDate);
				reportQueryElement.setStartDate(startTime);
				// The config object gets the same range because that object, not the query, is
				// passed to getValidUsers and sendEmail.
				reportConfigBySchedulerName.setEndDate(endDate);
				reportConfigBySchedulerName.setStartDate(startTime);
				logger.debug("inside get report....startDate........" + endDate);
				logger.debug("inside get report....startDate........" + startTime);
			}

			// Users are resolved before the report request. A failed request still leaves them
			// unused, and an empty list means no mail is sent.
			List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, reportQueryElement,
					cloud, userManagementService);
			// These are set after the property copy, so they override any operation type or report
			// name that came from the scheduler config.
			reportQueryElement.setOperationType(ReportQueryElement.ReportOperation.GENERATE_EXCEL);
			reportQueryElement.setReport(Report.BACKUP_HISTORY.toString());
			String paracloudUrl= registry.get(cloudId).getPropertyFileValueParacloudUrl();
			String cloudName=cloud.getCloudName();
			String url= String.format(URL, paracloudUrl, cloudName);

			HttpHeaders headers = new HttpHeaders();

			// A token is added only when the cloud's properties ask for one. If token generation
			// throws, the error is logged and the request is sent without the azuretToken header.
			CloudProperties cloudProperties =userManagementService.getCloudProperties(cloud.getCloudId());
			if(cloudProperties.isValidateAuthToken()) {
				AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
				ApiGateWayProperties apiGateWayProperties=userManagementService.getApiGateWayProperties(cloudId);
				try {
					String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),apiGateWayProperties.getClientSecret(),
							apiGateWayProperties.getScope(), apiGateWayProperties.getTenantId());
					headers.set("azuretToken", token);
				} catch (Exception e) {
					logger.error("Error generating token",e);
				}
			}
			// The query object is serialized as the JSON body by RestTemplate's message
			// converters.
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<ReportQueryElement> requestEntity = new HttpEntity<ReportQueryElement>(reportQueryElement, headers);
			logger.debug("making a call to api={}, for generating the data protection scorecard report", url);
			// RestTemplate's default error handler throws on 4xx and 5xx statuses. The error is
			// logged and the response stays null, so the else branch skips only this cloud.
			ResponseEntity<Object> responseEntity = null;
			try {
				responseEntity =  new RestTemplate().postForEntity(url, requestEntity, Object.class); 
			} catch (RestClientResponseException e) {
				logger.error("Error creating the report", e);
			}
			logger.debug("Received a response from the api to create report");
			// Mail goes out only for a 2xx status. A response that did not throw but is not 2xx
			// also falls through to the else branch.
			if(responseEntity != null && responseEntity.getStatusCode().is2xxSuccessful()) {
				logger.debug("creating a report is successfully completed");
				// With three users the flags passed are false, false, true, so only the last mail
				// deletes the attachment.
				int userCount = users.size();
				int userProccessed = 0;
				boolean deleteAttachment = false;
				for (User user : users) { 
					// the attachment is deleted only after the mail to the last user
					if(userCount == ++userProccessed) {
						deleteAttachment = true;
					}
					sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment); 
				}
			}else {
				logger.debug("There is an error while creating a report");
			}
		}

	}

	/**
	 * Builds a mail for exactly one recipient that attaches the generated report from the cloud's
	 * reports folder. A send failure is logged and swallowed, so the caller's loop continues with
	 * the next user.
	 */
	private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName, boolean deleteAttachment) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("backup-history-report");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		email.setToUser(true);
		// A display name of Weekly gives BackupHistory_From_Scheduler_Weekly.xlsx. A null or empty
		// display name keeps the default, because StringUtils.isEmpty treats both as empty.
		String fileName = "BackupHistory.xlsx";
		if(!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
			fileName = "BackupHistory_From_Scheduler_"+reportConfigBySchedulerName.getDisplayName()+".xlsx";
		}

		// The path is the mount point, then /reports/, then the cloud name, then the path
		// separator constant. The file name is appended to it as the attachment path.
		String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint()+"/reports/"+cloud.getCloudName()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR; 

		email.setAttachFileName(filePath + fileName);
		email.setDeleteAttachment(deleteAttachment);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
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
			logger.debug("...after sending mail......");
		}

	} 

}
