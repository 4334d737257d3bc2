/*
 * Records a user name in a cloud together with a response code and a local host, all as strings;
 * responseCode is text, so it compares as a string, not a number.
 */
package com.zallavia.pcbd.domain;

public class O365BlackListUser {

	private int cloudId;
	private String userName;
	private String responseCode;
	private String localHost;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}
}
