/*
 * Describes one backup batch of a user's device in a cloud, with its ObjectId, start time, status
 * text and error code. GroupPolicyReportController counts these by batchStartTimestamp between a
 * query's start and end dates.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	private int cloudId;
	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private long batchStartTimestamp;
	/**
	 * status is free text, so its type does not limit it to the STATUS constants below.
	 */
	private String status;
	private String errorCode;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * There are two constants only. A STATUS value must be turned into text, for example with
	 * name(), before it can be stored in status.
	 */
	public enum STATUS {
		STARTED, FAILED
	}
}
