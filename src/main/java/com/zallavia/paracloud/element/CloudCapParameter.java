/*
 * Three capacity figures of a cloud: storage in megabytes, a server count and a user count, each a
 * long.
 */
package com.zallavia.paracloud.element;

public class CloudCapParameter {

	private long storageSizeInMb;
	private long serverCount;
	private long userCount;

	public long getStorageSizeInMb() {
		return storageSizeInMb;
	}

	public void setStorageSizeInMb(long storageSizeInMb) {
		this.storageSizeInMb = storageSizeInMb;
	}

	public long getServerCount() {
		return serverCount;
	}

	public void setServerCount(long serverCount) {
		this.serverCount = serverCount;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	/**
	 * Leaves all three figures at 0, for the setters to fill later.
	 */
	public CloudCapParameter() {
	}

	/**
	 * Arguments go storage, servers, users; all are longs, so swapped arguments still compile.
	 */
	public CloudCapParameter(long storageSizeInMb, long serverCount, long userCount) {
		this.storageSizeInMb = storageSizeInMb;
		this.serverCount = serverCount;
		this.userCount = userCount;
	}
}
