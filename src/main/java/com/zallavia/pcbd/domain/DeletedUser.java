/*
 * Names a removed user of a cloud along with that user's device UUIDs. The list starts empty, so
 * items can be added before any setter runs.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

public class DeletedUser {

	private int cloudId;
	private String userName;
	private List<String> deviceUUIDs = new ArrayList<>();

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

	public List<String> getDeviceUUIDs() {
		return deviceUUIDs;
	}

	public void setDeviceUUIDs(List<String> deviceUUIDs) {
		this.deviceUUIDs = deviceUUIDs;
	}
}
