package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();
	private long validityPeriod;
	private String licenseKeyFileName;
	private int graphAADEnabled;
	private long cloudSizeAllowed;
	private double cloudSizeAllowedPercentage;
	private boolean cloudSizeLimitReached;
	private long noOfBackupUsersAllowed;
	private long noOfServerUsersAllowed;
	private long noOfOneDriveUsersAllowed;
	private long noOfExchangeUsersAllowed;
	private long noOfSPSitesAllowed;
	private boolean versioningEnabled;
	private long noOfDevicesAllowed;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getLicenseKeyFileName() {
		return licenseKeyFileName;
	}

	public void setLicenseKeyFileName(String licenseKeyFileName) {
		this.licenseKeyFileName = licenseKeyFileName;
	}

	public int getGraphAADEnabled() {
		return graphAADEnabled;
	}

	public void setGraphAADEnabled(int graphAADEnabled) {
		this.graphAADEnabled = graphAADEnabled;
	}

	public long getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public void setCloudSizeAllowed(long cloudSizeAllowed) {
		this.cloudSizeAllowed = cloudSizeAllowed;
	}

	public double getCloudSizeAllowedPercentage() {
		return cloudSizeAllowedPercentage;
	}

	public void setCloudSizeAllowedPercentage(double cloudSizeAllowedPercentage) {
		this.cloudSizeAllowedPercentage = cloudSizeAllowedPercentage;
	}

	public boolean isCloudSizeLimitReached() {
		return cloudSizeLimitReached;
	}

	public void setCloudSizeLimitReached(boolean cloudSizeLimitReached) {
		this.cloudSizeLimitReached = cloudSizeLimitReached;
	}

	public long getNoOfBackupUsersAllowed() {
		return noOfBackupUsersAllowed;
	}

	public void setNoOfBackupUsersAllowed(long noOfBackupUsersAllowed) {
		this.noOfBackupUsersAllowed = noOfBackupUsersAllowed;
	}

	public long getNoOfServerUsersAllowed() {
		return noOfServerUsersAllowed;
	}

	public void setNoOfServerUsersAllowed(long noOfServerUsersAllowed) {
		this.noOfServerUsersAllowed = noOfServerUsersAllowed;
	}

	public long getNoOfOneDriveUsersAllowed() {
		return noOfOneDriveUsersAllowed;
	}

	public void setNoOfOneDriveUsersAllowed(long noOfOneDriveUsersAllowed) {
		this.noOfOneDriveUsersAllowed = noOfOneDriveUsersAllowed;
	}

	public long getNoOfExchangeUsersAllowed() {
		return noOfExchangeUsersAllowed;
	}

	public void setNoOfExchangeUsersAllowed(long noOfExchangeUsersAllowed) {
		this.noOfExchangeUsersAllowed = noOfExchangeUsersAllowed;
	}

	public long getNoOfSPSitesAllowed() {
		return noOfSPSitesAllowed;
	}

	public void setNoOfSPSitesAllowed(long noOfSPSitesAllowed) {
		this.noOfSPSitesAllowed = noOfSPSitesAllowed;
	}

	public boolean getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(boolean versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public long getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public void setNoOfDevicesAllowed(long noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}
}
