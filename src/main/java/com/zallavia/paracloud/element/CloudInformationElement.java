/*
 * A JAXB root named cloudInformationElement, and because the members carry no annotations, JAXB's
 * default access binds each public getter and setter pair as a child element named after the
 * property. The nested DeviceListElement is written with its own list of device children inside
 * this element.
 */
package com.zallavia.paracloud.element;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One cloud's statistics as sent to the vendor: names, sizes, counts and the recently changed devices.
 */
@XmlRootElement(name = "cloudInformationElement")
public class CloudInformationElement {

	private String cloudName;
	/**
	 * Space and size are plain longs with no unit fixed in the code, and both read 0 until set.
	 */
	private long fileSystemSpaceRemaining;
	private long totalFilesSize;
	private long activeDeviceCount;
	private long userCount;
	/**
	 * The property name, with its lower-case c, becomes the XML element name, so renaming this
	 * getter or setter changes the element name in the output.
	 */
	private long latestCrawlRequestcount;
	/**
	 * Each latest count is a separate long that reads 0 until set, so a count never filled and a
	 * real zero look the same in the output.
	 */
	private long latestDeleteOperationCount;
	private long latestDODRequestCount;
	private long latestDownloadRequestCount;
	private long latestUploadRequestCount;
	/**
	 * Null until set, and JAXB leaves a null element out of the output.
	 */
	private DeviceListElement deviceListElement;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public long getFileSystemSpaceRemaining() {
		return fileSystemSpaceRemaining;
	}

	public void setFileSystemSpaceRemaining(long fileSystemSpaceRemaining) {
		this.fileSystemSpaceRemaining = fileSystemSpaceRemaining;
	}

	public long getTotalFilesSize() {
		return totalFilesSize;
	}

	public void setTotalFilesSize(long totalFilesSize) {
		this.totalFilesSize = totalFilesSize;
	}

	public long getActiveDeviceCount() {
		return activeDeviceCount;
	}

	public void setActiveDeviceCount(long activeDeviceCount) {
		this.activeDeviceCount = activeDeviceCount;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	public long getLatestCrawlRequestcount() {
		return latestCrawlRequestcount;
	}

	public void setLatestCrawlRequestcount(long latestCrawlRequestcount) {
		this.latestCrawlRequestcount = latestCrawlRequestcount;
	}

	public long getLatestDeleteOperationCount() {
		return latestDeleteOperationCount;
	}

	public void setLatestDeleteOperationCount(long latestDeleteOperationCount) {
		this.latestDeleteOperationCount = latestDeleteOperationCount;
	}

	public long getLatestDODRequestCount() {
		return latestDODRequestCount;
	}

	public void setLatestDODRequestCount(long latestDODRequestCount) {
		this.latestDODRequestCount = latestDODRequestCount;
	}

	public long getLatestDownloadRequestCount() {
		return latestDownloadRequestCount;
	}

	public void setLatestDownloadRequestCount(long latestDownloadRequestCount) {
		this.latestDownloadRequestCount = latestDownloadRequestCount;
	}

	public long getLatestUploadRequestCount() {
		return latestUploadRequestCount;
	}

	public void setLatestUploadRequestCount(long latestUploadRequestCount) {
		this.latestUploadRequestCount = latestUploadRequestCount;
	}

	public DeviceListElement getDeviceListElement() {
		return deviceListElement;
	}

	public void setDeviceListElement(DeviceListElement deviceListElement) {
		this.deviceListElement = deviceListElement;
	}
}
