/*
 * For each licensed cloud with this job switched on, asks the cloud's report API to build a data
 * protection scorecard spreadsheet, then emails it to the users picked by the scheduler's report
 * config. The config is found through the Quartz job description, and its properties are copied
 * onto a ReportQueryElement that becomes the JSON POST body. Each cloud is handled on its own, so
 * a cloud that is skipped or gets an error response does not stop the loop. sendEmail runs only
 * after a 2xx response and builds one message per user, naming a spreadsheet under the cloud's
 * mount point.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * Quartz keeps the job data after each run and never runs two firings of this job detail at once;
 * the StatefulJob interface asks for the same behaviour.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SendBackupSummeryReport extends QuartzJobBean implements StatefulJob {

    private static Logger logger = LogManager.getLogger(SendBackupSummeryReport.class);

    /**
     * Filled with the cloud's base URL and its name: base "base" and cloud "c1" give
     * base/paracloud/versions/2.2/clouds/c1/report.
     */
    private static final String URL = "%s/paracloud/versions/2.2/clouds/%s/report";

    private ReportService reportService;

    private LicenseService licenseService;

	private CloudMailService cloudMailService;
	
	private UserManagementService userManagementService;

    /**
     * QuartzJobBean applies job data and scheduler context entries through setters like this one
     * before executeInternal runs, which is how the services reach each run.
     */
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    CloudConfigRegistry registry;
	
    public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}

	public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }
    
    public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}
    
    public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

    protected void executeInternal(JobExecutionContext context) throws org.quartz.JobExecutionException {

	List<Cloud> clouds = licenseService.getClouds();
	
	for (Cloud cloud : clouds) {
	    
	    int cloudId = cloud.getCloudId();
	    
	    // The switch is checked first, so a disabled cloud is never looked up, called or mailed.
	    if (!registry.get(cloudId).isJobEnabled("sendBackupSummeryReport")) {
	        logger.debug("sendBackupSummeryReport ....... disabled");
	        continue;
	    }
	
    	ReportSchedulerElement reportConfigBySchedulerName = null;
    	ReportQueryElement reportQueryElement = new ReportQueryElement();
    	try {
    	    // The job detail's description holds the scheduler id used to find this cloud's report
    	    // config.
    	    String schedulerId = context.getJobDetail().getDescription();
    	    logger.debug("schedulerId.... " + schedulerId);
    	    reportConfigBySchedulerName = reportService.getReportConfigById(cloudId, schedulerId);
    	    if (reportConfigBySchedulerName != null) {
    		// Commons BeanUtils copies the config's like-named properties into the query,
    		// destination argument first.
    		BeanUtils.copyProperties(reportQueryElement, reportConfigBySchedulerName);
    	    }
    	} catch (Exception e) {
    	    logger.debug("" + e);
    	    logger.error("" + e.getCause());
    	}
    
    	int noOfDays = reportQueryElement.getNoOfDays();
    
    	logger.debug("   start of job SendBackupSummeryReport .... " + noOfDays);
    	
    	// A non-positive day count (also when the cloud has no such config) skips this cloud before
    	// any report is requested or any mail is sent.
    	if(noOfDays <= 0) {
    	    logger.debug("no of days must be more than 0");
    	    continue;
    	}
    	logger.debug("no of days :" + noOfDays);
    
    	List<User> users = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, reportQueryElement, cloud, userManagementService);
    
    	reportQueryElement.setNoOfDays(noOfDays);
    
    	// Falls back to BACKUP when the config gives no product type, null or empty alike.
    	String productType = "BACKUP";
    	
    	if (StringUtils.isNotEmpty(reportQueryElement.getProductType())) {
    	    productType = reportQueryElement.getProductType();
    	}
    
    	reportQueryElement.setProductType(productType);
    	// These settings override whatever the config copied, so each request asks for the
    	// scorecard as an Excel file.
    	reportQueryElement.setOperationType(ReportQueryElement.ReportOperation.GENERATE_EXCEL);
    	reportQueryElement.setReport(Report.DATA_PROTECTION_SCORECARD.toString());
    
    	String paracloudUrl = registry.get(cloudId).getPropertyFileValueParacloudUrl();
    	String cloudName = cloud.getCloudName();
    
    	String apiUrl = String.format(URL, paracloudUrl, cloudName);
    
    	HttpHeaders headers = new HttpHeaders();
    
    	CloudProperties cloudProperties = userManagementService.getCloudProperties(cloudId);
    	
    	// Only clouds whose properties ask for token validation send a token header.
    	if (cloudProperties.isValidateAuthToken()) {
    	    AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
    	    CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
    
    	    ApiGateWayProperties apiGateWayProperties = userManagementService.getApiGateWayProperties(cloudId);
    
    	    try {
    		String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
    			apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
    			apiGateWayProperties.getTenantId());
    		headers.set("azuretToken", token);
    	    } catch (Exception e) {
    		// A token failure is logged and the request still goes out, without the azuretToken
    		// header.
    		logger.error("Error generating token", e);
    	    }
    	}
    
    	headers.setContentType(MediaType.APPLICATION_JSON);
    
    	HttpEntity<ReportQueryElement> requestEntity = new HttpEntity<>(reportQueryElement, headers);
    
    	logger.debug("making a call to api={}, for generating the data protection scorecard report", apiUrl);
    
    	// With RestTemplate's default error handler, 4xx and 5xx responses throw here. The error
    	// is logged and the response stays null, so the else branch below skips only this cloud.
    	ResponseEntity<Object> responseEntity = null;
    	try {
    	    // A new RestTemplate per cloud; the response body is read as a plain Object and only
    	    // its status is used.
    	    responseEntity = new RestTemplate().postForEntity(apiUrl, requestEntity, Object.class);
    	} catch (RestClientResponseException e) {
    	    logger.error("Error creating the report", e);
    	}
    
    	logger.debug("Received a response from the api to create report");
    
    	// A non-2xx status that did not throw, or a null response after a caught error, reaches
    	// the else branch and no mail is sent.
    	if (responseEntity != null && responseEntity.getStatusCode().is2xxSuccessful()) {
    	    logger.debug("creating a report is successfully completed");
    	    int userCount = users.size();
    	    int userProccessed = 0;
    	    boolean deleteAttachment = false;
    	    // With three users the counter reaches 1, 2 and 3, so only the third call passes
    	    // deleteAttachment as true.
    	    for (User user : users) {
    		// the shared attachment is removed once the last user has been mailed
    		if (userCount == ++userProccessed) {
    		    deleteAttachment = true;
    		}
    
    		sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment);
    	    }
    	} else {
    	    logger.debug("There is an error while creating a report");
    	}
    }
    }

    /**
     * Builds one message for one user with the shared spreadsheet attached; the config must be
     * non-null, since its display name is read here.
     */
    private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName, boolean deleteAttachment) {
    	EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("backup-Summery");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		email.setActionBy(user.getUserName());
		email.setToUser(true);
	    email.setStartDate(reportConfigBySchedulerName.getDisplayName());
	    String fileName = "DataProtectionScorecard.xlsx";
	    // Display name "Weekly" gives DataProtectionScorecard_From_Scheduler_Weekly.xlsx; a null
	    // or empty name keeps the plain one.
	    if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
	    	
	    	fileName = "DataProtectionScorecard_From_Scheduler_" + reportConfigBySchedulerName.getDisplayName()
					+ ".xlsx";
		}
		// The folder is the cloud's mount point, then /reports/, the cloud name and the path
		// separator constant.
		String filePath = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudMountPoint()+"/reports/"+ cloud.getCloudName()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		email.setAttachFileName(filePath+fileName);
		email.setDeleteAttachment(deleteAttachment);
		email.setStartDate(reportConfigBySchedulerName.getDisplayName());
		email.setDeleteAttachment(deleteAttachment);

		logger.debug("............");

		emailRecipents.add(emailRecipent);
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);

			// A failed send is caught and logged, so the caller's loop goes on to the next user.
			try {
				cloudMailService.sendMail(cloud,email);
			} catch (Exception e) {
				logger.debug("" + e);
				logger.error("Error in Sending Mail");
			}
			logger.error("after sending mail");
		}
      
    }

}
