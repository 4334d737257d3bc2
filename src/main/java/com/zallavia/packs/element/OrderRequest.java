/*
 * Carries one order through the order handlers. It names the target cloud, the subscription, a
 * reference number used in log lines, and the action as both a free string and an ActionType.
 * BaseOrderHandlerImpl reads the cloud id and subscription id to find the pack, so the cloud must
 * be set before it runs. EmailOrderHandlerImpl reads the cloud's id and name and the subscription
 * id to build its mail.
 */
package com.zallavia.packs.element;

import com.zallavia.packs.constants.ActionType;
import com.zallavia.pcbd.domain.Cloud;

public class OrderRequest {

	private Cloud cloud;
	private OrderRequestMetaData orderRequestMetaData;
	private String referenceNumber;
	private String subscriptionID;
	private String action;
	private ActionType actionType;

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public OrderRequestMetaData getOrderRequestMetaData() {
		return orderRequestMetaData;
	}

	public void setOrderRequestMetaData(OrderRequestMetaData orderRequestMetaData) {
		this.orderRequestMetaData = orderRequestMetaData;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}
}
