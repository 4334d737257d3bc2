/*
 * Mails the scheduled restore history report to each licensed cloud that has the job enabled and
 * holds the scheduler config named by the Quartz job description. executeInternal copies that
 * config into a ReportQueryElement, sets a date window from noOfDays and marks the query as an
 * Excel generation of the restore history report. It then POSTs the query as JSON to the cloud's
 * paracloud report endpoint, adding a token header when the cloud's properties ask for one. Only
 * after a 2xx response does sendEmail mail the generated file from the cloud's report folder to
 * each valid user, and the last mail is asked to delete it. A single outer try wraps the loop, so
 * an exception that escapes the inner handlers ends the run for all remaining clouds.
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

public class SendRestoreHistoryReportTimer extends QuartzJobBean {

	/**
	 * String.format fills the placeholders with the cloud's paracloud base URL and then the cloud
	 * name, in that order.
	 */
	private final static String URL = "%s/paracloud/versions/2.2/clouds/%s/report";
	
	private static Logger logger = LogManager.getLogger(SendRestoreHistoryReportTimer.class);
	
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	
	@Autowired
	CloudConfigRegistry registry;
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	
	private String noOfDays;

	private String cloudName;
	
	private String currentDate = LocalDate.now()
			.toString();
	private DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
	private final static String MM_DD_YYYY = "MM/dd/yyyy";
	
	private Date date = new Date();
	/**
	 * Fixed when the object is built, so every cloud handled in a run shares this end date.
	 */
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
	
	@Override
	protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// Catches whatever the inner handlers let through, such as a ResourceAccessException from
		// the POST when the connection fails, which is not a RestClientResponseException; the
		// error is logged and the loop is not resumed.
		try {
			logger.debug("   start of job SendRestoreHistoryReportTimer");
			List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
			    int cloudId = cloud.getCloudId();
			    if (!registry.get(cloudId).isJobEnabled("sendRestoreHistoryReport")) {
			        logger.debug("SendRestoreHistoryReportTimer ............. disabled");
			        continue;
			    }
			    this.cloudName = cloud.getCloudName();
			    
			    ReportQueryElement queryElement = new ReportQueryElement();
			    ReportSchedulerElement reportConfigBySchedulerName = null;

			    try {
			        // The job detail description carries the scheduler id, which is then looked up
			        // separately in each cloud.
			        String schedulerId = jobExecutionContext.getJobDetail().getDescription();
			        logger.debug("schedulerId.... " + schedulerId);
			        reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
			        if (reportConfigBySchedulerName != null) {
			            BeanUtils.copyProperties(queryElement, reportConfigBySchedulerName);
			        }
			    } catch (Exception e) {
			        logger.debug("" + e);
			        logger.error("" + e.getCause());
			    }
			    // A cloud that does not hold this config (or whose lookup failed) is skipped.
			    if (reportConfigBySchedulerName == null) {
			        continue;
			    }


			    int noOfDays = 0;
				// Read from the config rather than from the copied query; this local shadows the
				// noOfDays field. With 30, the start date is formatted thirty days before now.
				noOfDays = reportConfigBySchedulerName.getNoOfDays();
				logger.debug("inside get report....startDate........" + noOfDays);
				if(noOfDays !=0 ) {
					Calendar cal = Calendar.getInstance();
					DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
					cal.add(Calendar.DATE, -noOfDays);
					String startDate = dateFormat.format(cal.getTime());
					// The dates go into both objects because the config has already been copied
					// into the query, so setting them only on the config would leave the query
					// with the copied values.
					reportConfigBySchedulerName.setEndDate(endDate);
			        reportConfigBySchedulerName.setStartDate(startDate);
			        queryElement.setStartDate(startDate);
			        queryElement.setEndDate(endDate);
					logger.debug("inside get report....startDate........"+endDate);
					logger.debug("inside get report....startDate........"+startDate);
				}
			    // Users are resolved after the window is applied, so the query passed here already
			    // carries the new dates.
			    List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, queryElement, cloud, userManagementService);
			    // Both fields are set after the bean copy, so they override whatever the config
			    // supplied for them.
			    queryElement.setOperationType(ReportQueryElement.ReportOperation.GENERATE_EXCEL);
			    queryElement.setReport(Report.RESTORE_HISTORY.toString());
			    String paracloudUrl = registry.get(cloudId).getPropertyFileValueParacloudUrl();
			    String cloudName = cloud.getCloudName();
			    String apiUrl = String.format(SendRestoreHistoryReportTimer.URL, paracloudUrl,cloudName);

			    HttpHeaders headers = new HttpHeaders();
			    // Cloud properties are fetched for every enabled cloud; the token is requested
			    // only when isValidateAuthToken is true.
			    CloudProperties cloudProperties = userManagementService.getCloudProperties(cloud.getCloudId());
			    if (cloudProperties.isValidateAuthToken()) {
					AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
					CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
					ApiGateWayProperties apiGateWayProperties = userManagementService.getApiGateWayProperties(cloudId);
					try {
						// Credentials come from the cloud's API gateway properties. If getting the
						// token fails, the error is logged and the request still goes out without
						// the azuretToken header.
						String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
								apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
								apiGateWayProperties.getTenantId());
						headers.set("azuretToken", token);
					} catch (Exception e) {
						logger.error("Error generating token", e);
					}
				}
			    
			    headers.setContentType(MediaType.APPLICATION_JSON);
			    // The query element becomes the JSON body, with the headers built above.
			    HttpEntity<ReportQueryElement> requestEntity = new HttpEntity<ReportQueryElement>(queryElement, headers);

			    logger.debug("making a call to api={}, for generating the data protection scorecard report", apiUrl);

			    // RestTemplate's default error handler throws on 4xx and 5xx. The error is logged
			    // and the response stays null, so the else branch skips only this cloud.
			    ResponseEntity<Object> responseEntity = null;
			    try {
			        // A fresh RestTemplate with default settings is created for each cloud.
			        responseEntity = new RestTemplate().postForEntity(apiUrl, requestEntity, Object.class);
			    } catch (RestClientResponseException e) {
			        logger.error("error...", e);
			    }
			    logger.debug("Received a response from the api to create report");

			    if (responseEntity != null && responseEntity.getStatusCode().is2xxSuccessful()) {
			    	logger.debug("creating a report is successfully completed");
				    // Mail goes out only after the remote call reports success, so the attachment
				    // path below is expected to name the file that call produced.
				    int userCount = users.size();
					int userProccessed = 0;
					boolean deleteAttachment = false;
					// With two users only the second call passes true, so the file is deleted
					// after the final mail; with no users nothing is sent.
					for (User user : users) {
						// the attachment is deleted after the last user's mail
						if (userCount == ++userProccessed) {
							deleteAttachment = true;
						}
							sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
					}
				}
			    else {
			    	// Taken for a failed call or any non-2xx status, whatever the log text says;
			    	// no mail is sent for this cloud.
			    	logger.debug("..........no data for given dates.............");
				}
			}

		} catch (Exception e) {
			logger.error("error...", e);
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Builds one mail for one user and sends it through CloudMailService; send errors are logged
	 * and not rethrown.
	 */
	private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
			boolean deleteAttachment) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("restore-history-report");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		email.setToUser(true);
		
		String fileName = "RestoreHistory.xlsx";
		// A display name of Weekly gives RestoreHistory_From_Scheduler_Weekly.xlsx; a null or
		// empty display name falls back to RestoreHistory.xlsx.
		if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
			fileName = "RestoreHistory_From_Scheduler_"+reportConfigBySchedulerName.getDisplayName()+".xlsx";
		}
		// The folder is the mount point, then reports, then the cloud name followed by the cloud
		// path separator; the mail attaches whatever file sits at this path.
		String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint()
				+ "/" +"reports"+ "/" + cloud.getCloudName()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		email.setAttachFileName(filePath + fileName);
		email.setDeleteAttachment(deleteAttachment);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		
		emailRecipents.add(emailRecipent);
		// The list always holds the single recipient added above, so this branch runs on each
		// call.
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


}
