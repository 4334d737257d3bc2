/*
 * Clears the active flag of the pack that matches the order's cloud id and subscription id, in one
 * MongoDB update. It then checks the policy as it was before the update and fills the shared
 * response with the cancelled flag and the pack's SKU code for the mail handler that follows.
 */
package com.zallavia.packs.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/** Cancels the order's subscription: its active pack becomes inactive. */
public class BaseOrderHandlerImpl implements BaseOrderHandler {

	private static final Logger logger = LogManager.getLogger(BaseOrderHandlerImpl.class);

	/**
	 * Field injection means the class only gets its template when it is created as a Spring bean.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void execute(OrderRequest orderRequest, OrderResponse orderResponse) {
		String subscriptionId = orderRequest.getSubscriptionID();
		// Without FindAndModifyOptions the call returns the document from before the update, and
		// the positional $ changes only the first pack whose subscriptionId matches.
		BackupPolicy backupPolicy = mongoTemplate.findAndModify(
				query(where("cloudId").is(orderRequest.getCloud().getCloudId()).and("packs.subscriptionId").is(subscriptionId)),
				Update.update("packs.$.subscriptionActive", false), BackupPolicy.class);
		// Null means no policy of this cloud holds the subscription, so nothing was written.
		if (backupPolicy != null) {
			// the policy as it was: the order cancels the pack only if it was active
			for (PackElement pack : backupPolicy.getPacks()) {
				if (subscriptionId.equals(pack.getSubscriptionId()) && pack.isSubscriptionActive()) {
					// If several packs share the id and were active, the last one in the list sets
					// the SKU code.
					orderResponse.setCancelled(true);
					orderResponse.setSkuCode(pack.getSkuCode());
				}
			}
		}
		// The response flag decides which log line is written.
		if (!orderResponse.isCancelled()) {
			logger.debug("no active subscription " + subscriptionId + " to cancel, order " + orderRequest.getReferenceNumber());
			return;
		}
		logger.info("subscription " + subscriptionId + " of policy " + backupPolicy.getPolicyName() + " cancelled, order "
				+ orderRequest.getReferenceNumber());
	}
}
