/*
 * Carries the settings of one scheduled report. These cover its id and names, the schedule string
 * in cronExprestion, creation and modification timestamps, and who receives it. They also cover
 * the report's filters: a day count, a start and end date, a product type, a reason, policy names
 * and a mini-cloud string. Every field goes through a plain getter and setter with no validation,
 * so keeping related fields consistent is left to the caller.
 */
package com.zallavia.paracloud.element;

import java.util.List;

public class ReportSchedulerElement {

	private String id;
	private String schedulerName;
	/**
	 * The schedule string is stored exactly as given, and nothing here parses or checks it.
	 */
	private String cronExprestion;
	/**
	 * Both timestamps stay 0 until set, and the class never updates them itself, so
	 * modifiedTimestamp changes only when setModifiedTimestamp is called.
	 */
	private long createdTimestamp;
	private long modifiedTimestamp;
	private String createdBy;
	private String displayName;
	/**
	 * The recipient list starts null, not empty, and the allAdmins flag is stored separately
	 * without changing this list.
	 */
	private List<String> emailIds;
	private boolean allAdmins;
	private boolean systemsProtected;
	/**
	 * The day count and the start and end date strings are stored independently, and nothing
	 * checks that they agree or that the dates are well formed.
	 */
	private int noOfDays;
	private String startDate;
	private String endDate;
	private String productType;
	private String reason;
	private List<String> policyNames;
	/**
	 * Unlike policyNames this is a single string, not a list, so any separator inside it is up to
	 * the caller.
	 */
	private String miniCloudList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public void setSchedulerName(String schedulerName) {
		this.schedulerName = schedulerName;
	}

	public String getCronExprestion() {
		return cronExprestion;
	}

	public void setCronExprestion(String cronExprestion) {
		this.cronExprestion = cronExprestion;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public long getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(long modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<String> getEmailIds() {
		return emailIds;
	}

	public void setEmailIds(List<String> emailIds) {
		this.emailIds = emailIds;
	}

	public boolean isAllAdmins() {
		return allAdmins;
	}

	public void setAllAdmins(boolean allAdmins) {
		this.allAdmins = allAdmins;
	}

	public boolean isSystemsProtected() {
		return systemsProtected;
	}

	public void setSystemsProtected(boolean systemsProtected) {
		this.systemsProtected = systemsProtected;
	}

	public int getNoOfDays() {
		return noOfDays;
	}

	public void setNoOfDays(int noOfDays) {
		this.noOfDays = noOfDays;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public List<String> getPolicyNames() {
		return policyNames;
	}

	public void setPolicyNames(List<String> policyNames) {
		this.policyNames = policyNames;
	}

	public String getMiniCloudList() {
		return miniCloudList;
	}

	public void setMiniCloudList(String miniCloudList) {
		this.miniCloudList = miniCloudList;
	}
}
