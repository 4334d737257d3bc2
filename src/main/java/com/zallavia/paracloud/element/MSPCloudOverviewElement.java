/*
 * Carries four summary figures: active and allotted user counts as longs, allotted storage as a
 * string, and a storage percentage as a double.
 */
package com.zallavia.paracloud.element;

public class MSPCloudOverviewElement {

	/**
	 * Both counts default to 0, so an unset count looks the same as a real zero.
	 */
	private long totalNoOfActiveUsers;
	private long totalNoOfUsersAlloted;
	/**
	 * Storage is held as text, so any unit or format is whatever the caller stores, and nothing
	 * here parses it.
	 */
	private String totalStorageAlloted;
	private double totalStoragePercent;

	public long getTotalNoOfActiveUsers() {
		return totalNoOfActiveUsers;
	}

	public void setTotalNoOfActiveUsers(long totalNoOfActiveUsers) {
		this.totalNoOfActiveUsers = totalNoOfActiveUsers;
	}

	public long getTotalNoOfUsersAlloted() {
		return totalNoOfUsersAlloted;
	}

	public void setTotalNoOfUsersAlloted(long totalNoOfUsersAlloted) {
		this.totalNoOfUsersAlloted = totalNoOfUsersAlloted;
	}

	public String getTotalStorageAlloted() {
		return totalStorageAlloted;
	}

	public void setTotalStorageAlloted(String totalStorageAlloted) {
		this.totalStorageAlloted = totalStorageAlloted;
	}

	public double getTotalStoragePercent() {
		return totalStoragePercent;
	}

	public void setTotalStoragePercent(double totalStoragePercent) {
		this.totalStoragePercent = totalStoragePercent;
	}
}
