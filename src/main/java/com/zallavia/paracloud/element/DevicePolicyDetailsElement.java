/*
 * Pairs a user name with a device name, both plain strings stored without checks.
 */
package com.zallavia.paracloud.element;

public class DevicePolicyDetailsElement {

	private String userName;
	private String deviceName;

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
