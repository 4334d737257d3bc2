/*
 * Runs as a Quartz job that reminds recipients of shared-file links before those links expire. For
 * each enabled cloud it loads every share with a link expiry, keeps this cloud's, and reads the
 * cloud's report config for this notice. For each share it works out the whole days left. When
 * that count is one of the configured days, it builds the sharer's display name and calls
 * sendmail, which sends one mail with the expiry date to every address on the share. Any exception
 * ends the whole run and is logged.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportService;
import com.zallavia.share.service.SharedFileImageService;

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
import org.joda.time.DateTime;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class FileShareLinkExpiryTimer extends QuartzJobBean {
    
	public static final String EMAIL_IDS = "emailIds";
	private Logger logger = LogManager.getLogger(FileShareLinkExpiryTimer.class);
	private static final String EXCEPTION = "Exception :";
	private SharedFileImageService sharedFileImageService;
	private LicenseService licenseService;
	private CloudMailService cloudMailService;
	/**
	 * Per-cloud configuration: the job enable flag and the client mail name copied into each mail.
	 */
	@Autowired
    CloudConfigRegistry registry;
    public void setRegistry(
    		CloudConfigRegistry registry) {
    	this.registry = registry;
    }


	private ReportService reportService;
	private UserManagementService userManagementService;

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

	public void setSharedFileImageService(SharedFileImageService sharedFileImageService) {
		this.sharedFileImageService = sharedFileImageService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("   start of job to check for FileShareLinkExpiryTimer .... ");
		try {
			List<Cloud> clouds = licenseService.getClouds();
			if (!CollectionUtils.isEmpty(clouds)) {
				for (Cloud cloud : clouds) {
					
					int cloudId = cloud.getCloudId();
					// A disabled cloud is skipped; the remaining clouds are still processed.
					if (!registry.get(cloudId)
							.isJobEnabled("fileShareLinkExpiryTrigger")) {
						logger.debug("FileShareLinkExpiryTimer ............... disabled");
						continue;
					}
					List<SharedFileImage> shareList = sharedFileImageService.getAllSharedFilesWithLinkExpiry();
					// the service gives the shares of every cloud: keep this cloud's
					shareList.removeIf(share -> share.getCloudId() != cloudId);
					// Read once per cloud. Its days entry is parsed as a comma-separated list of
					// day counts, e.g. 7,3,1.
					Map<String, Object> reportConfigProperties = reportService.getReportConfig(cloud.getCloudId(),
							"fileShareLinkExpiry");
					for (SharedFileImage sharedFileImage : shareList) {
						Date date = new Date(sharedFileImage.getValidUntil());
						DateTime validityPeriod = new DateTime(date);
						DateTime currentDateTime = new DateTime();

						boolean isCurrentTimeGreater = currentDateTime.toDate().getTime() > validityPeriod.toDate()
								.getTime();
						// Calculate difference between two dates
						long difference = removeTime(validityPeriod.toDate()).getTime()
								- removeTime(currentDateTime.toDate()).getTime();

						// Days
						int daysDiff = (int) (difference / (1000 * 60 * 60 * 24));

						// Both dates are cut to midnight, so the difference is in whole days, and
						// a positive count is lowered by one. E.g. an expiry three days ahead
						// gives 3 and then 2, an expiry tomorrow gives 1 and then 0, and an expiry
						// today gives 0. A past expiry stays negative.
						if (daysDiff > 0) {
							daysDiff = daysDiff - 1;
						}

						logger.debug(sharedFileImage.getFileName() + "...Days Difference for share.. " + daysDiff);

						List<String> emailIds = new ArrayList<String>();
						// Spaces are stripped before splitting on commas. With no list, emailIds
						// stays empty and sendmail still sends with no recipients.
						if (!StringUtils.isEmpty(sharedFileImage.getToEmailList())) {

							String toEmailList = sharedFileImage.getToEmailList().replaceAll(" ", "");
							emailIds = Arrays.asList(toEmailList.split(","));
						}
						ArrayList<Integer> compareDay;

						// Without a days entry no share in this cloud is mailed. The entry is
						// parsed again for every share.
						if (reportConfigProperties.get("days") != null) {
							compareDay = getIntegerArray(reportConfigProperties.get("days").toString());
							// Negative counts, which are links already expired, are never mailed.
							if (daysDiff >= 0 && compareDay.contains(daysDiff)) {

								UserElement user = userManagementService.getUserByUserName(cloud,
										sharedFileImage.getUserName());
								String actionBy = sharedFileImage.getUserName();
								// The display name is the user name alone when it equals the email
								// ignoring case, else the name with the email in brackets. If the
								// lookup returns null, the share's raw user name is used.
								if (user != null) {
									if (user.getUserName().equalsIgnoreCase(user.getEmailId())) {
										actionBy = user.getUserName();
									} else {
										actionBy = user.getUserName() + " (" + user.getEmailId() + ")";
									}
								}
								
								sendmail(cloud, emailIds, date, sharedFileImage.getDownloadLink(), actionBy);
							}
						} else {
							logger.debug("... fileShareLinkExpiry reportConfig is empty  specify days .... ");

						}

					}

				}
			} else {
				logger.debug("   cloud is empty .... ");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}

	}

	/**
	 * Parses a comma-separated string into integers, e.g. 7,x,1 gives [7, 1]. Each entry that
	 * fails to parse is logged and skipped, and so is an entry with surrounding spaces.
	 */
	private ArrayList<Integer> getIntegerArray(String string) {
		List<String> stringArray = Arrays.asList(string.split(","));
		ArrayList<Integer> result = new ArrayList<>();

		for (String stringValue : stringArray) {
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
	 * Builds a single mail for all recipients of one share. It carries the link, the sharer, the
	 * cloud name and the expiry date in the start-date field, and is sent once.
	 */
	private void sendmail(Cloud cloud, List<String> userMailIds, Date validityPeriod,
			String downloadLink,String actionBy) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();

		email.setDownloadLink(downloadLink);
		email.setActionBy(actionBy);
		email.setAction("fileshare-expiry-notification");
		email.setClientMailName(registry.get(cloud.getCloudId())
				.getClientMailName());
		email.setCloudName(cloud.getCloudName());
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		// The expiry date is printed as dd-MMM-yyyy in the zone looked up by the ID IST, not in
		// the JVM default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("IST"));
		email.setStartDate(sdf.format(validityPeriod));

		for (String userEmail : userMailIds) {

			EmailRecipent emailRecipent = new EmailRecipent();
			// Each address is looked up as a user of this cloud only to fill the user name. An
			// unknown address still gets the mail with only the email set.
			User user = userManagementService.getUserDetailsForEmail(cloud.getCloudId(), userEmail);
			if (user != null) {
				emailRecipent.setUserName(user.getUserName());
			}
			emailRecipent.setEmail(userEmail);
			emailRecipents.add(emailRecipent);
		}
		logger.debug(" @@@ Before sending mail with user fileshare-expiry-notification ");
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(cloud, email);

	}

	/**
	 * Returns the same day at 00:00:00.000 in the JVM default time zone, so day differences ignore
	 * the time of day.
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
