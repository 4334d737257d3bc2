package com.zallavia.unified.client.token;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;

/**
 * Gets app-only access tokens from the Microsoft identity platform with the client-credentials
 * grant.
 */
public class AzureTokenGenerator {

	private static Logger logger = LogManager.getLogger(AzureTokenGenerator.class);

	private static final String LOGIN_URL_KEY = "loginUrl";
	private static final String DEFAULT_LOGIN_URL = "https://login.microsoftonline.com";
	private static final Duration TIMEOUT = Duration.ofSeconds(60);
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final String loginUrl;

	/** Uses the installation's login URL (setting loginUrl). */
	public AzureTokenGenerator() {
		this(null);
	}

	/** Uses the given login URL, or the installation's one when it is null or empty. */
	public AzureTokenGenerator(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getToken(String clientId, String clientSecret, String scope, String tenantId) throws Exception {
		return requestToken(clientId, clientSecret, scope, tenantId).getAccessToken();
	}

	/**
	 * POSTs the client-credentials grant to {loginUrl}/{tenantId}/oauth2/v2.0/token.
	 *
	 * @throws IOException when the answer is not 2xx or holds no access_token
	 */
	public AzureToken requestToken(String clientId, String clientSecret, String scope, String tenantId)
			throws Exception {
		if (isBlank(clientId) || isBlank(clientSecret) || isBlank(scope) || isBlank(tenantId)) {
			throw new IllegalArgumentException("clientId, clientSecret, scope and tenantId are all required");
		}
		String form = "grant_type=client_credentials"
				+ "&client_id=" + encode(clientId)
				+ "&client_secret=" + encode(clientSecret)
				+ "&scope=" + encode(scope);
		JsonNode answer = post(tenantId, form, clientId);
		String accessToken = answer.path("access_token").asText(null);
		long expiresIn = answer.path("expires_in").asLong(0);
		return new AzureToken(accessToken, System.currentTimeMillis() + expiresIn * 1000L);
	}

	/**
	 * POSTs the refresh-token grant to {loginUrl}/{tenantId}/oauth2/v2.0/token and returns the answer:
	 * access_token, expires_in (seconds) and, mostly, a new refresh_token.
	 *
	 * @throws IOException when the answer is not 2xx (invalid_grant: the refresh token is unknown or
	 *         expired) or holds no access_token
	 */
	public JsonNode refreshToken(String clientId, String clientSecret, String scope, String tenantId, String refreshToken)
			throws Exception {
		String form = "grant_type=refresh_token"
				+ "&client_id=" + encode(clientId)
				+ "&client_secret=" + encode(clientSecret)
				+ "&scope=" + encode(scope)
				+ "&refresh_token=" + encode(refreshToken);
		return post(String.valueOf(tenantId), form, clientId);
	}

	private JsonNode post(String tenantId, String form, String clientId) throws Exception {
		String tokenUrl = getLoginUrl() + "/" + tenantId.trim() + "/oauth2/v2.0/token";
		HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
				.build();
		logger.debug("requesting a token from " + tokenUrl + " for client " + clientId);
		HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() < 200 || response.statusCode() > 299) {
			throw new IOException("Token request to " + tokenUrl + " failed with status " + response.statusCode()
					+ ": " + response.body());
		}
		JsonNode answer = OBJECT_MAPPER.readTree(response.body());
		String accessToken = answer.path("access_token").asText(null);
		if (isBlank(accessToken)) {
			throw new IOException("Token answer from " + tokenUrl + " holds no access_token");
		}
		return answer;
	}

	private String getLoginUrl() {
		String url = loginUrl;
		if (isBlank(url)) {
			url = ParaMailHelperConstant.getProperty(LOGIN_URL_KEY);
		}
		if (isBlank(url)) {
			url = DEFAULT_LOGIN_URL;
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** An access token and the time (epoch milliseconds) it expires. */
	public static class AzureToken {
		private final String accessToken;
		private final long expiresAt;

		public AzureToken(String accessToken, long expiresAt) {
			this.accessToken = accessToken;
			this.expiresAt = expiresAt;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public long getExpiresAt() {
			return expiresAt;
		}
	}
}
