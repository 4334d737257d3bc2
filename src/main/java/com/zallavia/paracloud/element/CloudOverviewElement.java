/*
 * Carries a cloud's total used storage as a string, so any unit or formatting is part of the text
 * a caller sets.
 */
package com.zallavia.paracloud.element;

public class CloudOverviewElement {

	private String totalStorageUtilized;

	public String getTotalStorageUtilized() {
		return totalStorageUtilized;
	}

	public void setTotalStorageUtilized(String totalStorageUtilized) {
		this.totalStorageUtilized = totalStorageUtilized;
	}
}
