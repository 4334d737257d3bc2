package com.zallavia.unified.client.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallavia.unified.client.token.AzureTokenGenerator.AzureToken;

/**
 * Hands out a token per client, tenant and scope, asking the AzureTokenGenerator for a new one only
 * when the kept one is missing or about to expire. The kept tokens are shared by all instances.
 */
public class CachedTokenGenerator {

	/** A token is renewed this long before it expires. */
	private static final long RENEW_BEFORE_EXPIRY_MILLIS = 5 * 60 * 1000L;

	private static final Map<String, AzureToken> TOKENS = new ConcurrentHashMap<>();

	private final AzureTokenGenerator tokenGenerator;

	public CachedTokenGenerator(AzureTokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}

	public String getToken(String clientId, String clientSecret, String scope, String tenantId) throws Exception {
		String key = clientId + "|" + tenantId + "|" + scope;
		AzureToken token = TOKENS.get(key);
		if (token == null || System.currentTimeMillis() >= token.getExpiresAt() - RENEW_BEFORE_EXPIRY_MILLIS) {
			TOKENS.remove(key);
			token = tokenGenerator.requestToken(clientId, clientSecret, scope, tenantId);
			TOKENS.put(key, token);
		}
		return token.getAccessToken();
	}
}
