/*
 * Runs a report job for every licensed cloud that has it enabled. For each such cloud it loads the
 * report config whose id is the Quartz job detail's description and copies it into a
 * ReportQueryElement, adding a date range when the config asks for a number of days. Each mini
 * cloud named in the config's list that has not passed its disable date gets its own audit history
 * Excel file. When the list is empty, every mini cloud of the cloud is handled the same way. Each
 * file is mailed to that mini cloud's users plus the config's valid users. The start date and
 * cloud name are passed on through instance fields set for each cloud.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.ReportSchedulerElement;
import com.zallavia.pc.timer.helper.SchedulerResponseHandler;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz does not start a second execution of the same job detail while one is still running.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SendMinicloudReportTimer extends QuartzJobBean {
    private static Logger logger = LogManager.getLogger(SendMinicloudReportTimer.class);
    
    private LicenseService licenseService;
    
    private AuditHistoryService auditHistoryService;
    
    private UserManagementService userManagementService;
    
    private ReportService reportService;
    
    private CloudMailService cloudMailService;
    
    private MiniCloudAccessControlService miniCloudAccessControlService;
    
    /**
     * Set for each cloud before its mini clouds are handled, and read when listing mini clouds and
     * their users.
     */
    private String cloudName;
    
    /**
     * Looked up by cloud id for the per-cloud job switch and for the mount point used in
     * attachment paths.
     */
    @Autowired
    CloudConfigRegistry registry;
    
    public void setRegistry(CloudConfigRegistry registry) {
        this.registry = registry;
    }

    /**
     * MM_DD_YYYY is a compile-time constant, so it is usable here even though it is declared
     * below.
     */
    private DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
    
    private static final String MM_DD_YYYY = "MM/dd/yyyy";
    
    private Date date       = new Date();
    
    /**
     * Formatted once as MM/dd/yyyy when the instance is built. Every cloud of a run uses this end
     * date, including clouds whose noOfDays is 0.
     */
    private String endDate = dateFormat.format(date);
    
    /**
     * Set for each cloud: the start date when its noOfDays is non-zero, otherwise null.
     */
    String startTime;
    
    public void setAuditHistoryService(AuditHistoryService auditHistoryService) {
        this.auditHistoryService = auditHistoryService;
    }
    
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }
    
    public void setMiniCloudAccessControlService(MiniCloudAccessControlService miniCloudAccessControlService) {
        this.miniCloudAccessControlService = miniCloudAccessControlService;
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
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        List<Cloud> clouds = licenseService.getClouds();
        logger.debug("sendMinicloudReportTimer ........ Enabled");
        for (Cloud cloud : clouds) {
            int cloudId = cloud.getCloudId();
            // A cloud with this job disabled is skipped; the remaining clouds are still run.
            if (!registry.get(cloudId).isJobEnabled("sendMinicloudReportTimer")) {
                logger.debug("sendMinicloudReportTimer ........ disabled");
                continue;
            }
            cloudName = cloud.getCloudName();
            
            ReportSchedulerElement reportConfigBySchedulerName = null;
            ReportQueryElement reportQueryElement = new ReportQueryElement();
            
            try {
                // The job detail's description is used as the report config id that is looked up
                // in each cloud.
                String schedulerId = context.getJobDetail().getDescription();
                logger.debug("schedulerId.... " + schedulerId);
                reportConfigBySchedulerName = reportService.getReportConfigById(cloud.getCloudId(), schedulerId);
                if (reportConfigBySchedulerName != null) {
                    // Copies same-named properties from the config into the query. If the copy
                    // fails, the error is only logged and the query keeps its defaults.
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
            int noOfDays = 0;
            
            noOfDays = reportQueryElement.getNoOfDays();
            logger.debug("inside get report....startDate........" + noOfDays);
            // Reset for each cloud so that a start date computed for an earlier cloud does not
            // reach createAudithistoryAndSendMail for this one.
            startTime = null;
            // Example: a noOfDays of 7 moves the calendar seven days back from now and formats
            // that day as MM/dd/yyyy. A negative value would give a day after today.
            if (noOfDays != 0) {
                Calendar cal = Calendar.getInstance();
                
                DateFormat dateFormat = new SimpleDateFormat(MM_DD_YYYY);
                cal.add(Calendar.DATE, -noOfDays);
                startTime = dateFormat.format(cal.getTime());
                // The query's dates are set only in this branch. createAudithistoryAndSendMail
                // reads startTime and endDate from the fields, not from the query.
                reportQueryElement.setEndDate(endDate);
                reportQueryElement.setStartDate(startTime);
                logger.debug("inside get report....startDate........" + endDate);
                logger.debug("inside get report....startDate........" + startTime);
            }
            try {
                
                Set<User> users = new HashSet<>();
                
                String mcNameStr = reportQueryElement.getMiniCloudList();
                // Computed once per cloud and added to the recipients of every mini cloud below.
                List<User> validUsers = SchedulerResponseHandler.getValidUsers(reportConfigBySchedulerName, 
                        reportQueryElement, cloud, userManagementService);

                if (!StringUtils.isEmpty(mcNameStr)) {
                    // Names are split on commas and trimmed, so blank entries, such as the one
                    // between two adjacent commas, are skipped.
                    String[] mcNamesArr = mcNameStr.split(",");
                    for (String mcNameEntry : mcNamesArr) {
                        // A fresh set for each mini cloud keeps one mini cloud's users from
                        // getting another's report. Because it is a HashSet, a user that appears
                        // in both sources and compares equal is mailed once.
                        users = new HashSet<>();
                        List<String> mcList = new ArrayList<>();
                        String mcname = mcNameEntry.trim();
                        if (!StringUtils.isEmpty(mcname)) {
                            MiniCloud mcElement = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcname);
                            boolean sendMail = isMinicloudNotExpired(mcElement.getMcDisableDate());
                            if (sendMail) {
                                users.addAll(miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, 
                                        cloudName, mcname));
                                users.addAll(validUsers);
                                // The user lookup above uses the full name. Only the report scope
                                // and the file name use the name without its leading _mc_, so
                                // _mc_sales becomes sales.
                                if (mcname.startsWith("_mc_")) {
                                    mcname = mcname.replaceFirst("_mc_", "");
                                }
                                mcList.add(mcname);
                                logger.debug(mcname + "......before unique..." + users.size());
                                String fileName = getAttachmentName(reportConfigBySchedulerName, mcname);
                                createAudithistoryAndSendMail(cloud, reportConfigBySchedulerName, users, mcList, 
                                        fileName);
                                
                            } else {
                                logger.debug("mc disabled................");
                            }
                            
                        }
                    }
                } else {
                    // With no list configured, every mini cloud of the cloud is reported, each
                    // with its own user set and file.
                    MiniCloudElementList mcElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, 
                            cloudName);                    
                    List<MiniCloudElement> mcElements = mcElementList.getMiniClouds();
                    for (MiniCloudElement mcElement : mcElements) {
                        boolean sendMail = isMinicloudNotExpired(mcElement.getMcDisableDate());
                        if (sendMail) {
                            users = new HashSet<>();
                            String mcname = mcElement.getMiniCloudName();
                            List<String> mcList = new ArrayList<>();
                            users.addAll(miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, cloudName, 
                                    mcElement.getMiniCloudName()));
                            users.addAll(validUsers);
                            if (mcname.startsWith("_mc_")) {
                                mcname = mcname.replaceFirst("_mc_", "");
                            }
                            mcList.add(mcname);
                            logger.debug(mcname + "......before unique..." + users.size());
                            String fileName = getAttachmentName(reportConfigBySchedulerName, mcname);
                            createAudithistoryAndSendMail(cloud, reportConfigBySchedulerName, users, mcList, fileName);
                        } else {
                            logger.debug("mc disabled................");
                        }
                        
                    }
                }
            } catch (Exception e) {
                // Any exception here stops the remaining mini clouds of this cloud, but the outer
                // loop goes on with the next cloud.
                e.printStackTrace();
                logger.error("..exception inside ah create excel..." + e.getMessage());
                logger.error("..exception inside ah create excel...", e);
            }
        }
        logger.debug("end of calling createAuditHistoryExcel ...");
    }
    
    /**
     * Returns true when the disable date is empty, or is today or later. The date is read as
     * dd-MMM-yyyy. If parsing fails, milliseconds stays 0, so Date(0) is compared and the mini
     * cloud counts as expired.
     */
    private boolean isMinicloudNotExpired(String mcDisableDate) {
        boolean sendMail = true;
        if (!StringUtils.isEmpty(mcDisableDate)) {
            long milliseconds = 0;
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                Date d = f.parse(mcDisableDate);
                milliseconds = d.getTime();
            } catch (ParseException e) {
                logger.trace("parse exception..." + e);
                logger.error(" exception val.." + e.getMessage());
            }
            Date date = new Date(milliseconds);
            DateTime validityPeriod = new DateTime(date);
            DateTime currentDateTime = new DateTime();
            // Both dates are truncated before subtracting, so a disable date of today gives 0 and
            // still sends. Once the difference reaches a full day in the past, daysDiff turns
            // negative; the division truncates toward zero.
            long difference = removeTime(validityPeriod.toDate()).getTime() - 
                    removeTime(currentDateTime.toDate()).getTime();
            int daysDiff = (int) (difference / (1000 * 60 * 60 * 24));
            if (daysDiff < 0) {
                sendMail = false;
            }
        }
        return sendMail;
    }
    
    /**
     * Returns a new Date from a Calendar in the default time zone with four of its fields set to
     * zero. The Date passed in is not changed.
     */
    public static Date removeTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        return cal.getTime();
    }
    
    /**
     * Example: mini cloud sales with display name Weekly gives
     * MC_sales_AuditHistory_From_Scheduler_Weekly.xlsx. Without a display name, every mini cloud
     * gets the same default name.
     */
    private String getAttachmentName(ReportSchedulerElement reportConfigBySchedulerName, String mcname) {
        String fileName = "MiniCloud_AuditHistory.xlsx";
        if (!StringUtils.isEmpty(reportConfigBySchedulerName.getDisplayName())) {
            fileName = "MC_" + mcname + "_AuditHistory_From_Scheduler_" + reportConfigBySchedulerName.getDisplayName()
                    + ".xlsx";
        }
        return fileName;
    }
    
    /**
     * Builds the Excel for the single mini cloud in mcList using the startTime and endDate fields.
     * It then mails the file to each user, but only if creation reported success. The same
     * fileName goes to both steps, so each mail points at the file that was requested.
     */
    private void createAudithistoryAndSendMail(Cloud cloud, ReportSchedulerElement reportConfigBySchedulerName, 
            Set<User> users, List<String> mcList, String fileName) {        
        boolean excelCreated = reportService.createAuditHistoryExcel(cloud.getCloudId(), mcList, startTime, endDate, fileName,
                true, cloud, null);
        
        int userCount = users.size();
        int userProccessed = 0;
        boolean deleteAttachment = false;
        //delete flag, only from the last email of the minicloud
        if (excelCreated) {
            // Only the last mail sets deleteAttachment. With 3 users the counter reaches 3 on the
            // third, and only that mail is flagged. An empty set sends nothing.
            for (User user : users) {
                if (userCount == ++userProccessed) {
                    deleteAttachment = true;
                }
                sendEmail(cloud, user, reportConfigBySchedulerName, deleteAttachment, fileName);
            }
        }
    }
    
    /**
     * Sends one mail to one recipient. The attachment path is the cloud's mount point, then
     * /reports/, the cloud name and the file name. A failed send is only logged, so the caller's
     * loop goes on to the next user.
     */
    private void sendEmail(Cloud cloud, User user, ReportSchedulerElement reportConfigBySchedulerName,
            boolean deleteAttachment, String fileName) {
        EmailProps email = new EmailProps();
        List<EmailRecipent> emailRecipents = new ArrayList<>();
        
        email.setAction("minicloud-history-report");
        EmailRecipent emailRecipent = new EmailRecipent();
        emailRecipent.setUserName(user.getUserName());
        emailRecipent.setEmail(user.getEmailId());
        email.setActionBy(user.getUserName());
        email.setToUser(true);
        email.setAttachFileName(registry.get(cloud.getCloudId()) 
                                        .getPropertyFileValueParacloudMountPoint() + "/reports/" 
                                        + cloud.getCloudName() + "/" + fileName);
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
