/*
 * Describes one backed-up file of a cloud: the device path and file name, its size, the owning
 * user and device UUID, the ObjectId in backupId, a timestamp, and deleted and latest flags. It is
 * a plain bean whose setters store values as given.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackUpImage {

	private int cloudId;
	private String devicePath;
	private String fileName;
	/**
	 * size and timestamp are longs that read 0 until set.
	 */
	private long size;
	private String userName;
	private String deviceUUID;
	private ObjectId backupId;
	private boolean deleted;
	/**
	 * deleted and latest are set separately; the class keeps no rule between them.
	 */
	private boolean latest;
	private long timestamp;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
