/*
 * Describes one device of a user in a cloud: UUID, name, type and OS type as text, blocked and
 * deleted flags, and the last connection time as a long. GroupPolicyReportController counts these
 * per product through ReportQueries.
 */
package com.zallavia.pcbd.domain;

public class Device {

	private int cloudId;
	private String deviceUUID;
	private String deviceName;
	/**
	 * deviceType is a String, not the TYPE enum below, so any text can be stored.
	 */
	private String deviceType;
	private String userName;
	private boolean blocked;
	private String osType;
	/**
	 * blocked and deleted both read false until set.
	 */
	private boolean deleted;
	private long lastConnectedTimestamp;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getLastConnectedTimestamp() {
		return lastConnectedTimestamp;
	}

	public void setLastConnectedTimestamp(long lastConnectedTimestamp) {
		this.lastConnectedTimestamp = lastConnectedTimestamp;
	}

	public enum TYPE {
		/**
		 * Each constant's product text equals its own name, so getProduct() and name() give the
		 * same string; for example, ONEDRIVE gives ONEDRIVE.
		 */
		BACKUP("BACKUP"), ONEDRIVE("ONEDRIVE"), OUTLOOK("OUTLOOK"), GMAIL("GMAIL"), GOOGLEDRIVE("GOOGLEDRIVE");

		private final String product;

		TYPE(String product) {
			this.product = product;
		}

		public String getProduct() {
			return product;
		}
	}
}
