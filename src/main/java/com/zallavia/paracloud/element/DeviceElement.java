/*
 * Describes one device by UUID, name, owning user name, OS type and device type, all as free text.
 * DeviceListElement writes each instance as a device element.
 */
package com.zallavia.paracloud.element;

public class DeviceElement {

	/**
	 * Nothing checks the UUID's format; it is stored as given.
	 */
	private String deviceUUID;
	private String deviceName;
	private String userName;
	private String osType;
	private String deviceType;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
