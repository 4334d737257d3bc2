package com.zallavia.pcbd.domain;

public class LatestDeviceBackupInfo {

	private long latestVersionsSize;

	public long getLatestVersionsSize() {
		return latestVersionsSize;
	}

	public void setLatestVersionsSize(long latestVersionsSize) {
		this.latestVersionsSize = latestVersionsSize;
	}
}
