/*
 * Collects every value one outgoing mail needs: the action, cloud and user details, pool and
 * utilization figures, attachment settings, two recipient lists and a seven-day backup table.
 * Scalar fields are replaceable strings or flags, null or false until set. Each weekday also has
 * three single values and ten final lists. Their set methods append instead of replacing, so a
 * caller fills a day by calling each list setter once per backup attempt in the same order, which
 * keeps the lists index-aligned. Getters return the lists themselves, not copies, so anything a
 * caller adds or clears through a getter changes what the mail will carry.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * What a mail is about: its action picks the template; the other values fill it. The weekday
 * columns of the weekly backup table collect one entry per backup attempt of that day.
 */
public class EmailProps {

	/**
	 * Free text that nothing here checks; EmailOrderHandlerImpl sets it to pack-cancelled for a
	 * cancelled subscription.
	 */
	private String action;
	private String actionBy;
	/**
	 * The object of the action; the pack-cancellation mail puts the subscription id here.
	 */
	private String actionOn;
	private String subject;
	private String cloudName;
	private String clientMailName;
	private String cloudURL;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String fileName;
	private String startDate;
	private String downloadLink;
	private String purgeDataDate;
	/**
	 * The pack-cancellation mail stores the pack's SKU code here, as read from the policy before
	 * the update.
	 */
	private String skuName;
	/**
	 * From here to serverPercentUtilized every figure is a string, so rounding, units and any
	 * percent sign are left to whoever sets them.
	 */
	private String backupsDone;
	private String userPool;
	private String storagePool;
	private String serverPool;
	private String userPercentUtilized;
	private String storagePercentUtilized;
	private String serverPercentUtilized;
	private String bodyData;
	/**
	 * Only the file name and the deleteAttachment flag are kept; this class opens, attaches and
	 * deletes no file itself.
	 */
	private String attachFileName;
	private boolean deleteAttachment;
	/**
	 * The three routing flags start false and nothing here makes them exclusive, so toUser and
	 * toAdmins may both be true.
	 */
	private boolean toUser;
	private boolean toAdmins;
	private boolean individualMail;
	/**
	 * Not final and null until set, unlike the weekday lists, so readers need a null check.
	 * EmailOrderHandlerImpl sets it before each send, possibly to an empty list.
	 */
	private List<EmailRecipent> recipents;
	/**
	 * Kept apart from recipents; nothing here merges the two lists or drops an address that
	 * appears in both.
	 */
	private List<EmailRecipent> notifyRecipents;
	/**
	 * Each day opens with three single values that a set call replaces, followed by ten lists that
	 * set calls only grow.
	 */
	private String sunday;
	/**
	 * One remark for the whole day; sundayRemarks below is the separate per-attempt list with its
	 * own setter.
	 */
	private String sundayRemark;
	private String sundayDate;
	/**
	 * Final and created empty, so the list is never null and the reference never changes. Emptying
	 * it between mails takes clear() on the list the getter returns.
	 */
	private final List<String> sundayStatus = new ArrayList<>();
	private final List<String> sundayRemarks = new ArrayList<>();
	private final List<String> sundayComplitionDetails = new ArrayList<>();
	private final List<String> sundayStartTime = new ArrayList<>();
	private final List<String> sundayEndTime = new ArrayList<>();
	private final List<String> sundayAttempted = new ArrayList<>();
	private final List<String> sundayTotalItems = new ArrayList<>();
	private final List<String> sundaySuccess = new ArrayList<>();
	private final List<String> sundayFailed = new ArrayList<>();
	private final List<String> sundayComments = new ArrayList<>();
	/**
	 * Monday follows Sunday's layout exactly: three replaceable values, then ten append-only
	 * lists.
	 */
	private String monday;
	private String mondayRemark;
	private String mondayDate;
	private final List<String> mondayStatus = new ArrayList<>();
	private final List<String> mondayRemarks = new ArrayList<>();
	private final List<String> mondayComplitionDetails = new ArrayList<>();
	private final List<String> mondayStartTime = new ArrayList<>();
	private final List<String> mondayEndTime = new ArrayList<>();
	private final List<String> mondayAttempted = new ArrayList<>();
	private final List<String> mondayTotalItems = new ArrayList<>();
	private final List<String> mondaySuccess = new ArrayList<>();
	private final List<String> mondayFailed = new ArrayList<>();
	private final List<String> mondayComments = new ArrayList<>();
	/**
	 * Tuesday's block mirrors Sunday's, field for field.
	 */
	private String tuesday;
	private String tuesdayRemark;
	private String tuesdayDate;
	private final List<String> tuesdayStatus = new ArrayList<>();
	private final List<String> tuesdayRemarks = new ArrayList<>();
	private final List<String> tuesdayComplitionDetails = new ArrayList<>();
	private final List<String> tuesdayStartTime = new ArrayList<>();
	private final List<String> tuesdayEndTime = new ArrayList<>();
	private final List<String> tuesdayAttempted = new ArrayList<>();
	private final List<String> tuesdayTotalItems = new ArrayList<>();
	private final List<String> tuesdaySuccess = new ArrayList<>();
	private final List<String> tuesdayFailed = new ArrayList<>();
	private final List<String> tuesdayComments = new ArrayList<>();
	/**
	 * Wednesday uses the same layout, and its remarks list is filled through setWednesDayRemarks.
	 */
	private String wednesday;
	private String wednesdayRemark;
	private String wednesdayDate;
	private final List<String> wednesdayStatus = new ArrayList<>();
	private final List<String> wednesdayRemarks = new ArrayList<>();
	private final List<String> wednesdayComplitionDetails = new ArrayList<>();
	private final List<String> wednesdayStartTime = new ArrayList<>();
	private final List<String> wednesdayEndTime = new ArrayList<>();
	private final List<String> wednesdayAttempted = new ArrayList<>();
	private final List<String> wednesdayTotalItems = new ArrayList<>();
	private final List<String> wednesdaySuccess = new ArrayList<>();
	private final List<String> wednesdayFailed = new ArrayList<>();
	private final List<String> wednesdayComments = new ArrayList<>();
	/**
	 * Thursday's block holds three single values and ten per-attempt lists.
	 */
	private String thursday;
	private String thursdayRemark;
	private String thursdayDate;
	private final List<String> thursdayStatus = new ArrayList<>();
	private final List<String> thursdayRemarks = new ArrayList<>();
	private final List<String> thursdayComplitionDetails = new ArrayList<>();
	private final List<String> thursdayStartTime = new ArrayList<>();
	private final List<String> thursdayEndTime = new ArrayList<>();
	private final List<String> thursdayAttempted = new ArrayList<>();
	private final List<String> thursdayTotalItems = new ArrayList<>();
	private final List<String> thursdaySuccess = new ArrayList<>();
	private final List<String> thursdayFailed = new ArrayList<>();
	private final List<String> thursdayComments = new ArrayList<>();
	/**
	 * Friday's block has the same shape as the other days.
	 */
	private String friday;
	private String fridayRemark;
	private String fridayDate;
	private final List<String> fridayStatus = new ArrayList<>();
	private final List<String> fridayRemarks = new ArrayList<>();
	private final List<String> fridayComplitionDetails = new ArrayList<>();
	private final List<String> fridayStartTime = new ArrayList<>();
	private final List<String> fridayEndTime = new ArrayList<>();
	private final List<String> fridayAttempted = new ArrayList<>();
	private final List<String> fridayTotalItems = new ArrayList<>();
	private final List<String> fridaySuccess = new ArrayList<>();
	private final List<String> fridayFailed = new ArrayList<>();
	private final List<String> fridayComments = new ArrayList<>();
	/**
	 * Saturday closes the week with the same three values and ten lists.
	 */
	private String saturday;
	private String saturdayRemark;
	private String saturdayDate;
	private final List<String> saturdayStatus = new ArrayList<>();
	private final List<String> saturdayRemarks = new ArrayList<>();
	private final List<String> saturdayComplitionDetails = new ArrayList<>();
	private final List<String> saturdayStartTime = new ArrayList<>();
	private final List<String> saturdayEndTime = new ArrayList<>();
	private final List<String> saturdayAttempted = new ArrayList<>();
	private final List<String> saturdayTotalItems = new ArrayList<>();
	private final List<String> saturdaySuccess = new ArrayList<>();
	private final List<String> saturdayFailed = new ArrayList<>();
	private final List<String> saturdayComments = new ArrayList<>();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Stored as given; nothing here derives the subject from the action.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getClientMailName() {
		return clientMailName;
	}

	public void setClientMailName(String clientMailName) {
		this.clientMailName = clientMailName;
	}

	public String getCloudURL() {
		return cloudURL;
	}

	public void setCloudURL(String cloudURL) {
		this.cloudURL = cloudURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getPurgeDataDate() {
		return purgeDataDate;
	}

	public void setPurgeDataDate(String purgeDataDate) {
		this.purgeDataDate = purgeDataDate;
	}

	public String getSkuName() {
		return skuName;
	}

	public void setSkuName(String skuName) {
		this.skuName = skuName;
	}

	public String getBackupsDone() {
		return backupsDone;
	}

	public void setBackupsDone(String backupsDone) {
		this.backupsDone = backupsDone;
	}

	public String getUserPool() {
		return userPool;
	}

	public void setUserPool(String userPool) {
		this.userPool = userPool;
	}

	public String getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(String storagePool) {
		this.storagePool = storagePool;
	}

	public String getServerPool() {
		return serverPool;
	}

	public void setServerPool(String serverPool) {
		this.serverPool = serverPool;
	}

	public String getUserPercentUtilized() {
		return userPercentUtilized;
	}

	public void setUserPercentUtilized(String userPercentUtilized) {
		this.userPercentUtilized = userPercentUtilized;
	}

	public String getStoragePercentUtilized() {
		return storagePercentUtilized;
	}

	public void setStoragePercentUtilized(String storagePercentUtilized) {
		this.storagePercentUtilized = storagePercentUtilized;
	}

	public String getServerPercentUtilized() {
		return serverPercentUtilized;
	}

	public void setServerPercentUtilized(String serverPercentUtilized) {
		this.serverPercentUtilized = serverPercentUtilized;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public String getAttachFileName() {
		return attachFileName;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public boolean isDeleteAttachment() {
		return deleteAttachment;
	}

	public void setDeleteAttachment(boolean deleteAttachment) {
		this.deleteAttachment = deleteAttachment;
	}

	public boolean isToUser() {
		return toUser;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}

	public boolean isToAdmins() {
		return toAdmins;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	public boolean isIndividualMail() {
		return individualMail;
	}

	public void setIndividualMail(boolean individualMail) {
		this.individualMail = individualMail;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show in this mail; passing
	 * null clears it.
	 */
	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public List<EmailRecipent> getNotifyRecipents() {
		return notifyRecipents;
	}

	/**
	 * Keeps the caller's reference with the same semantics as setRecipents.
	 */
	public void setNotifyRecipents(List<EmailRecipent> notifyRecipents) {
		this.notifyRecipents = notifyRecipents;
	}

	public String getSunday() {
		return sunday;
	}

	/**
	 * Replaces the day's single value, so calling it once per attempt leaves only the last
	 * attempt's value.
	 */
	public void setSunday(String sunday) {
		this.sunday = sunday;
	}

	public String getSundayRemark() {
		return sundayRemark;
	}

	/**
	 * Replaced on every call, unlike setSundayRemarks, which appends.
	 */
	public void setSundayRemark(String sundayRemark) {
		this.sundayRemark = sundayRemark;
	}

	public String getSundayDate() {
		return sundayDate;
	}

	/**
	 * The date is text; nothing checks that it falls on a Sunday or matches the entries in the
	 * lists.
	 */
	public void setSundayDate(String sundayDate) {
		this.sundayDate = sundayDate;
	}

	/**
	 * Returns the list itself. After setSundayStatus(a) and setSundayStatus(b) it holds [a, b],
	 * and adding to it directly has the same effect as another setter call.
	 */
	public List<String> getSundayStatus() {
		return sundayStatus;
	}

	/** Adds one entry to the column. */
	public void setSundayStatus(String value) {
		// A null value is added like any other, so the column keeps one slot per attempt even when
		// a value is missing.
		sundayStatus.add(value);
	}

	public List<String> getSundayRemarks() {
		return sundayRemarks;
	}

	/** Adds one entry to the column. */
	public void setSundayRemarks(String value) {
		// Stays index-aligned with the status list only if called exactly once per attempt; a
		// second call for one attempt shifts every later remark by one place.
		sundayRemarks.add(value);
	}

	public List<String> getSundayComplitionDetails() {
		return sundayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setSundayComplitionDetails(String value) {
		sundayComplitionDetails.add(value);
	}

	public List<String> getSundayStartTime() {
		return sundayStartTime;
	}

	/** Adds one entry to the column. */
	public void setSundayStartTime(String value) {
		// Times are text and stay in call order, so out-of-order calls produce an out-of-order
		// column.
		sundayStartTime.add(value);
	}

	public List<String> getSundayEndTime() {
		return sundayEndTime;
	}

	/** Adds one entry to the column. */
	public void setSundayEndTime(String value) {
		sundayEndTime.add(value);
	}

	public List<String> getSundayAttempted() {
		return sundayAttempted;
	}

	/** Adds one entry to the column. */
	public void setSundayAttempted(String value) {
		sundayAttempted.add(value);
	}

	public List<String> getSundayTotalItems() {
		return sundayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setSundayTotalItems(String value) {
		// Counts are strings and nothing cross-checks them, so 10 total, 7 success and 2 failed
		// are stored as given.
		sundayTotalItems.add(value);
	}

	public List<String> getSundaySuccess() {
		return sundaySuccess;
	}

	/** Adds one entry to the column. */
	public void setSundaySuccess(String value) {
		sundaySuccess.add(value);
	}

	public List<String> getSundayFailed() {
		return sundayFailed;
	}

	/** Adds one entry to the column. */
	public void setSundayFailed(String value) {
		sundayFailed.add(value);
	}

	public List<String> getSundayComments() {
		return sundayComments;
	}

	/** Adds one entry to the column. */
	public void setSundayComments(String value) {
		// There is no cap on entries, so a day with five attempts yields five comments when the
		// caller adds one per attempt.
		sundayComments.add(value);
	}

	public String getMonday() {
		return monday;
	}

	public void setMonday(String monday) {
		this.monday = monday;
	}

	public String getMondayRemark() {
		return mondayRemark;
	}

	public void setMondayRemark(String mondayRemark) {
		this.mondayRemark = mondayRemark;
	}

	public String getMondayDate() {
		return mondayDate;
	}

	public void setMondayDate(String mondayDate) {
		this.mondayDate = mondayDate;
	}

	/**
	 * The same live list as Sunday's: whatever a caller adds here reaches the mail.
	 */
	public List<String> getMondayStatus() {
		return mondayStatus;
	}

	/** Adds one entry to the column. */
	public void setMondayStatus(String value) {
		// Appends, so setting a Monday status twice for one attempt leaves two entries rather than
		// a corrected one.
		mondayStatus.add(value);
	}

	public List<String> getMondayRemarks() {
		return mondayRemarks;
	}

	/** Adds one entry to the column. */
	public void setMondayRemarks(String value) {
		mondayRemarks.add(value);
	}

	public List<String> getMondayComplitionDetails() {
		return mondayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setMondayComplitionDetails(String value) {
		mondayComplitionDetails.add(value);
	}

	public List<String> getMondayStartTime() {
		return mondayStartTime;
	}

	/** Adds one entry to the column. */
	public void setMondayStartTime(String value) {
		// Pairs with setMondayEndTime by position, so the third start time and the third end time
		// belong to the third attempt.
		mondayStartTime.add(value);
	}

	public List<String> getMondayEndTime() {
		return mondayEndTime;
	}

	/** Adds one entry to the column. */
	public void setMondayEndTime(String value) {
		mondayEndTime.add(value);
	}

	public List<String> getMondayAttempted() {
		return mondayAttempted;
	}

	/** Adds one entry to the column. */
	public void setMondayAttempted(String value) {
		mondayAttempted.add(value);
	}

	public List<String> getMondayTotalItems() {
		return mondayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setMondayTotalItems(String value) {
		// Stores the total as text, so summing the day means parsing each entry.
		mondayTotalItems.add(value);
	}

	public List<String> getMondaySuccess() {
		return mondaySuccess;
	}

	/** Adds one entry to the column. */
	public void setMondaySuccess(String value) {
		mondaySuccess.add(value);
	}

	public List<String> getMondayFailed() {
		return mondayFailed;
	}

	/** Adds one entry to the column. */
	public void setMondayFailed(String value) {
		mondayFailed.add(value);
	}

	public List<String> getMondayComments() {
		return mondayComments;
	}

	/** Adds one entry to the column. */
	public void setMondayComments(String value) {
		mondayComments.add(value);
	}

	public String getTuesday() {
		return tuesday;
	}

	/**
	 * The single Tuesday value, replaced on each call rather than accumulated.
	 */
	public void setTuesday(String tuesday) {
		this.tuesday = tuesday;
	}

	public String getTuesdayRemark() {
		return tuesdayRemark;
	}

	public void setTuesdayRemark(String tuesdayRemark) {
		this.tuesdayRemark = tuesdayRemark;
	}

	public String getTuesdayDate() {
		return tuesdayDate;
	}

	public void setTuesdayDate(String tuesdayDate) {
		this.tuesdayDate = tuesdayDate;
	}

	public List<String> getTuesdayStatus() {
		return tuesdayStatus;
	}

	/** Adds one entry to the column. */
	public void setTuesdayStatus(String value) {
		// Adds without checking the value, so any status text, empty or null, becomes an entry.
		tuesdayStatus.add(value);
	}

	public List<String> getTuesdayRemarks() {
		return tuesdayRemarks;
	}

	/** Adds one entry to the column. */
	public void setTuesdayRemarks(String value) {
		tuesdayRemarks.add(value);
	}

	public List<String> getTuesdayComplitionDetails() {
		return tuesdayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setTuesdayComplitionDetails(String value) {
		tuesdayComplitionDetails.add(value);
	}

	public List<String> getTuesdayStartTime() {
		return tuesdayStartTime;
	}

	/** Adds one entry to the column. */
	public void setTuesdayStartTime(String value) {
		tuesdayStartTime.add(value);
	}

	public List<String> getTuesdayEndTime() {
		return tuesdayEndTime;
	}

	/** Adds one entry to the column. */
	public void setTuesdayEndTime(String value) {
		// If an attempt has no end time, adding null or an empty string here keeps the end column
		// as long as the start column.
		tuesdayEndTime.add(value);
	}

	public List<String> getTuesdayAttempted() {
		return tuesdayAttempted;
	}

	/** Adds one entry to the column. */
	public void setTuesdayAttempted(String value) {
		tuesdayAttempted.add(value);
	}

	public List<String> getTuesdayTotalItems() {
		return tuesdayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setTuesdayTotalItems(String value) {
		tuesdayTotalItems.add(value);
	}

	public List<String> getTuesdaySuccess() {
		return tuesdaySuccess;
	}

	/** Adds one entry to the column. */
	public void setTuesdaySuccess(String value) {
		tuesdaySuccess.add(value);
	}

	public List<String> getTuesdayFailed() {
		return tuesdayFailed;
	}

	/** Adds one entry to the column. */
	public void setTuesdayFailed(String value) {
		tuesdayFailed.add(value);
	}

	public List<String> getTuesdayComments() {
		return tuesdayComments;
	}

	/** Adds one entry to the column. */
	public void setTuesdayComments(String value) {
		// Tuesday's comments accumulate in call order, one per attempt.
		tuesdayComments.add(value);
	}

	public String getWednesday() {
		return wednesday;
	}

	public void setWednesday(String wednesday) {
		this.wednesday = wednesday;
	}

	public String getWednesdayRemark() {
		return wednesdayRemark;
	}

	public void setWednesdayRemark(String wednesdayRemark) {
		this.wednesdayRemark = wednesdayRemark;
	}

	public String getWednesdayDate() {
		return wednesdayDate;
	}

	public void setWednesdayDate(String wednesdayDate) {
		this.wednesdayDate = wednesdayDate;
	}

	/**
	 * A live list, not a copy, so clearing it here empties Wednesday's status column for any later
	 * reader.
	 */
	public List<String> getWednesdayStatus() {
		return wednesdayStatus;
	}

	/** Adds one entry to the column. */
	public void setWednesdayStatus(String value) {
		wednesdayStatus.add(value);
	}

	public List<String> getWednesdayRemarks() {
		return wednesdayRemarks;
	}

	/** Adds one entry to the column. */
	public void setWednesDayRemarks(String value) {
		// Callers must spell the name setWednesDayRemarks; it appends to the list that
		// getWednesdayRemarks returns.
		wednesdayRemarks.add(value);
	}

	public List<String> getWednesdayComplitionDetails() {
		return wednesdayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setWednesdayComplitionDetails(String value) {
		wednesdayComplitionDetails.add(value);
	}

	public List<String> getWednesdayStartTime() {
		return wednesdayStartTime;
	}

	/** Adds one entry to the column. */
	public void setWednesdayStartTime(String value) {
		wednesdayStartTime.add(value);
	}

	public List<String> getWednesdayEndTime() {
		return wednesdayEndTime;
	}

	/** Adds one entry to the column. */
	public void setWednesdayEndTime(String value) {
		wednesdayEndTime.add(value);
	}

	public List<String> getWednesdayAttempted() {
		return wednesdayAttempted;
	}

	/** Adds one entry to the column. */
	public void setWednesdayAttempted(String value) {
		// Attempted is text like the other counts, and nothing ties it to the number of status
		// entries.
		wednesdayAttempted.add(value);
	}

	public List<String> getWednesdayTotalItems() {
		return wednesdayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setWednesdayTotalItems(String value) {
		wednesdayTotalItems.add(value);
	}

	public List<String> getWednesdaySuccess() {
		return wednesdaySuccess;
	}

	/** Adds one entry to the column. */
	public void setWednesdaySuccess(String value) {
		wednesdaySuccess.add(value);
	}

	public List<String> getWednesdayFailed() {
		return wednesdayFailed;
	}

	/** Adds one entry to the column. */
	public void setWednesdayFailed(String value) {
		wednesdayFailed.add(value);
	}

	public List<String> getWednesdayComments() {
		return wednesdayComments;
	}

	/** Adds one entry to the column. */
	public void setWednesdayComments(String value) {
		wednesdayComments.add(value);
	}

	public String getThursday() {
		return thursday;
	}

	/**
	 * Replaces Thursday's single value, as the other days' plain setters do.
	 */
	public void setThursday(String thursday) {
		this.thursday = thursday;
	}

	public String getThursdayRemark() {
		return thursdayRemark;
	}

	public void setThursdayRemark(String thursdayRemark) {
		this.thursdayRemark = thursdayRemark;
	}

	public String getThursdayDate() {
		return thursdayDate;
	}

	public void setThursdayDate(String thursdayDate) {
		this.thursdayDate = thursdayDate;
	}

	public List<String> getThursdayStatus() {
		return thursdayStatus;
	}

	/** Adds one entry to the column. */
	public void setThursdayStatus(String value) {
		// Thursday's status column grows by one entry with each call.
		thursdayStatus.add(value);
	}

	public List<String> getThursdayRemarks() {
		return thursdayRemarks;
	}

	/** Adds one entry to the column. */
	public void setThursdayRemarks(String value) {
		thursdayRemarks.add(value);
	}

	public List<String> getThursdayComplitionDetails() {
		return thursdayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setThursdayComplitionDetails(String value) {
		thursdayComplitionDetails.add(value);
	}

	public List<String> getThursdayStartTime() {
		return thursdayStartTime;
	}

	/** Adds one entry to the column. */
	public void setThursdayStartTime(String value) {
		thursdayStartTime.add(value);
	}

	public List<String> getThursdayEndTime() {
		return thursdayEndTime;
	}

	/** Adds one entry to the column. */
	public void setThursdayEndTime(String value) {
		thursdayEndTime.add(value);
	}

	public List<String> getThursdayAttempted() {
		return thursdayAttempted;
	}

	/** Adds one entry to the column. */
	public void setThursdayAttempted(String value) {
		thursdayAttempted.add(value);
	}

	public List<String> getThursdayTotalItems() {
		return thursdayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setThursdayTotalItems(String value) {
		// A total passed as text, such as "120", is stored unchanged.
		thursdayTotalItems.add(value);
	}

	public List<String> getThursdaySuccess() {
		return thursdaySuccess;
	}

	/** Adds one entry to the column. */
	public void setThursdaySuccess(String value) {
		thursdaySuccess.add(value);
	}

	public List<String> getThursdayFailed() {
		return thursdayFailed;
	}

	/** Adds one entry to the column. */
	public void setThursdayFailed(String value) {
		thursdayFailed.add(value);
	}

	public List<String> getThursdayComments() {
		return thursdayComments;
	}

	/** Adds one entry to the column. */
	public void setThursdayComments(String value) {
		thursdayComments.add(value);
	}

	public String getFriday() {
		return friday;
	}

	/**
	 * Friday's single value, replaced on each call.
	 */
	public void setFriday(String friday) {
		this.friday = friday;
	}

	public String getFridayRemark() {
		return fridayRemark;
	}

	public void setFridayRemark(String fridayRemark) {
		this.fridayRemark = fridayRemark;
	}

	public String getFridayDate() {
		return fridayDate;
	}

	public void setFridayDate(String fridayDate) {
		this.fridayDate = fridayDate;
	}

	public List<String> getFridayStatus() {
		return fridayStatus;
	}

	/** Adds one entry to the column. */
	public void setFridayStatus(String value) {
		// Friday's statuses come back from the getter in the order they were set.
		fridayStatus.add(value);
	}

	public List<String> getFridayRemarks() {
		return fridayRemarks;
	}

	/** Adds one entry to the column. */
	public void setFridayRemarks(String value) {
		fridayRemarks.add(value);
	}

	public List<String> getFridayComplitionDetails() {
		return fridayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setFridayComplitionDetails(String value) {
		fridayComplitionDetails.add(value);
	}

	public List<String> getFridayStartTime() {
		return fridayStartTime;
	}

	/** Adds one entry to the column. */
	public void setFridayStartTime(String value) {
		fridayStartTime.add(value);
	}

	public List<String> getFridayEndTime() {
		return fridayEndTime;
	}

	/** Adds one entry to the column. */
	public void setFridayEndTime(String value) {
		// End times pair with fridayStartTime by index only.
		fridayEndTime.add(value);
	}

	public List<String> getFridayAttempted() {
		return fridayAttempted;
	}

	/** Adds one entry to the column. */
	public void setFridayAttempted(String value) {
		fridayAttempted.add(value);
	}

	public List<String> getFridayTotalItems() {
		return fridayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setFridayTotalItems(String value) {
		fridayTotalItems.add(value);
	}

	public List<String> getFridaySuccess() {
		return fridaySuccess;
	}

	/** Adds one entry to the column. */
	public void setFridaySuccess(String value) {
		fridaySuccess.add(value);
	}

	public List<String> getFridayFailed() {
		return fridayFailed;
	}

	/** Adds one entry to the column. */
	public void setFridayFailed(String value) {
		// The failed count is text, so "0" and an empty string are different entries.
		fridayFailed.add(value);
	}

	public List<String> getFridayComments() {
		return fridayComments;
	}

	/** Adds one entry to the column. */
	public void setFridayComments(String value) {
		fridayComments.add(value);
	}

	public String getSaturday() {
		return saturday;
	}

	/**
	 * Saturday's single value holds one value per mail, not one per attempt.
	 */
	public void setSaturday(String saturday) {
		this.saturday = saturday;
	}

	public String getSaturdayRemark() {
		return saturdayRemark;
	}

	public void setSaturdayRemark(String saturdayRemark) {
		this.saturdayRemark = saturdayRemark;
	}

	public String getSaturdayDate() {
		return saturdayDate;
	}

	public void setSaturdayDate(String saturdayDate) {
		this.saturdayDate = saturdayDate;
	}

	public List<String> getSaturdayStatus() {
		return saturdayStatus;
	}

	/** Adds one entry to the column. */
	public void setSaturdayStatus(String value) {
		// Appends to Saturday's status column and leaves the earlier entries in place.
		saturdayStatus.add(value);
	}

	public List<String> getSaturdayRemarks() {
		return saturdayRemarks;
	}

	/** Adds one entry to the column. */
	public void setSaturdayRemarks(String value) {
		saturdayRemarks.add(value);
	}

	public List<String> getSaturdayComplitionDetails() {
		return saturdayComplitionDetails;
	}

	/** Adds one entry to the column. */
	public void setSaturdayComplitionDetails(String value) {
		saturdayComplitionDetails.add(value);
	}

	public List<String> getSaturdayStartTime() {
		return saturdayStartTime;
	}

	/** Adds one entry to the column. */
	public void setSaturdayStartTime(String value) {
		saturdayStartTime.add(value);
	}

	public List<String> getSaturdayEndTime() {
		return saturdayEndTime;
	}

	/** Adds one entry to the column. */
	public void setSaturdayEndTime(String value) {
		saturdayEndTime.add(value);
	}

	public List<String> getSaturdayAttempted() {
		return saturdayAttempted;
	}

	/** Adds one entry to the column. */
	public void setSaturdayAttempted(String value) {
		// Each call adds one attempted figure, so seven attempts need seven calls.
		saturdayAttempted.add(value);
	}

	public List<String> getSaturdayTotalItems() {
		return saturdayTotalItems;
	}

	/** Adds one entry to the column. */
	public void setSaturdayTotalItems(String value) {
		saturdayTotalItems.add(value);
	}

	public List<String> getSaturdaySuccess() {
		return saturdaySuccess;
	}

	/** Adds one entry to the column. */
	public void setSaturdaySuccess(String value) {
		saturdaySuccess.add(value);
	}

	public List<String> getSaturdayFailed() {
		return saturdayFailed;
	}

	/** Adds one entry to the column. */
	public void setSaturdayFailed(String value) {
		saturdayFailed.add(value);
	}

	public List<String> getSaturdayComments() {
		return saturdayComments;
	}

	/** Adds one entry to the column. */
	public void setSaturdayComments(String value) {
		// The last column of the week; like every list here, it only grows until a caller clears
		// it through its getter.
		saturdayComments.add(value);
	}
}
