package com.zallavia.pcbd.domain;

public class MiniCloud {

	private String miniCloudName;
	private String mcDisableDate;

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
