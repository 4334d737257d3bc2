/*
 * Holds the record of one backup run: batch, status, error code, comments, the user and device,
 * start and end times, and file counts. Start and end exist both as text and as millisecond counts
 * in separate fields, and nothing keeps the two forms in agreement. The class is plain getters and
 * setters with no checks, so every value is stored exactly as a caller passes it.
 */
package com.zallavia.paracloud.element;

public class BackupActivityHistoryElement {

	private String batchId;
	private String status;
	private String errorCode;
	private String comments;
	private String startTime;
	private String endTime;
	/**
	 * The millisecond fields are primitive longs, so they read 0 until set rather than null.
	 */
	private long startTimeInMillis;
	private long endTimeInMillis;
	/**
	 * The backed-up and failed counts are strings while the total is a long, so comparing or
	 * summing them needs parsing.
	 */
	private String noOfFilesBackedup;
	private String noOfFilesFailed;
	/**
	 * Reads 0 until set, the same value a run with no files would carry.
	 */
	private long totalNumberOfFiles;
	private String userName;
	private String deviceName;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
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

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}

	public void setStartTimeInMillis(long startTimeInMillis) {
		this.startTimeInMillis = startTimeInMillis;
	}

	public long getEndTimeInMillis() {
		return endTimeInMillis;
	}

	public void setEndTimeInMillis(long endTimeInMillis) {
		this.endTimeInMillis = endTimeInMillis;
	}

	public String getNoOfFilesBackedup() {
		return noOfFilesBackedup;
	}

	public void setNoOfFilesBackedup(String noOfFilesBackedup) {
		this.noOfFilesBackedup = noOfFilesBackedup;
	}

	public String getNoOfFilesFailed() {
		return noOfFilesFailed;
	}

	public void setNoOfFilesFailed(String noOfFilesFailed) {
		this.noOfFilesFailed = noOfFilesFailed;
	}

	public long getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(long totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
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
}
