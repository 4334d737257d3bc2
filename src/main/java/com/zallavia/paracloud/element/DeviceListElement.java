/*
 * JAXB writes each DeviceElement in the list as a repeated child named device, as the getter's
 * annotation sets.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A list of devices, as sent inside the cloud statistics.
 */
@XmlRootElement(name = "deviceListElement")
public class DeviceListElement {

	/**
	 * Starts empty, so getDeviceList returns a list before any setter call.
	 */
	private List<DeviceElement> deviceList = new ArrayList<>();

	@XmlElement(name = "device")
	public List<DeviceElement> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<DeviceElement> deviceList) {
		this.deviceList = deviceList;
	}
}
