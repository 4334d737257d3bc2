package standins;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Okta, OneLogin and Google directories (groups and their members), served beside
 * the identity stand-in's routes from a directories file: {"okta": {"apiToken"}, "onelogin":
 * {"clientId", "clientSecret"}, "google": {"clientId", "clientSecret", "refreshToken"}}, each with
 * "groups": [{"name", "members": [e-mail]}]; a group's id is its place in the list, from 1.
 * - Okta: GET /okta/api/v1/groups and /groups/{id}/users, with "Authorization: SSWS apiToken".
 * - OneLogin: POST /onelogin/auth/oauth2/v2/token with the client as Basic credentials gives a
 *   token; GET /onelogin/api/1/groups and /api/1/users?group_id={id} want "bearer:token".
 * - Google: POST /google/token with the refresh-token grant of the client gives a token; GET
 *   /google/admin/directory/v1/groups and /groups/{id}/members want "Bearer token".
 */
public class DirectoryStandIn extends GraphStandIn {

	private static final Pattern GROUPS = Pattern.compile(
			"/(okta)/api/v1/groups(?:/(\\w+)/users)?|/(onelogin)/api/1/(?:groups|users)|/(google)/admin/directory/v1/groups(?:/(\\w+)/members)?");

	private final JsonNode directories;

	public DirectoryStandIn(File tenantFile, File directoriesFile) throws IOException {
		super(tenantFile);
		this.directories = JSON.readTree(directoriesFile);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		JsonNode oneLogin = directories.path("onelogin");
		JsonNode google = directories.path("google");
		Matcher groups = GROUPS.matcher(path);
		if (path.equals("/onelogin/auth/oauth2/v2/token")) {
			String client = oneLogin.path("clientId").asText() + ":" + oneLogin.path("clientSecret").asText();
			boolean known = auth.equals("Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
			send(exchange, known ? 200 : 401, known ? issueToken() : error("invalid_client", "unknown client"));
		} else if (path.equals("/google/token")) {
			Map<String, String> form = form(exchange);
			boolean known = "refresh_token".equals(form.get("grant_type")) && google.path("clientId").asText().equals(form.get("client_id"))
					&& google.path("clientSecret").asText().equals(form.get("client_secret"))
					&& google.path("refreshToken").asText().equals(form.get("refresh_token"));
			send(exchange, known ? 200 : 400, known ? issueToken() : error("invalid_grant", "unknown client or refresh token"));
		} else if (!groups.matches()) {
			super.handle(exchange);
		} else if (groups.group(1) != null) {
			answer(exchange, "okta", auth.equals("SSWS " + directories.path("okta").path("apiToken").asText()), groups.group(2));
		} else if (groups.group(3) != null) {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			answer(exchange, "onelogin", valid(auth.replaceFirst("^bearer:", "")), path.endsWith("/users") ? query.replaceFirst("^group_id=", "") : null);
		} else {
			answer(exchange, "google", valid(auth.replaceFirst("^Bearer ", "")), groups.group(5));
		}
	}

	/** The directory's groups (group null) or the members of a group, in the directory's own shape. */
	private void answer(HttpExchange exchange, String directory, boolean allowed, String group) throws IOException {
		JsonNode all = directories.path(directory).path("groups");
		ArrayNode list = JSON.createArrayNode();
		if (!allowed) {
			send(exchange, 401, error("unauthorized", "missing or wrong credentials"));
			return;
		} else if (group == null) {
			for (int i = 0; i < all.size(); i++) {
				ObjectNode item = list.addObject().put("id", String.valueOf(i + 1));
				if (directory.equals("okta")) {
					item.putObject("profile").put("name", all.get(i).path("name").asText());
				} else {
					item.put("name", all.get(i).path("name").asText());
				}
			}
		} else if (!group.matches("[1-9]\\d{0,3}") || Integer.parseInt(group) > all.size()) {
			send(exchange, 404, error("not_found", "no group " + group));
			return;
		} else {
			for (JsonNode email : all.get(Integer.parseInt(group) - 1).path("members")) {
				ObjectNode item = list.addObject().put("id", email.asText());
				if (directory.equals("okta")) {
					item.put("status", "ACTIVE").putObject("profile").put("login", email.asText()).put("email", email.asText());
				} else if (directory.equals("onelogin")) {
					item.put("email", email.asText()).put("username", email.asText());
				} else {
					item.put("email", email.asText()).put("type", "USER").put("role", "MEMBER");
				}
			}
		}
		// Okta answers the bare list, OneLogin {"data": list}, Google {"groups" or "members": list}.
		ObjectNode body = JSON.createObjectNode();
		body.set(directory.equals("onelogin") ? "data" : group == null ? "groups" : "members", list);
		send(exchange, 200, directory.equals("okta") ? list : body);
	}
}
