package standins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Microsoft identity platform's token endpoint (and, on the same server, the
 * other identity and directory services the jobs call). Its tenant file lists the apps of each
 * tenant: {"apps": [{"tenantId", "clientId", "clientSecret"}]}, and the refresh tokens it issued
 * before: {"refreshTokens": [{"refreshToken", "tenantId", "clientId", "expiresAt"}]}. A
 * client-credentials request of a listed app gets a new token, valid for an hour; a refresh-token
 * request gets a new token and a new refresh token (valid 90 days) when its refresh token was
 * issued here for that tenant and client and has not expired, else invalid_grant; any other
 * request is refused.
 */
public class IdentityStandIn {

	protected static final ObjectMapper JSON = new ObjectMapper();

	protected final JsonNode tenant;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** Refresh token to "tenantId clientId expiry-millis". */
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private HttpServer server;

	public IdentityStandIn(File tenantFile) throws IOException {
		this.tenant = JSON.readTree(tenantFile);
		for (JsonNode issued : tenant.path("refreshTokens")) {
			refreshTokens.put(issued.path("refreshToken").asText(), issued.path("tenantId").asText() + " "
					+ issued.path("clientId").asText() + " " + Instant.parse(issued.path("expiresAt").asText()).toEpochMilli());
		}
	}

	/** Listens on the port, 0 for a free one; returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, error("internal", String.valueOf(e)));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/oauth2/v2.0/token")) {
			String tenantId = path.substring(1, path.indexOf('/', 1));
			token(exchange, tenantId, form(exchange));
		} else {
			send(exchange, 404, error("NotFound", path));
		}
	}

	private void token(HttpExchange exchange, String tenantId, Map<String, String> form) throws IOException {
		if ("client_credentials".equals(form.get("grant_type"))) {
			for (JsonNode app : tenant.path("apps")) {
				if (tenantId.equals(app.path("tenantId").asText()) && app.path("clientId").asText().equals(form.get("client_id"))
						&& app.path("clientSecret").asText().equals(form.get("client_secret"))) {
					send(exchange, 200, issueToken());
					return;
				}
			}
			send(exchange, 401, error("invalid_client", "unknown client or secret"));
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			String[] issued = refreshTokens.getOrDefault(String.valueOf(form.get("refresh_token")), "- - 0").split(" ");
			if (!issued[0].equals(tenantId) || !issued[1].equals(form.get("client_id"))
					|| Long.parseLong(issued[2]) <= System.currentTimeMillis()) {
				send(exchange, 400, error("invalid_grant", "the refresh token is unknown, expired or not for this client"));
				return;
			}
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, tenantId + " " + issued[1] + " " + (System.currentTimeMillis() + 90 * 86400_000L));
			send(exchange, 200, issueToken().put("refresh_token", refreshToken));
		} else {
			send(exchange, 400, error("unsupported_grant_type", form.get("grant_type")));
		}
	}

	protected ObjectNode issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis() + 3600_000L);
		ObjectNode answer = JSON.createObjectNode();
		answer.put("token_type", "Bearer");
		answer.put("expires_in", 3600);
		answer.put("access_token", token);
		return answer;
	}

	/** True when the request carries a bearer token this stand-in issued and that has not expired. */
	protected boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Long expiry = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
		return expiry != null && expiry > System.currentTimeMillis();
	}

	/** True when this stand-in issued the token and it has not expired. */
	boolean valid(String token) {
		Long expiry = token == null ? null : tokens.get(token);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	protected static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return form;
	}

	protected static ObjectNode error(String code, String message) {
		ObjectNode error = JSON.createObjectNode();
		error.put("error", code);
		error.put("error_description", message);
		return error;
	}

	protected static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
