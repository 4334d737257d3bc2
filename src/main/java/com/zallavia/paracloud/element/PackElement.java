/*
 * Describes one subscription pack: its id, a SKU code, a cost, an active flag and an end date held
 * as a long, each with a getter and setter.
 */
package com.zallavia.paracloud.element;

public class PackElement {

	private String subscriptionId;
	private String skuCode;
	/**
	 * Cost defaults to 0.0 and the active flag to false until they are set.
	 */
	private double cost;
	private boolean subscriptionActive;
	/**
	 * No unit is fixed here for the end date, and an unset value reads as 0.
	 */
	private long subscriptionEndDate;

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public boolean isSubscriptionActive() {
		return subscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		this.subscriptionActive = subscriptionActive;
	}

	public long getSubscriptionEndDate() {
		return subscriptionEndDate;
	}

	public void setSubscriptionEndDate(long subscriptionEndDate) {
		this.subscriptionEndDate = subscriptionEndDate;
	}
}
