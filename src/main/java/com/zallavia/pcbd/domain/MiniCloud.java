/*
 * Names a mini cloud within a cloud and keeps its disable date as a String, so any date parsing or
 * comparison is left to the code that reads it.
 */
package com.zallavia.pcbd.domain;

public class MiniCloud {

	private int cloudId;
	private String miniCloudName;
	private String mcDisableDate;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getMcDisableDate() {
		return mcDisableDate;
	}

	public void setMcDisableDate(String mcDisableDate) {
		this.mcDisableDate = mcDisableDate;
	}
}
