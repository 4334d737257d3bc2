/*
 * Runs as a Quartz job that walks every cloud returned by the license service, loads that cloud's
 * backup policies with active subscriptions, and compares each pack's subscription end date with
 * the current time. Packs costing zero or less get an expiry mail while their end is within a
 * configured number of days, and a cancel order once the end day arrives or passes. Packs on
 * policies that are not active get only the cancel order. Each cancel order is built once and
 * passed first to the base order handler and then to the email order handler, using the same
 * request and response objects.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.bp.service.BackupPolicyService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderRequestMetaData;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/***
 * 
 * Pack expiry timer checks for the expiry of the subscription. 1.Send emails to
 * admins about the expiry for a configured no.of days before it. 2.If pack
 * subscription expires it executes a cancel order for it.
 *
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class PackExpiryTimer extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(PackExpiryTimer.class);
	/**
	 * Joined to the millisecond timestamp taken at the start of each cancel method, so all cancel
	 * orders issued in one method call share one reference number.
	 */
	private static final String PREFIX_REFERENCE_NUMBER = "offline-";
	private BackupPolicyService backupPolicyService;
	/**
	 * Runs each cancel order first; emailOrderHandler then receives the same request and response
	 * objects.
	 */
	private BaseOrderHandler baseOrderHandler;
	private BaseOrderHandler emailOrderHandler;
	private LicenseService licenseService;
	/**
	 * Per-cloud configuration, looked up by cloud id for the job switch and the day thresholds;
	 * filled by autowiring or through the setter.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public void setRegistry(CloudConfigRegistry registry) {
		this.registry = registry;
	}
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;

	public BackupPolicyService getBackupPolicyService() {
		return backupPolicyService;
	}

	/**
	 * @param backupPolicyService the backupPolicyService to set
	 */
	public void setBackupPolicyService(BackupPolicyService backupPolicyService) {
		this.backupPolicyService = backupPolicyService;
	}

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * @param cloudMailService the cloudMailService to set
	 */
	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	/**
	 * @param userManagementService the userManagementService to set
	 */
	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	/**
	 * @return the baseOrderHandler
	 */
	public BaseOrderHandler getBaseOrderHandler() {
		return baseOrderHandler;
	}

	/**
	 * @param baseOrderHandler the baseOrderHandler to set
	 */
	public void setBaseOrderHandler(BaseOrderHandler baseOrderHandler) {
		this.baseOrderHandler = baseOrderHandler;
	}

	/**
	 * @return the emailOrderHandler
	 */
	public BaseOrderHandler getEmailOrderHandler() {
		return emailOrderHandler;
	}

	/**
	 * @param emailOrderHandler the emailOrderHandler to set
	 */
	public void setEmailOrderHandler(BaseOrderHandler emailOrderHandler) {
		this.emailOrderHandler = emailOrderHandler;
	}

	/**
	 * Quartz calls this on each firing; the class annotations keep firings of this job detail from
	 * overlapping. Any exception is logged here rather than rethrown, so the scheduler sees a
	 * normal completion.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			logger.debug("Starting pack expiry timer");
			List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
				int cloudId = cloud.getCloudId();
				boolean packExpiryTimerStatus = registry.get(cloudId).isJobEnabled("packExpiryTimer");
				if (packExpiryTimerStatus == false) {
					logger.debug("packExpiryTimer  ....... disabled");
					return;
				}
				String cloudName = cloud.getCloudName();
				List<BackupPolicy> backupPolicy = backupPolicyService
						.getMspBackupPoliciesForActiveSubscription(cloudId);
				// Both checks get the same policy list, and each catches its own exceptions, so a
				// failure in the freemium pass does not stop the suspended pass.
				cancelFreemiumSubscription(cloud, backupPolicy);
				cancelSuspendedSubscription(cloud, backupPolicy);
			}
		} catch (Exception e) {
			logger.error("There is an exception while running the job e=", e);
		}
	}

	/**
	 * If there is any freemium subscription active then check if it is near
	 * expiry.If it is then send a mail. if it is expired , then it executes a
	 * cancel order for it.
	 * 
	 * @param cloud
	 * @param mspBackupPoliciesWithActiveSubscription
	 */
	private void cancelFreemiumSubscription(Cloud cloud, List<BackupPolicy> mspBackupPoliciesWithActiveSubscription) {
		logger.debug("Inside check for cancel freemium subscription");
		try {
			int cloudId = cloud.getCloudId();
			int noOfDaysToStartSendingMailForFreemiumCancel = registry.get(cloudId)
					.getNoOfDaysToStartSendingMailForFreemiumCancel();
			// current time
			long currentTime = System.currentTimeMillis();
			// One reference number per call, shared by every cancel order this pass issues for the
			// cloud.
			String referenceNumber = PREFIX_REFERENCE_NUMBER + currentTime;
			logger.debug("configured values noOfDaysToStartSendingMailForFreemiumCancel={}",
					noOfDaysToStartSendingMailForFreemiumCancel);
			for (BackupPolicy backupPolicy : mspBackupPoliciesWithActiveSubscription) {
				// Policies that are null or have no packs are skipped, which keeps a null pack
				// list from being iterated.
				if (backupPolicy == null || backupPolicy.getPacks() == null || backupPolicy.getPacks().size() <= 0)
					continue;
				// get the freemium pack from pack array
				for (PackElement basePack : backupPolicy.getPacks()) {
					// Only active packs with a cost of zero or less are treated as freemium; paid
					// packs, inactive subscriptions and null entries are skipped. A pack whose end
					// date is 0 is never mailed or cancelled.
					if (basePack == null || !basePack.isSubscriptionActive() || basePack.getCost() > 0)
						continue;
					if (basePack.getSubscriptionEndDate() != 0) {
						// toDays truncates toward zero: an end 3.5 days ahead gives 3, 20 hours
						// ahead gives 0, and 20 hours past also gives 0. Both dates use the system
						// default zone, so the calendar-day comparison follows the server's clock.
						long daysRemainingForCancel = TimeUnit.MILLISECONDS
								.toDays((basePack.getSubscriptionEndDate() - currentTime));
						LocalDate currentDate = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault())
								.toLocalDate();
						LocalDate cancelDate = Instant.ofEpochMilli(basePack.getSubscriptionEndDate())
								.atZone(ZoneId.systemDefault()).toLocalDate();
						logger.debug(
								"base policy={} with freemium pack={} has subscription end date scheduled on={} and current date is {}",
								new Object[] { backupPolicy.getPolicyName(), basePack.getSkuCode(),
										cancelDate.toString(), currentDate.toString() });
						// Mail window, with a threshold of 7: an end 3.5 days away (3) mails,
						// while an end 8.2 days away (8) does not. An end later today is excluded
						// by the date check, so that pack is only cancelled. No record of a sent
						// mail is kept, so each run inside the window mails again.
						if (daysRemainingForCancel <= noOfDaysToStartSendingMailForFreemiumCancel
								&& daysRemainingForCancel > 0 && !currentDate.equals(cancelDate)) {
							logger.debug(
									"action = send mail, base policy={} with freemium pack={} days remaining to cancel ={}",
									new Object[] { backupPolicy.getPolicyName(), basePack.getSkuCode(),
											daysRemainingForCancel });
							sendMail(cloud, cloud.getCloudId(), cloud.getCloudName(), basePack,
									backupPolicy.getPolicyName());
						}
						// Cancels when the end falls on today's calendar date or when truncation
						// yields 0 or less. An end tomorrow but under 24 hours away gives 0 and is
						// cancelled in this run. The mail and cancel conditions cannot both hold
						// for one pack.
						if (currentDate.equals(cancelDate) || daysRemainingForCancel <= 0) {
							logger.debug("Cancel the freemium subscription as today is cancel date={}",
									cancelDate.toString());
							OrderRequestMetaData orderRequestMetaData = new OrderRequestMetaData();
							OrderRequest orderRequest = new OrderRequest();
							OrderResponse orderResponse = new OrderResponse();
							orderRequest.setOrderRequestMetaData(orderRequestMetaData);
							orderRequest.setCloud(cloud);
							orderRequest.setReferenceNumber(referenceNumber);
							orderRequest.setSubscriptionID(basePack.getSubscriptionId());
							orderRequest.setAction(OrderConstants.EXECUTE);
							orderRequest.setActionType(ActionType.CANCEL);
							// The base handler runs before the email handler. An exception from
							// either, or from sendMail, reaches the catch below and ends the pass
							// over the remaining policies of this cloud.
							baseOrderHandler.execute(orderRequest, orderResponse);
							emailOrderHandler.execute(orderRequest, orderResponse);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("An exception occurred e=", e);
		}
	}

	/**
	 * If there is any subscription active but suspended then check if the subscriton is
	 * near its expiry i.e. scheduled end date has come. if yes, it executes a
	 * cancel order for it.
	 * 
	 * @param cloud
	 * @param mspBackupPoliciesWithActiveSubscription
	 * @throws Exception
	 */
	private void cancelSuspendedSubscription(Cloud cloud, List<BackupPolicy> mspBackupPoliciesWithActiveSubscription)
			throws Exception {
		logger.debug("Inside check for cancel suspended subscription");
		try {
			int cloudId = cloud.getCloudId();
			int noOfDaysToCancelSuspendedSubscription = registry.get(cloudId)
					.getNoOfDaysToCancelSuspendedSubscription();
			// current time
			long currentTime = System.currentTimeMillis();
			String referenceNumber = PREFIX_REFERENCE_NUMBER + currentTime;
			logger.debug("configured values noOfDaysToCancelSuspendedSubscription={}",
					noOfDaysToCancelSuspendedSubscription);

			for (BackupPolicy backupPolicy : mspBackupPoliciesWithActiveSubscription) {
				if (backupPolicy == null || backupPolicy.getPacks() == null || backupPolicy.getPacks().size() <= 0)
					continue;
				// Only policies whose isActive is false are considered here. Unlike the freemium
				// pass, the pack cost is not checked and no warning mail is sent.
				if (backupPolicy.isActive()) {
					continue;
				}
				for (PackElement basePack : backupPolicy.getPacks()) {
					if (basePack == null || !basePack.isSubscriptionActive())
						continue;
					if (basePack.getSubscriptionEndDate() != 0) {
						long daysRemainingForCancel = TimeUnit.MILLISECONDS
								.toDays((basePack.getSubscriptionEndDate() - currentTime));
						LocalDate currentDate = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault())
								.toLocalDate();
						LocalDate cancelDate = Instant.ofEpochMilli(basePack.getSubscriptionEndDate())
								.atZone(ZoneId.systemDefault()).toLocalDate();
						logger.debug(
								"base policy={} with pack={} has subscription end date scheduled on={} and current date is {}",
								new Object[] { backupPolicy.getPolicyName(), basePack.getSkuCode(),
										cancelDate.toString(), currentDate.toString() });
						// Same truncation and default-zone rules as the freemium pass, so a
						// suspended pack is cancelled on its end date or on any run after it.
						if (currentDate.equals(cancelDate) || daysRemainingForCancel <= 0) {
							logger.debug("Cancel the freemium subscription as today is cancel date {}",
									cancelDate.toString());
							OrderRequestMetaData orderRequestMetaData = new OrderRequestMetaData();
							OrderRequest orderRequest = new OrderRequest();
							OrderResponse orderResponse = new OrderResponse();
							orderRequest.setOrderRequestMetaData(orderRequestMetaData);
							orderRequest.setCloud(cloud);
							orderRequest.setReferenceNumber(referenceNumber);
							orderRequest.setSubscriptionID(basePack.getSubscriptionId());
							orderRequest.setAction(OrderConstants.EXECUTE);
							orderRequest.setActionType(ActionType.CANCEL);
							baseOrderHandler.execute(orderRequest, orderResponse);
							emailOrderHandler.execute(orderRequest, orderResponse);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("An exception occurred e=", e);
		}
	}

	/**
	 * Method used to send mail to both admin and delegated users.
	 * 
	 * @param cloud
	 * @param cloudId
	 * @param cloudName
	 * @param basePack
	 * @param policyName
	 * @throws Exception
	 */
	private void sendMail(Cloud cloud, int cloudId, String cloudName, PackElement basePack, String policyName)
			throws Exception {
		try {
			EmailProps email = new EmailProps();
			email.setCloudName(cloud.getCloudName());
			EmailRecipent emailRecipent = new EmailRecipent();
			List<EmailRecipent> notifyRecipentsList = new ArrayList<EmailRecipent>();
			List<EmailRecipent> recipentsList = new ArrayList<EmailRecipent>();
			// Active admins of the cloud go only to the notify list.
			List<User> allAdmins = userManagementService.getAllAdmins(cloudId, cloudName);
			for (User adminUser : allAdmins) {
				if (adminUser.isActive()) {
					emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(adminUser.getUserName());
					emailRecipent.setEmail(adminUser.getEmailId());
					notifyRecipentsList.add(emailRecipent);
					logger.debug("...admin...." + adminUser.getUserName());
				}
			}
			List<String> policyNames = new ArrayList<String>();
			policyNames.add(policyName);
			// Active read-only admins tied to this one policy go to the recipient list. Each match
			// overwrites actionOn, userName and the recipient flags on the shared EmailProps, so
			// the last active one in the returned order wins.
			List<User> delegatedAdmins = userManagementService.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
			for (User delegatedAdmin : delegatedAdmins) {
				if (delegatedAdmin.isActive()) {
					emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(delegatedAdmin.getUserName());
					emailRecipent.setEmail(delegatedAdmin.getEmailId());
					recipentsList.add(emailRecipent);
					email.setActionOn(delegatedAdmin.getUserName());
					email.setUserName(delegatedAdmin.getDisplayName());
					email.setToAdmins(true);
					email.setToUser(true);
					logger.debug("...delegated admin...." + delegatedAdmin.getUserName());
				}
			}
			// remove duplicate user ids
			Set<EmailRecipent> recipentsSet = new HashSet<EmailRecipent>(recipentsList);
			recipentsList.clear();
			recipentsList.addAll(recipentsSet);
			email.setRecipents(recipentsList);
			email.setNotifyRecipents(notifyRecipentsList);
			// The end date is formatted in the JVM default time zone, so it shows the same
			// calendar day that the expiry checks compare.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String formattedPurgeDataDate = sdf.format(basePack.getSubscriptionEndDate());
			email.setAction("freemium-plan-expiry");
			email.setPurgeDataDate(formattedPurgeDataDate);
			email.setSkuName(basePack.getSkuCode());
			// No mail goes out unless at least one active delegated admin exists; active admins
			// alone do not trigger a send.
			if (!recipentsList.isEmpty()) {
				logger.debug(" @@@ Before sending mail ");
				cloudMailService.sendMail(cloud, email);
			}
		} catch (Exception e) {
			logger.error("An exception has occurred when sending a mail {}", e);
			// Rethrown after logging, so the caller's catch ends its loop over policies.
			throw e;
		}
	}
}
