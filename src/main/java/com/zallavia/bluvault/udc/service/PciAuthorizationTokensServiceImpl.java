/*
 * Keeps Microsoft delegated tokens in MongoDB and renews them through AzureTokenGenerator, using
 * each cloud's app settings from CloudConfigRegistry. Both renewal paths call the shared refresh
 * step. That step builds a document of accessToken, refreshToken and expiresOn, which is written
 * over the stored record with $set. The cloud-wide MSGTokens record serves OneDrive backup, and
 * per-user PciAuthorizationTokens serve Office 365. Failures are logged and reported as false or
 * null rather than thrown.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.unified.client.token.AzureTokenGenerator;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

public class PciAuthorizationTokensServiceImpl implements PciAuthorizationTokensService {

	private static Logger logger = LogManager.getLogger(PciAuthorizationTokensServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userId").is(userId)), MSGTokens.class);
	}

	@Override
	public boolean updateTokenForODBBackup(int cloudId) {
		try {
			// Takes the first MSGTokens record of the cloud, because the OneDrive backup token is
			// kept per cloud, not per user.
			MSGTokens tokens = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), MSGTokens.class);
			// Looked up before the null check, so any exception from the registry is caught below
			// and turns into false.
			CloudConfig config = registry.get(cloudId);
			if (tokens == null || tokens.getRefreshToken() == null) {
				return false;
			}
			Document refreshed = refresh(config, tokens.getRefreshToken());
			// Wrapping the fields in $set replaces only those three fields and keeps the rest of
			// the stored record.
			Update update = Update.fromDocument(new Document("$set", refreshed));
			mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), update, MSGTokens.class);
			return true;
		} catch (Exception e) {
			// Any failure, whether in the lookup, the token endpoint or the write, ends here, and
			// only its message is logged.
			logger.error("....ODB token refresh failed for cloud " + cloudId + ": " + e.getMessage());
			return false;
		}
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userId").is(userId)), PciAuthorizationTokens.class);
	}

	@Override
	public String getAccessTokenForOffice365(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens) {
		// A token whose expiresOn (epoch milliseconds, as refresh sets it) is still in the future
		// is returned as stored, with no outside call.
		if (pciAuthorizationTokens.getExpiresOn() > System.currentTimeMillis()) {
			return pciAuthorizationTokens.getAccessToken();
		}
		try {
			// Refreshes with the stored refresh token and saves the new tokens before returning,
			// so the next call finds them unexpired.
			Document tokens = refresh(registry.get(cloudId), pciAuthorizationTokens.getRefreshToken());
			mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userId").is(pciAuthorizationTokens.getUserId())),
					Update.fromDocument(new Document("$set", tokens)), PciAuthorizationTokens.class);
			// Reads the token from the freshly built document, not from the database.
			return tokens.getString("accessToken");
		} catch (Exception e) {
			logger.error("....Office 365 token of user " + pciAuthorizationTokens.getUserId() + " in cloud " + cloudName
					+ " not refreshed: " + e.getMessage());
			// null tells the caller that no token is available; no retry happens here.
			return null;
		}
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		// Returns the stored token without checking expiresOn; within this class, only
		// updateTokenForODBBackup renews it.
		MSGTokens tokens = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), MSGTokens.class);
		return tokens == null ? null : tokens.getAccessToken();
	}

	/**
	 * Refreshes a delegated token through the token endpoint with the cloud's MS app; the fields to
	 * store: accessToken, refreshToken (the new one, else the old) and expiresOn (ms).
	 */
	static Document refresh(CloudConfig config, String refreshToken) throws Exception {
		// Requests the Graph resource's default scope plus offline_access, so the endpoint can
		// issue a new refresh token.
		JsonNode answer = new AzureTokenGenerator(config.getLoginUrl()).refreshToken(config.getMSClientId(), config.getMSClientSecret(),
				config.getGraphUrl() + "/.default offline_access", config.getMSTenantId(), refreshToken);
		// path() gives a missing node instead of null, so absent fields fall back. No access_token
		// gives an empty string, and no refresh_token keeps the old one. expires_in 3600 sets the
		// expiry 3,600,000 ms from now.
		return new Document("accessToken", answer.path("access_token").asText())
				.append("refreshToken", answer.path("refresh_token").asText(refreshToken))
				.append("expiresOn", System.currentTimeMillis() + answer.path("expires_in").asLong() * 1000L);
	}

}
