package standins;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for Microsoft Graph v1.0, served under /graph/v1.0 by the identity stand-in's server
 * (the token endpoint stays as it is). It answers the registry jobs' requests from the tenant file:
 * users (with $filter on "eq" literals joined by "or", and $top), a user's drive and drives
 * ("drives", their owner.user.id naming the user), a user's mail-folder delta ("mailboxes":
 * {"owner": user id, "folders": names})
 * and sites with their subsites ("sites", a subsite naming its "parent"). Lists come in pages of
 * the file's "pageSize" (or $top) with an absolute @odata.nextLink; a delta's last page carries an
 * @odata.deltaLink. Every request needs a bearer token this server issued; errors are Graph error
 * bodies with the real status.
 */
public class GraphStandIn extends IdentityStandIn {

	private static final String ROOT = "/graph/v1.0/";
	private static final Pattern EQ = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");

	private final List<String> requests = new CopyOnWriteArrayList<>();

	public GraphStandIn(File tenantFile) throws IOException {
		super(tenantFile);
	}

	/** Method and path of each Graph request answered, oldest first. */
	public List<String> requests() {
		return requests;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(ROOT)) {
			super.handle(exchange);
			return;
		}
		if (!authorized(exchange)) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is empty or invalid."));
			return;
		}
		requests.add(exchange.getRequestMethod() + " " + path);
		String[] p = path.substring(ROOT.length()).split("/", -1);
		Map<String, String> q = query(exchange);
		if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, graphError("BadRequest", "Unsupported method"));
		} else if (p[0].equals("users") && p.length == 1) {
			List<JsonNode> users = all("users", user -> matches(user, q.get("$filter")));
			page(exchange, users, q, false);
		} else if (p[0].equals("users") && p.length >= 3) {
			JsonNode user = first("users", u -> u.path("id").asText().equals(p[1])
					|| u.path("userPrincipalName").asText().equalsIgnoreCase(p[1]));
			String id = user == null ? null : user.path("id").asText();
			List<JsonNode> drives = all("drives", drive -> drive.path("owner").path("user").path("id").asText().equals(id));
			JsonNode mailbox = first("mailboxes", box -> box.path("owner").asText().equals(id));
			String rest = String.join("/", List.of(p).subList(2, p.length));
			if (user == null) {
				send(exchange, 404, graphError("Request_ResourceNotFound", "Resource '" + p[1] + "' does not exist"));
			} else if (rest.equals("drive") || rest.equals("drives")) {
				if (drives.isEmpty()) {
					send(exchange, 404, graphError("ResourceNotFound", "User's mysite not found."));
				} else if (rest.equals("drive")) {
					send(exchange, 200, drives.get(0));
				} else {
					page(exchange, drives, q, false);
				}
			} else if (rest.equals("mailFolders/microsoft.graph.delta")) {
				if (mailbox == null) {
					send(exchange, 404, graphError("MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise."));
					return;
				}
				List<JsonNode> folders = new ArrayList<>();
				for (JsonNode name : mailbox.path("folders")) {
					folders.add(JSON.createObjectNode().put("id", id + "-" + folders.size()).put("displayName", name.asText()));
				}
				page(exchange, q.containsKey("$deltatoken") ? List.of() : folders, q, true);
			} else {
				send(exchange, 400, graphError("BadRequest", "Unsupported request " + path));
			}
		} else if (p[0].equals("sites") && (p.length == 1 || p.length == 3 && p[2].equals("sites"))) {
			String parent = p.length == 1 ? "" : p[1];
			if (p.length == 3 && first("sites", site -> site.path("id").asText().equals(parent)) == null) {
				send(exchange, 404, graphError("itemNotFound", "Site not found"));
				return;
			}
			page(exchange, all("sites", site -> site.path("parent").asText().equals(parent)), q, false);
		} else {
			send(exchange, 400, graphError("BadRequest", "Unsupported request " + path));
		}
	}

	/** True without a filter; otherwise when any "field eq 'value'" of it holds, ignoring case. */
	private static boolean matches(JsonNode item, String filter) {
		if (filter == null) {
			return true;
		}
		Matcher eq = EQ.matcher(filter);
		while (eq.find()) {
			if (item.path(eq.group(1)).isTextual() && item.path(eq.group(1)).asText().equalsIgnoreCase(eq.group(2).replace("''", "'"))) {
				return true;
			}
		}
		return false;
	}

	private List<JsonNode> all(String list, Predicate<JsonNode> test) {
		List<JsonNode> found = new ArrayList<>();
		tenant.path(list).forEach(item -> {
			if (test.test(item)) {
				found.add(item);
			}
		});
		return found;
	}

	private JsonNode first(String list, Predicate<JsonNode> test) {
		List<JsonNode> found = all(list, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** One page from $skiptoken on, linking the next page with the same query, or the delta link. */
	private void page(HttpExchange exchange, List<JsonNode> items, Map<String, String> q, boolean delta) throws IOException {
		int size = Integer.parseInt(q.getOrDefault("$top", tenant.path("pageSize").asText("100")));
		int from = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
		ObjectNode body = JSON.createObjectNode();
		items.stream().skip(from).limit(size).forEach(body.putArray("value")::add);
		String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath() + "?";
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!decode(pair).startsWith("$skiptoken=") && !decode(pair).startsWith("$deltatoken=")) {
				self += pair + "&";
			}
		}
		if (from + size < items.size()) {
			body.put("@odata.nextLink", self + "$skiptoken=" + (from + size));
		} else if (delta) {
			body.put("@odata.deltaLink", self + "$deltatoken=" + Integer.toHexString(items.hashCode()));
		}
		send(exchange, 200, body);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String decoded = decode(pair);
			int eq = decoded.indexOf('=');
			if (eq > 0) {
				query.put(decoded.substring(0, eq), decoded.substring(eq + 1));
			}
		}
		return query;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static ObjectNode graphError(String code, String message) {
		ObjectNode body = JSON.createObjectNode();
		body.putObject("error").put("code", code).put("message", message);
		return body;
	}
}
