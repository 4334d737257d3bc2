/*
 * Builds a product overview for one cloud: one entry per product, with counts of users, devices
 * and backup batches, each limited to the query's policy names through ReportQueries criteria.
 * Every count is a separate MongoDB count query, so a call runs three queries per product and at
 * most nine in all.
 */
package com.zallavia.pc.controller.bp;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.productOverviewElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportQueries;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

public class GroupPolicyReportController {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Per product the cloud has (Backup always, OneDrive and Exchange when enabled): its active users
	 * with the product enabled, its devices, and the backups started from the query's start to end
	 * date, all limited to the query's policies.
	 */
	public productOverviewElement getProductOverviewElement(ReportQueryElement reportQueryElement,
			HttpServletResponse response, String cloudName, String userName, Cloud cloud, int cloudId,
			String licenseKeyFileName, boolean odbBackupEnabled, boolean exchangeBackupEnabled, Object filter) {
		// Insertion order fixes the order of the entries: Backup, then OneDrive, then Exchange.
		// Each key is the product code passed to the device and batch criteria. Each value holds
		// the display name and the User field that must be true.
		Map<String, String[]> products = new LinkedHashMap<>();
		products.put("BACKUP", new String[] { "Backup", "backupEnabled" });
		if (odbBackupEnabled) {
			products.put("ONEDRIVE", new String[] { "OneDrive", "onedriveBkpEnabled" });
		}
		if (exchangeBackupEnabled) {
			products.put("MAIL", new String[] { "Exchange", "exchangeBkpEnabled" });
		}
		productOverviewElement element = new productOverviewElement();
		for (Map.Entry<String, String[]> product : products.entrySet()) {
			productOverviewElement.ProductCount count = new productOverviewElement.ProductCount();
			count.setProduct(product.getValue()[0]);
			// For example, with both flags off only BACKUP remains, and a user is counted only
			// when both active and backupEnabled are true.
			count.setUsers(mongoTemplate.count(query(ReportQueries.users(cloudId, reportQueryElement.getPolicyNames())
					.and("active").is(true).and(product.getValue()[1]).is(true)), User.class));
			// Devices are limited neither by date nor by the user's active flag.
			count.setDevices(mongoTemplate.count(query(ReportQueries.devices(mongoTemplate, cloudId, reportQueryElement.getPolicyNames(),
					product.getKey())), Device.class));
			Criteria batches = ReportQueries.batches(mongoTemplate, cloudId, reportQueryElement.getPolicyNames(), product.getKey());
			// Only batches are limited to the date range, on batchStartTimestamp.
			count.setBackups(mongoTemplate.count(query(ReportQueries.between(batches, "batchStartTimestamp",
					reportQueryElement.getStartDate(), reportQueryElement.getEndDate())), BackupBatch.class));
			element.getProducts().add(count);
		}
		return element;
	}
}
