/*
 * Summarises backups for one device of a cloud: the last backup status, start time, first end time
 * and last successful backup, and the install date. It also records whether the device is blocked
 * and its user active, and the total and compressed backup sizes. All times are held as Strings,
 * so their format is set by whoever fills the object.
 */
package com.zallavia.pcbd.domain;

public class DeviceBackupOverView {

	private int cloudId;
	/**
	 * deviceUUID and deviceType are text, as in Device.
	 */
	private String deviceUUID;
	private String deviceType;
	private String lastBkpStatus;
	private String lastBkpStartTime;
	private String firstBkpEndTime;
	private String lastSuccessfulBkp;
	private String epaInstallationDate;
	/**
	 * The two booleans read false until set.
	 */
	private boolean deviceBolcked;
	private boolean userActive;
	/**
	 * Both sizes are longs that start at 0, and nothing here relates the compressed size to the
	 * total.
	 */
	private long totalBkpSize;
	private long compressedBkpSize;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public String getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(String epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public boolean isDeviceBolcked() {
		return deviceBolcked;
	}

	public void setDeviceBolcked(boolean deviceBolcked) {
		this.deviceBolcked = deviceBolcked;
	}

	public boolean isUserActive() {
		return userActive;
	}

	public void setUserActive(boolean userActive) {
		this.userActive = userActive;
	}

	public long getTotalBkpSize() {
		return totalBkpSize;
	}

	public void setTotalBkpSize(long totalBkpSize) {
		this.totalBkpSize = totalBkpSize;
	}

	public long getCompressedBkpSize() {
		return compressedBkpSize;
	}

	public void setCompressedBkpSize(long compressedBkpSize) {
		this.compressedBkpSize = compressedBkpSize;
	}
}
