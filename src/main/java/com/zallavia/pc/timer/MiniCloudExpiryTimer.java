/*
 * Runs as a Quartz job that, for each cloud with the miniCloudExpiryTrigger job enabled, walks
 * that cloud's mini clouds and counts the whole days from today to each one's disable date. If the
 * count is zero or more and appears in the "days" entry of the cloud's miniCloudExpiry report
 * config, the mini cloud's users are mailed through sendmail. Once the date has passed, the access
 * service is asked to delete user access, and it is given the owner's id found among those users.
 * removeTime and getIntegerArray supply the day count and the list of configured offsets.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz never starts this job detail again while a run is still in progress, and changes to its
 * job data map are stored after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MiniCloudExpiryTimer extends QuartzJobBean {

	public static final String EMAIL_IDS = "emailIds";
	private Logger logger = LogManager.getLogger(MiniCloudExpiryTimer.class);
	
	private static final String EXCEPTION = "Exception :";

	private MiniCloudAccessControlService miniCloudAccessControlService;
	private LicenseService licenseService;
	private CloudMailService cloudMailService;
	private ReportService reportService;
	private UserManagementService userManagementService;
     /**
      * Per-cloud configuration looked up by cloud id, both for the job-enabled flag and for the
      * client mail name; Spring can inject it, or it can be set through its setter.
      */
     @Autowired
     CloudConfigRegistry registry;
	
	
	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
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

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}


	/**
	 * 
	 * @return the minicloudAccessControlService
	 */
	public MiniCloudAccessControlService getMiniCloudAccessControlService() {
		return miniCloudAccessControlService;
	}

	/**
	 * @param miniCloudAccessControlService
	 *            the miniCloudAccessControlService to set
	 */
	public void setMiniCloudAccessControlService(MiniCloudAccessControlService miniCloudAccessControlService) {
		this.miniCloudAccessControlService = miniCloudAccessControlService;
	}

	/**
	 * A failure that reaches the outer catch ends the whole run, so the clouds and mini clouds
	 * after it wait for the next firing; exceptions are logged and never passed on to Quartz.
	 */
	@Override
	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job to check for MiniCloudExpiryTimer .... ");
		try {
			List<Cloud> clouds = licenseService.getClouds();
			if (!CollectionUtils.isEmpty(clouds)) {
				for (Cloud cloud : clouds) {
					int cloudId = cloud.getCloudId();

					if (!registry.get(cloudId).isJobEnabled("miniCloudExpiryTrigger")) {
			       logger.debug("MiniCloudExpiryTimer ............... disabled");
						continue;
					}

					MiniCloudElementList allMiniClouds = miniCloudAccessControlService
							.getAllMiniClouds(cloudId, cloud.getCloudName());

					if (allMiniClouds != null && !CollectionUtils.isEmpty(allMiniClouds.getMiniClouds())) {
						// The report config is read once per cloud and shared by all of its mini
						// clouds.
						Map<String, Object> reportConfigProperties = reportService.getReportConfig(cloudId,
								"miniCloudExpiry");
						for (MiniCloudElement miniCloudElement : allMiniClouds.getMiniClouds()) {

							// A mini cloud with no disable date is never mailed or changed by this
							// job.
							if (!StringUtils.isEmpty(miniCloudElement.getMcDisableDate())) {
								long milliseconds=0;

								SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
								try {
									Date d = f.parse(miniCloudElement.getMcDisableDate());
									milliseconds = d.getTime();
								} catch (ParseException e) {
									logger.trace("parse exception..."+e);
									logger.error(" exception val.." + e.getMessage());
									// a date that does not parse is no date: nothing is mailed or removed
									continue;
								}
								logger.debug("......minicloud disable on....."+miniCloudElement.getMcDisableDate()+"...."+milliseconds);
								Date date = new Date(milliseconds);
								DateTime validityPeriod = new DateTime(date);
								DateTime currentDateTime = new DateTime();

								// Both dates are cut to midnight, so the time of day the job runs
								// does not matter. A disable date three days after today gives 3 ×
								// 86,400,000 ms, and dividing by the 86,400,000 ms in a day gives
								// a daysDiff of 3.
								long difference = removeTime(validityPeriod.toDate()).getTime()
										- removeTime(currentDateTime.toDate()).getTime();
								int daysDiff = (int) (difference / (1000 * 60 * 60 * 24));
								logger.debug(miniCloudElement.getMiniCloudName() + "...Days Difference for share.. "
										+ daysDiff);
								if (reportConfigProperties.get("days") != null) {
									ArrayList<Integer> compareDay = getIntegerArray(
											reportConfigProperties.get("days").toString());
									// A daysDiff of 0 means the disable date is today: users are
									// mailed if 0 is configured, and access is kept until the next
									// day, when daysDiff is -1. A count of zero or more that is
									// not in the list does nothing.
									if (daysDiff >= 0 && compareDay.contains(daysDiff)) {
										List<User> usersForMC = miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, cloud.getCloudName(), miniCloudElement.getMiniCloudName());
										if(!CollectionUtils.isEmpty(usersForMC)) {
											List<String> emailIds = new ArrayList<>();
											for(User user:usersForMC) {
												emailIds.add(user.getEmailId());
											}
											sendmail(cloud, emailIds, date,
													miniCloudElement.getMiniCloudName());
										}
									} else if (daysDiff < 0) {
										logger.debug("..removing access for minicloud...."+miniCloudElement.getMiniCloudName());
										// ownerId stays null when no user's name matches the mini
										// cloud's owner, ignoring case; that null is passed on as
										// it is.
										ObjectId ownerId=null;
										List<User> usersForMC = miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, cloud.getCloudName(), miniCloudElement.getMiniCloudName());
										// The delete call is made only when the mini cloud still
										// lists at least one user.
										if(!CollectionUtils.isEmpty(usersForMC)) {
										for(User user:usersForMC) {
											if(user!=null && user.getUserName().equalsIgnoreCase(miniCloudElement.getOwner())) {
												ownerId=user.getUserId();
											break;
											}
										}
										
										// The mini cloud's string id must be a valid ObjectId hex
										// string; otherwise the constructor throws and the outer
										// catch ends the run.
										miniCloudAccessControlService.deleteUserAccessForMinicloudExceptOwner(cloudId,new ObjectId(miniCloudElement.getId()), ownerId, cloud.getCloudName(), miniCloudElement.getMiniCloudName());

										}
									}
								} else {
									logger.debug("... miniCloudExpiry reportConfig is empty  specify days .... ");
								}
							}
						}
					}

				}
			} else {
				logger.debug("   cloud is empty .... ");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(EXCEPTION +e);
			logger.error(EXCEPTION + e.getMessage());
		}
	}

	
	/**
	 * Parses a comma separated list of day counts, skipping entries that are not numbers.
	 */
	private ArrayList<Integer> getIntegerArray(String string) {
		// Entries are not trimmed, so "7, 3" yields only 7, because " 3" fails Integer.parseInt
		// and is logged and dropped.
		final List<String> stringArray = Arrays.asList(string.split(","));
		final ArrayList<Integer> result = new ArrayList<>();
		for (final String stringValue : stringArray) {
			try {
				result.add(Integer.parseInt(stringValue));
			} catch (NumberFormatException e) {
				logger.trace(EXCEPTION + e);
				logger.error(EXCEPTION + e.getMessage());
			}
		}
		return result;
	}
	/**
	 * @param cloud
	 * @param userMailIds
	 * @param validityPeriod
	 * @param miniCloudName
	 */
	private void sendmail(final Cloud cloud, List<String> userMailIds, final Date validityPeriod,
			String miniCloudName  ) {

		// One EmailProps is built per mini cloud, carrying all of its recipients, and it goes out
		// in a single sendMail call with the individual-mail flag set.
		final EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());

		List<EmailRecipent> emailRecipents = new ArrayList<>();
		
		// A name stored with the _mc_ prefix is shown without it, so _mc_finance becomes finance.
		// The startsWith check ensures that replaceFirst removes the leading prefix.
		if(!StringUtils.isEmpty(miniCloudName) && miniCloudName.startsWith("_mc_")) {
			miniCloudName=miniCloudName.replaceFirst("_mc_", "");
		}
		email.setFileName(miniCloudName);

		email.setAction("minicloud-expiry-notification");
		email.setClientMailName(registry.get(cloud.getCloudId()).getClientMailName());
		email.setCloudName(cloud.getCloudName());

		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("IST"));
		email.setStartDate(sdf.format(validityPeriod));
		email.setIndividualMail(true);
		

		for (String userEmail : userMailIds) {
			EmailRecipent emailRecipent = new EmailRecipent();
			// Each address is looked up again to fill in the user name; an address with no
			// matching user is still mailed, only without a name.
			User user = userManagementService.getUserDetailsForEmail(cloud.getCloudId(), userEmail);
			if (user != null) {
				emailRecipent.setUserName(user.getUserName());
			}
			emailRecipent.setEmail(userEmail);
			emailRecipents.add(emailRecipent);

		}
		logger.debug(" @@@ Before sending mail with user minicloud-expiry-notification ");
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(cloud, email);
	}

	
	
	
	/**
	 * Returns a new Date at midnight in the JVM's default time zone. The argument is left
	 * unchanged because Calendar only reads its milliseconds.
	 */
	public static Date removeTime(Date date) {    
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTime();
	}
	
	
}
