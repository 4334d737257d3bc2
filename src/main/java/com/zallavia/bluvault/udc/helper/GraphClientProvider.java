package com.zallavia.bluvault.udc.helper;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import okhttp3.Request;

/**
 * Builds a Microsoft Graph client for one cloud from the app credentials (MSClientId,
 * MSClientSecret, MSTenantId) in the cloud's registry entry, authenticated with an app-only
 * client-credentials token.
 */
public class GraphClientProvider {

	private static Logger logger = LogManager.getLogger(GraphClientProvider.class);

	private final int cloudId;
	private final CloudConfigRegistry registry;

	public GraphClientProvider(int cloudId, CloudConfigRegistry registry) {
		this.cloudId = cloudId;
		this.registry = registry;
	}

	/**
	 * A client whose service root is {graphUrl}/v1.0, or null when the cloud has no complete
	 * credentials or no token can be got for them.
	 */
	public GraphServiceClient<Request> createGraphClient() {
		CloudConfig config = registry == null ? null : registry.get(cloudId);
		if (config == null) {
			logger.error("....cloud " + cloudId + " is not registered, no graph client....");
			return null;
		}
		String clientId = config.getMSClientId();
		String clientSecret = config.getMSClientSecret();
		String tenantId = config.getMSTenantId();
		if (isBlank(clientId) || isBlank(clientSecret) || isBlank(tenantId)) {
			logger.error("....MS app credentials missing for cloud " + cloudId + ", no graph client....");
			return null;
		}
		String graphUrl = withoutTrailingSlash(config.getGraphUrl());
		String scope = graphUrl + "/.default";
		CachedTokenGenerator tokenGenerator = new CachedTokenGenerator(new AzureTokenGenerator(config.getLoginUrl()));
		try {
			// fails early, so that callers get null instead of a client without a token
			tokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
		} catch (Exception e) {
			logger.error("....token request failed for cloud " + cloudId + ": " + e.getMessage());
			logger.debug("Exception ", e);
			return null;
		}
		// The SDK's own providers send the token only over https to Microsoft hosts; this one sends
		// it with every request, taking it from the token cache so a long-lived client stays valid.
		IAuthenticationProvider authenticationProvider = requestUrl -> {
			try {
				return CompletableFuture.completedFuture(tokenGenerator.getToken(clientId, clientSecret, scope, tenantId));
			} catch (Exception e) {
				logger.error("....token request failed for cloud " + cloudId + ": " + e.getMessage());
				return CompletableFuture.failedFuture(e);
			}
		};
		GraphServiceClient<Request> graphClient = GraphServiceClient.builder()
				.authenticationProvider(authenticationProvider)
				.buildClient();
		graphClient.setServiceRoot(graphUrl + "/v1.0");
		return graphClient;
	}

	private static String withoutTrailingSlash(String url) {
		String trimmed = url.trim();
		while (trimmed.endsWith("/")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
