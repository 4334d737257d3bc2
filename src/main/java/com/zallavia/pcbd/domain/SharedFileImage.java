/*
 * Describes a shared file: who shared it, the file name, a download link, the recipients and a
 * validUntil time, filed under a cloud and an ObjectId. toEmailList is one String rather than a
 * list, so splitting the recipients is left to whatever reads it.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class SharedFileImage {

	private int cloudId;
	private ObjectId id;
	private String userName;
	private String fileName;
	private String downloadLink;
	private String toEmailList;
	/**
	 * A long that stays 0 until set; nothing here compares it with the current time.
	 */
	private long validUntil;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getToEmailList() {
		return toEmailList;
	}

	public void setToEmailList(String toEmailList) {
		this.toEmailList = toEmailList;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}
}
