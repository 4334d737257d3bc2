/*
 * Describes one downloadable release: its id, product family, minor group, version, download link
 * and status as strings, with a last-modified time as a long. It is a plain mutable bean with no
 * checks.
 */
package com.zallavia.pcbd.domain;

public class Release {

	private String releaseId;
	private String productFamily;
	private String productMinorGroup;
	/**
	 * A String, so natural string order puts "10" before "9"; ordering by this field is not
	 * numeric.
	 */
	private String productVersion;
	private String downloadLink;
	private String status;
	/**
	 * A long, unlike User's String timestamps, and 0 until set.
	 */
	private long lastModifiedTimestamp;

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public String getProductFamily() {
		return productFamily;
	}

	public void setProductFamily(String productFamily) {
		this.productFamily = productFamily;
	}

	public String getProductMinorGroup() {
		return productMinorGroup;
	}

	public void setProductMinorGroup(String productMinorGroup) {
		this.productMinorGroup = productMinorGroup;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}
}
