/*
 * Holds one stored latest-versions size for a device in a cloud; ReportServiceImpl sums
 * latestVersionsSize over every record matching a cloudId and deviceUUID and treats the total as
 * KB.
 */
package com.zallavia.pcbd.domain;

public class LatestDeviceBackupInfo {

	private int cloudId;
	private long latestVersionsSize;
	private String deviceUUID;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public long getLatestVersionsSize() {
		return latestVersionsSize;
	}

	public void setLatestVersionsSize(long latestVersionsSize) {
		this.latestVersionsSize = latestVersionsSize;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
