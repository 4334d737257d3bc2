/*
 * Plain record of one entry with an id, a name, an owner, a disable date held as text and an
 * integer quota, all exposed through getters and setters.
 */
package com.zallavia.paracloud.element;

public class MiniCloudElement {

	private String id;
	private String miniCloudName;
	private String owner;
	/**
	 * The date is kept as an unparsed string, and no format is checked.
	 */
	private String mcDisableDate;
	/**
	 * An unset quota reads as 0.
	 */
	private int mcQuota;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMcDisableDate() {
		return mcDisableDate;
	}

	public void setMcDisableDate(String mcDisableDate) {
		this.mcDisableDate = mcDisableDate;
	}

	public int getMcQuota() {
		return mcQuota;
	}

	public void setMcQuota(int mcQuota) {
		this.mcQuota = mcQuota;
	}
}
