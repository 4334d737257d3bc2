/*
 * Describes a named policy of one cloud, with an active flag, its list of PackElement packs and a
 * retention length in days.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.paracloud.element.PackElement;
import java.util.List;

public class BackupPolicy {

	private int cloudId;
	private String policyName;
	private boolean active;
	/**
	 * packs is null until set.
	 */
	private List<PackElement> packs;
	/**
	 * retentionDays reads 0 until set, and no range is checked here.
	 */
	private int retentionDays;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<PackElement> getPacks() {
		return packs;
	}

	public void setPacks(List<PackElement> packs) {
		this.packs = packs;
	}

	public int getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(int retentionDays) {
		this.retentionDays = retentionDays;
	}
}
