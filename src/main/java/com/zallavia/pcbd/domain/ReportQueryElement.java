/*
 * Carries the parameters of one report request that ReportServiceImpl and ReportQueries read: a
 * day count, a date range, a user and device, a product type, policy names and a display name. An
 * unset field means no filter only where the reading code checks for null or empty, so null and
 * empty mean different things from field to field.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class ReportQueryElement {

	/**
	 * Read as a cutoff of now minus this many whole days: 7 selects devices last connected more
	 * than 168 hours ago, and 0 selects any connection before now.
	 */
	private int noOfDays;
	/**
	 * MM/dd/yyyy, parsed with ReportQueries.DATE; an empty value leaves that side of the range
	 * open where ReportQueries.between reads it.
	 */
	private String startDate;
	private String endDate;
	private String userName;
	private String deviceName;
	private String productType;
	private String reason;
	/**
	 * Null selects every user, while an empty list selects none, because each policy field is
	 * matched with in() over no names.
	 */
	private List<String> policyNames;
	private String miniCloudList;
	private String displayName;
	private boolean systemBased;
	private String report;
	private ReportOperation operationType;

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isSystemBased() {
		return systemBased;
	}

	public void setSystemBased(boolean systemBased) {
		this.systemBased = systemBased;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public ReportOperation getOperationType() {
		return operationType;
	}

	public void setOperationType(ReportOperation operationType) {
		this.operationType = operationType;
	}

	public enum ReportOperation {
		GENERATE_EXCEL
	}
}
