/*
 * Keeps a cloud's users in step with external identity directories. User attributes come from
 * Microsoft Graph, either with the stored consent token (refreshed by getAADAccessToken when
 * expired) or with an app-only client from GraphClientProvider. Groups come from three REST
 * directories reached through the shared call helper on java.net.http. Each sync reads the cloud's
 * users from MongoDB, matches them by user name or e-mail ignoring case, and writes back with
 * updateFirst by user id. Each sync logs its failures and does not rethrow them.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

import okhttp3.Request;

public class AADManagementServiceImpl implements AADManagementService {

	private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

	private static final String IDENTITY_PROVIDER_SETTINGS = "identityProviderSettings";
	/**
	 * One HttpClient is shared by every group sync and is created once when the class loads.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public boolean checkTokenExpired(int cloudId) {
		// Expired: the cloud has a consent token whose access token has expired and cannot be refreshed.
		return getAADAuthorizationToken(cloudId) != null && getAADAccessToken(cloudId) == null;
	}

	@Override
	public AADAuthorizationToken getAADAuthorizationToken(int cloudId) {
		// Returns null when the cloud has no token document; checkTokenExpired and
		// getAADAccessToken both treat null as no consent.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), AADAuthorizationToken.class);
	}

	@Override
	public IdentityProviderSettingsElement getAADCredentials(int cloudId) {
		IdentityProviderSettingsElement settings = mongoTemplate.findOne(query(where("cloudId").is(cloudId)),
				IdentityProviderSettingsElement.class, IDENTITY_PROVIDER_SETTINGS);
		// Never null, nor its login mode: a cloud without an identity provider has the login mode "".
		if (settings == null) {
			settings = new IdentityProviderSettingsElement();
		}
		if (settings.getLoginMode() == null) {
			settings.setLoginMode("");
		}
		return settings;
	}

	@Override
	public void synUserAttributes(Cloud cloud) {
		// May refresh the token and write it back before it is used.
		String accessToken = getAADAccessToken(cloud.getCloudId());
		if (accessToken == null) {
			logger.debug("...no valid AAD consent token, no attribute sync for cloud..." + cloud.getCloudName());
			return;
		}
		// The token is captured once, so every request of this sync sends the same value, whereas
		// GraphClientProvider asks its token cache on each request.
		GraphServiceClient<Request> graphClient = GraphServiceClient.builder()
				.authenticationProvider(requestUrl -> CompletableFuture.completedFuture(accessToken)).buildClient();
		// The service root is the cloud's configured graph URL followed by /v1.0.
		graphClient.setServiceRoot(registry.get(cloud.getCloudId()).getGraphUrl() + "/v1.0");
		syncAttributes(cloud, graphClient);
	}

	@Override
	public void syncNewUserAttributes(Cloud cloud) {
		// A null client means incomplete credentials or a failed token request; nothing is synced,
		// and the reason was logged by GraphClientProvider.
		GraphServiceClient<Request> graphClient = new GraphClientProvider(cloud.getCloudId(), registry).createGraphClient();
		if (graphClient != null) {
			syncAttributes(cloud, graphClient);
		}
	}

	@Override
	public void syncGmailGroups(Cloud cloud) {
		IdentityProviderSettingsElement settings = getAADCredentials(cloud.getCloudId());
		// The cloud must be registered, because config is used without a null check.
		CloudConfig config = registry.get(cloud.getCloudId());
		// Each base URL comes from the registry with an empty default. An empty one leaves a URI
		// without a scheme, which the request builder rejects and the catch below logs.
		String url = config.value("googleUrl", "") + "/admin/directory/v1/groups";
		try {
			// Uses a refresh-token grant: the stored refresh token is exchanged for an access
			// token. Each value is form-encoded, so characters such as & or = cannot break the
			// body.
			String form = "grant_type=refresh_token&client_id=" + encode(settings.getClientId()) + "&client_secret="
					+ encode(settings.getClientSecret()) + "&refresh_token=" + encode(settings.getRefreshToken());
			// A missing access_token field gives empty text, so the header becomes just "Bearer ".
			String auth = "Bearer " + call(HttpRequest.newBuilder(URI.create(config.value("googleTokenUrl", "")))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)))
					.path("access_token").asText();
			// The LinkedHashMap keeps groups in directory order, which sets the order of names
			// saved on each user. A repeated group name replaces the earlier entry's members.
			Map<String, List<String>> groups = new LinkedHashMap<>();
			// Makes one member request per group, so N groups cost N + 2 HTTP calls, counting the
			// token and group-list requests.
			for (JsonNode group : get(url + "?customer=my_customer", auth).path("groups")) {
				JsonNode members = get(url + "/" + encode(group.path("id").asText()) + "/members", auth).path("members");
				groups.put(group.path("name").asText(), texts(members, "email"));
			}
			// Saves only after every group was fetched, so a failure on any group skips saving and
			// users keep their previous groups.
			saveGroups(cloud, groups);
		} catch (Exception e) {
			logger.error("....Google groups of cloud " + cloud.getCloudName() + " not synced: " + e.getMessage());
		}
	}

	@Override
	public void syncOktaGroups(Cloud cloud) {
		// Built before the try, so an exception from the registry lookup reaches the caller
		// instead of the log.
		String url = registry.get(cloud.getCloudId()).value("oktaUrl", "") + "/api/v1/groups";
		// The API token from the identity provider settings is sent with the SSWS scheme, so no
		// token request is needed.
		String auth = "SSWS " + getAADCredentials(cloud.getCloudId()).getApiToken();
		try {
			Map<String, List<String>> groups = new LinkedHashMap<>();
			// Here the response itself is the JSON array of groups, unlike the other two sources,
			// which wrap it in a field.
			for (JsonNode group : get(url, auth)) {
				JsonNode members = get(url + "/" + encode(group.path("id").asText()) + "/users", auth);
				// The group name comes from profile.name and each member from profile.login.
				groups.put(group.path("profile").path("name").asText(), texts(members, "profile", "login"));
			}
			saveGroups(cloud, groups);
		} catch (Exception e) {
			logger.error("....Okta groups of cloud " + cloud.getCloudName() + " not synced: " + e.getMessage());
		}
	}

	@Override
	public void syncOneLoginGroups(Cloud cloud) {
		IdentityProviderSettingsElement settings = getAADCredentials(cloud.getCloudId());
		String url = registry.get(cloud.getCloudId()).value("oneLoginUrl", "");
		try {
			// Client id and secret are joined with ':' and Base64-encoded for HTTP Basic
			// authentication at the token endpoint.
			String client = Base64.getEncoder().encodeToString((settings.getClientId() + ":" + settings.getClientSecret())
					.getBytes(StandardCharsets.UTF_8));
			// Uses a client-credentials grant; the token is then sent as "bearer:" followed by its
			// value.
			String auth = "bearer:" + call(HttpRequest.newBuilder(URI.create(url + "/auth/oauth2/v2/token"))
					.header("Authorization", "Basic " + client).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"grant_type\":\"client_credentials\"}"))).path("access_token").asText();
			Map<String, List<String>> groups = new LinkedHashMap<>();
			// Groups and users both sit in the data field of the response, and members are listed
			// per group through the group_id filter.
			for (JsonNode group : get(url + "/api/1/groups", auth).path("data")) {
				JsonNode members = get(url + "/api/1/users?group_id=" + encode(group.path("id").asText()), auth).path("data");
				groups.put(group.path("name").asText(), texts(members, "email"));
			}
			saveGroups(cloud, groups);
		} catch (Exception e) {
			logger.error("....OneLogin groups of cloud " + cloud.getCloudName() + " not synced: " + e.getMessage());
		}
	}

	/**
	 * The cloud's AAD consent access token, refreshed through the token endpoint with the cloud's MS
	 * app once it has expired; null when there is none or the refresh is refused.
	 */
	private String getAADAccessToken(int cloudId) {
		AADAuthorizationToken token = getAADAuthorizationToken(cloudId);
		// expiresOn is compared as epoch milliseconds with now: expiresOn 5000 at now 4000 returns
		// the stored token with no network call.
		if (token == null || token.getExpiresOn() > System.currentTimeMillis()) {
			return token == null ? null : token.getAccessToken();
		}
		try {
			// The refresh goes through PciAuthorizationTokensServiceImpl with the cloud's registry
			// entry. The returned fields are written back with $set, so fields it does not return
			// are kept.
			Document tokens = PciAuthorizationTokensServiceImpl.refresh(registry.get(cloudId), token.getRefreshToken());
			mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)), Update.fromDocument(new Document("$set", tokens)),
					AADAuthorizationToken.class);
			// Reads accessToken from the same document that was just stored.
			return tokens.getString("accessToken");
		} catch (Exception e) {
			logger.error("....AAD consent token of cloud " + cloudId + " not refreshed: " + e.getMessage());
			// Any refresh error gives null, which checkTokenExpired reports as expired.
			return null;
		}
	}

	/** Updates the cloud's users whose user name or e-mail is a Graph user's principal name or mail, ignoring case. */
	private void syncAttributes(Cloud cloud, GraphServiceClient<Request> graphClient) {
		// Users are loaded once and compared in memory against every Graph page, so the work grows
		// with local users times directory users.
		List<User> users = mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId())), User.class);
		try {
			// Only these four fields are requested, the ones compared and written below.
			UserCollectionPage page = graphClient.users().buildRequest().select("id,userPrincipalName,mail,displayName").get();
			while (page != null) {
				for (com.microsoft.graph.models.User aadUser : page.getCurrentPage()) {
					for (User user : users) {
						// A user matches when either the principal name or the mail equals its
						// user name or e-mail, so one Graph user may match several local users.
						if (!matches(user, aadUser.userPrincipalName) && !matches(user, aadUser.mail)) {
							continue;
						}
						// A Graph user without mail keeps the local e-mail. The display name, id
						// and principal name are copied even when null.
						String emailId = aadUser.mail == null ? user.getEmailId() : aadUser.mail;
						// Writes only when a field differs, so an unchanged user keeps its
						// lastModifiedTimestamp.
						if (!Objects.equals(emailId, user.getEmailId()) || !Objects.equals(aadUser.displayName, user.getDisplayName())
								|| !Objects.equals(aadUser.id, user.getAzureUniqueId()) || !Objects.equals(aadUser.userPrincipalName, user.getAadLoginId())) {
							// The update goes by user id, and lastModifiedTimestamp is stored as a
							// string of epoch milliseconds.
							mongoTemplate.updateFirst(query(where("_id").is(user.getUserId())), new Update().set("emailId", emailId)
									.set("displayName", aadUser.displayName).set("azureUniqueId", aadUser.id).set("aadLoginId", aadUser.userPrincipalName)
									.set("lastModifiedTimestamp", String.valueOf(System.currentTimeMillis())), User.class);
						}
					}
				}
				// Follows next-page links until none is left; an error on any page ends the sync
				// but keeps the updates already made.
				page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
			}
		} catch (Exception e) {
			logger.error("....user attributes of cloud " + cloud.getCloudName() + " not synced from Graph: " + e.getMessage());
		}
	}

	private static boolean matches(User user, String name) {
		// A null name never matches, and the comparison ignores case, so "USER1" matches a user
		// named "user1".
		return name != null && (name.equalsIgnoreCase(user.getUserName()) || name.equalsIgnoreCase(user.getEmailId()));
	}

	/** Sets each user's groups: those whose members include the user's user name or e-mail, ignoring case. */
	private void saveGroups(Cloud cloud, Map<String, List<String>> groups) {
		// Every user of the cloud gets its groups set, so a user in no group gets an empty list
		// and loses any earlier groups.
		for (User user : mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId())), User.class)) {
			List<String> names = new ArrayList<>();
			// Names follow the map's order, and a user gets each group once however many of its
			// members match.
			groups.forEach((name, members) -> {
				if (members.stream().anyMatch(member -> matches(user, member))) {
					names.add(name);
				}
			});
			mongoTemplate.updateFirst(query(where("_id").is(user.getUserId())), new Update().set("groups", names), User.class);
		}
	}

	/**
	 * Follows the path field by field in each item. A missing field gives an empty string rather
	 * than null, so path profile, login on an item without profile adds "".
	 */
	private static List<String> texts(JsonNode list, String... path) {
		List<String> texts = new ArrayList<>();
		// On a non-array node, an object yields its values and a missing node yields nothing.
		for (JsonNode item : list) {
			for (String field : path) {
				item = item.path(field);
			}
			texts.add(item.asText());
		}
		return texts;
	}

	private static JsonNode get(String url, String auth) throws Exception {
		// With no method set, the builder sends GET.
		return call(HttpRequest.newBuilder(URI.create(url)).header("Authorization", auth).header("Accept", "application/json"));
	}

	/** Sends the request; its JSON answer, or an IOException when the status is not 2xx. */
	private static JsonNode call(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Integer division groups statuses by hundreds: 200 and 204 pass, while 301 and 404 throw.
		if (response.statusCode() / 100 != 2) {
			throw new IOException(response.request().uri() + " answered " + response.statusCode() + ": " + response.body());
		}
		// A new ObjectMapper is created on each call, and the whole body is parsed as one JSON
		// tree.
		return new ObjectMapper().readTree(response.body());
	}

	private static String encode(String value) {
		// Encodes as for form data, so a space becomes '+'.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
