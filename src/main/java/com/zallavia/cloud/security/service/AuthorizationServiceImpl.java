/*
 * Prunes a user's documents in MongoDB's authorizationToken collection, picked by cloud and user
 * name. Both public methods select tokens through tokensOf, split by the limitedValidity flag, and
 * remove those whose expiryTimestamp lies before the current time. Ordinary tokens are then also
 * capped at the cloud's device allowance.
 */
package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class AuthorizationServiceImpl implements AuthorizationService {

	private static final String AUTHORIZATION_TOKEN = "authorizationToken";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Deletes the user's expired tokens, then, when the cloud allows a number of devices, every
	 * token past that many, newest kept.
	 */
	@Override
	public void deleteAllExpiredTokensByUserBasedOnDevicesAllowed(int cloudId, String cloudName, User user, Cloud cloud) {
		// Expired tokens are removed first so they take up no slot in the device count below.
		mongoTemplate.remove(query(tokensOf(cloudId, user, false).and("expiryTimestamp").lt(System.currentTimeMillis())),
				AUTHORIZATION_TOKEN);
		if (cloud.getNoOfDevicesAllowed() > 0) {
			// Newest first, skipping the allowed number: with 3 devices allowed and 5 tokens left,
			// the 2 oldest are found.
			Query surplus = query(tokensOf(cloudId, user, false)).with(Sort.by(Sort.Direction.DESC, "createdTimestamp"))
					.skip(cloud.getNoOfDevicesAllowed());
			List<Object> ids = mongoTemplate.find(surplus, Document.class, AUTHORIZATION_TOKEN).stream()
					.map(token -> token.get("_id")).toList();
			// Removed by the collected ids; an empty id list matches no document.
			mongoTemplate.remove(query(where("_id").in(ids)), AUTHORIZATION_TOKEN);
		}
	}

	@Override
	public void deleteAllLimitedValiditoryPeriodTokens(int cloudId, String cloudName, User user) {
		// Only limited-validity tokens are touched here; ordinary ones are left to the other
		// method.
		mongoTemplate.remove(query(tokensOf(cloudId, user, true).and("expiryTimestamp").lt(System.currentTimeMillis())),
				AUTHORIZATION_TOKEN);
	}

	/** The user's tokens of limited validity, or the others. */
	private Criteria tokensOf(int cloudId, User user, boolean limitedValidity) {
		Criteria criteria = where("cloudId").is(cloudId).and("userName").is(user.getUserName());
		// ne(true) also matches tokens without the limitedValidity field, so such tokens count as
		// ordinary.
		return limitedValidity ? criteria.and("limitedValidity").is(true) : criteria.and("limitedValidity").ne(true);
	}
}
