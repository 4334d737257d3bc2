package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Device;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * The selections the reports share: the users under a list of policies (a null list selects every
 * user), their devices and backup batches of a product, and day ranges of MM/dd/yyyy dates.
 */
public final class ReportQueries {

	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

	private ReportQueries() {
	}

	/** The cloud's users with a backup, OneDrive, Exchange or SharePoint policy of the list. */
	public static Criteria users(int cloudId, List<String> policyNames) {
		Criteria criteria = where("cloudId").is(cloudId);
		if (policyNames == null) {
			return criteria;
		}
		return criteria.orOperator(where("policyName").in(policyNames), where("oneDrivePolicyName").in(policyNames),
				where("exchangePolicyName").in(policyNames), where("spPolicyName").in(policyNames));
	}

	/** The cloud's devices of the product (any product when empty) whose users are under the policies. */
	public static Criteria devices(MongoTemplate mongoTemplate, int cloudId, List<String> policyNames, String productType) {
		Criteria criteria = where("cloudId").is(cloudId);
		if (policyNames != null) {
			criteria.and("userName").in(mongoTemplate.findDistinct(query(users(cloudId, policyNames)), "userName", "user", String.class));
		}
		if (!StringUtils.isEmpty(productType)) {
			criteria.and("deviceType").is(deviceType(productType));
		}
		return criteria;
	}

	/** The cloud's backup batches of those devices. */
	public static Criteria batches(MongoTemplate mongoTemplate, int cloudId, List<String> policyNames, String productType) {
		Criteria criteria = where("cloudId").is(cloudId);
		if (policyNames != null || !StringUtils.isEmpty(productType)) {
			criteria.and("deviceUUID").in(mongoTemplate.findDistinct(query(devices(mongoTemplate, cloudId, policyNames, productType)),
					"deviceUUID", Device.class, String.class));
		}
		return criteria;
	}

	/** The device type of a product; the MAIL product's devices are OUTLOOK. */
	public static String deviceType(String productType) {
		return "MAIL".equalsIgnoreCase(productType) ? Device.TYPE.OUTLOOK.getProduct() : productType.toUpperCase();
	}

	/** Adds field from the start of startDate to the end of endDate; an empty date leaves that side open. */
	public static Criteria between(Criteria criteria, String field, String startDate, String endDate) {
		if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
			return criteria;
		}
		Criteria range = criteria.and(field);
		if (!StringUtils.isEmpty(startDate)) {
			range.gte(startOf(LocalDate.parse(startDate, DATE)));
		}
		if (!StringUtils.isEmpty(endDate)) {
			range.lt(startOf(LocalDate.parse(endDate, DATE).plusDays(1)));
		}
		return criteria;
	}

	public static long startOf(LocalDate day) {
		return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static String time(long millis) {
		return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}
}
