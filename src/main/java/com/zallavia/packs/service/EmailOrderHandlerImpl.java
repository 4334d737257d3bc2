/*
 * Runs after the base handler and acts only when the shared response says a pack was cancelled. It
 * gathers the active admins of the order's cloud as recipients and sends one pack-cancelled mail
 * through CloudMailService, naming the SKU code and the subscription id.
 */
package com.zallavia.packs.service;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Mails the cloud's active admins about a subscription that the base handler cancelled. */
public class EmailOrderHandlerImpl implements BaseOrderHandler {

	@Autowired
	private UserManagementService userManagementService;

	@Autowired
	private CloudMailService cloudMailService;

	@Override
	public void execute(OrderRequest orderRequest, OrderResponse orderResponse) {
		// This reads the flag the base handler sets, so running it first sends nothing.
		if (!orderResponse.isCancelled()) {
			return;
		}
		Cloud cloud = orderRequest.getCloud();
		List<EmailRecipent> recipents = new ArrayList<>();
		for (User admin : userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName())) {
			// Inactive admins are skipped, and if none is active the mail is still handed over
			// with an empty recipient list.
			if (admin.isActive()) {
				EmailRecipent recipent = new EmailRecipent();
				recipent.setUserName(admin.getUserName());
				recipent.setEmail(admin.getEmailId());
				recipents.add(recipent);
			}
		}
		EmailProps email = new EmailProps();
		email.setAction("pack-cancelled");
		email.setCloudName(cloud.getCloudName());
		email.setSkuName(orderResponse.getSkuCode());
		// The subject of the action here is the subscription id, not a user or device.
		email.setActionOn(orderRequest.getSubscriptionID());
		email.setRecipents(recipents);
		cloudMailService.sendMail(cloud, email);
	}
}
