package standins;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for Microsoft Graph v1.0, served under /graph/v1.0 by the identity stand-in's server
 * (the token endpoint stays as it is). It answers the registry jobs' requests from the tenant file:
 * users (with $filter on "eq" literals joined by "or", and $top), a user's drive and drives
 * ("drives", their owner.user.id naming the user), a user's mail-folder delta ("mailboxes":
 * {"owner": user id, "folders": names})
 * and sites with their subsites ("sites", a subsite naming its "parent"). For the OneDrive PB jobs it
 * also answers a user by id ($select), all sites, one site, a new document library on a site (a new
 * drive, owned by the user whose mySite the site is), and a drive's items ("driveItems": {id,
 * drive, parent (none at the root), name, folder or file}): the root's delta, children, an item by
 * id or by its path under the root or under an item, new folders, copies and deletes, each kept
 * until reset(). A copy is made in the background, a millisecond per KB of the item's "size", from
 * the item as it is by then. A drive marked "locked" (its site locked by an admin) answers 403.
 * Lists come in pages of the file's "pageSize" (or $top) with an absolute @odata.nextLink; a
 * delta's last page carries an @odata.deltaLink. Every request needs a bearer token this server
 * issued; errors are Graph error bodies with the real status.
 */
public class GraphStandIn extends IdentityStandIn {

	private static final String ROOT = "/graph/v1.0/";
	private static final Pattern EQ = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");
	private static final Pattern TOKEN = Pattern.compile("\\(token='?([^')]*)");
	/** An item by its path under the root ("root:/A/B") or under an item ("items/{id}:/A/B:"). */
	private static final Pattern RELATIVE = Pattern.compile("(?:root|items/([^/:]+)):(.*?):?");

	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final File tenantFile;
	private volatile boolean refusingTokens;

	public GraphStandIn(File tenantFile) throws IOException {
		super(tenantFile);
		this.tenantFile = tenantFile;
	}

	/** Forgets what requests changed: the tenant is as its file has it. */
	public synchronized void reset() throws IOException {
		((ObjectNode) tenant).setAll((ObjectNode) JSON.readTree(tenantFile));
		refusingTokens = false;
	}

	/** While set, every token is refused with a 401, as Graph refuses tokens that stay invalid; reset() clears it. */
	public void refuseTokens(boolean refuse) {
		refusingTokens = refuse;
	}

	/** Lists come in pages of this size until reset(). */
	public synchronized void pageSize(int size) {
		((ObjectNode) tenant).put("pageSize", size);
	}

	/** The paths of the items of the drive with that web URL, root first ("" is the root), or null without the drive. */
	public synchronized List<String> paths(String driveWebUrl) {
		JsonNode drive = first("drives", d -> d.path("webUrl").asText().equalsIgnoreCase(driveWebUrl));
		List<String> paths = new ArrayList<>();
		if (drive != null) {
			tree(drive.path("id").asText()).forEach(item -> paths.add(pathOf(item)));
		}
		return drive == null ? null : paths;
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
		if (refusingTokens || !authorized(exchange)) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is empty or invalid."));
			return;
		}
		requests.add(exchange.getRequestMethod() + " " + path);
		String[] p = path.substring(ROOT.length()).split("/", -1);
		Map<String, String> q = query(exchange);
		if (p[0].equals("drives") && p.length > 2) {
			drive(exchange, exchange.getRequestMethod(), p[1], String.join("/", List.of(p).subList(2, p.length)), q);
		} else if (p[0].equals("sites") && p.length == 3 && p[2].equals("lists") && "POST".equals(exchange.getRequestMethod())) {
			library(exchange, p[1]);
		} else if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, graphError("BadRequest", "Unsupported method"));
		} else if (p[0].equals("users") && p.length == 1) {
			List<JsonNode> users = all("users", user -> matches(user, q.get("$filter")));
			page(exchange, users, q, false);
		} else if (p[0].equals("users") && p.length == 2) {
			JsonNode user = first("users", u -> u.path("id").asText().equals(p[1]) || u.path("userPrincipalName").asText().equalsIgnoreCase(p[1]));
			ObjectNode selected = user == null ? null : user.deepCopy();
			if (selected != null && q.containsKey("$select")) {
				selected.retain(("id," + q.get("$select")).split(","));
			}
			send(exchange, user == null ? 404 : 200, user == null ? graphError("Request_ResourceNotFound", "Resource '" + p[1] + "' does not exist") : selected);
		} else if (p[0].equals("sites") && p.length == 2) {
			JsonNode site = first("sites", s -> s.path("id").asText().equals(p[1]));
			if (p[1].equals("microsoft.graph.getAllSites")) {
				page(exchange, all("sites", s -> true), q, false);
			} else {
				send(exchange, site == null ? 404 : 200, site == null ? graphError("itemNotFound", "Site not found") : site);
			}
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
				} else if (drives.stream().anyMatch(drive -> drive.path("locked").asBoolean())) {
					send(exchange, 403, graphError("accessDenied", "Access denied. The site is locked."));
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

	/**
	 * A document library on the site: a new drive at the site's URL and the library's name, owned by
	 * the user whose mySite the site is; 409 if the site has a library of that name.
	 */
	private synchronized void library(HttpExchange exchange, String siteId) throws IOException {
		JsonNode site = first("sites", s -> s.path("id").asText().equals(siteId));
		JsonNode list = JSON.readTree(exchange.getRequestBody());
		String webUrl = site == null ? "" : site.path("webUrl").asText() + "/" + list.path("displayName").asText();
		if (site == null) {
			send(exchange, 404, graphError("itemNotFound", "Site not found"));
		} else if (first("drives", d -> d.path("webUrl").asText().equalsIgnoreCase(webUrl)) != null) {
			send(exchange, 409, graphError("nameAlreadyExists", "A list with that name already exists"));
		} else {
			JsonNode owner = first("users", u -> u.path("mySite").asText().replaceFirst("/$", "").equalsIgnoreCase(site.path("webUrl").asText()));
			ObjectNode drive = ((ArrayNode) tenant.path("drives")).addObject().put("id", "b!" + UUID.randomUUID())
					.put("name", list.path("displayName").asText()).put("driveType", "documentLibrary").put("webUrl", webUrl);
			drive.putObject("owner").putObject("user").put("id", owner == null ? "" : owner.path("id").asText());
			send(exchange, 201, ((ObjectNode) list.deepCopy()).put("id", UUID.randomUUID().toString()).put("webUrl", webUrl));
		}
	}

	/** The requests on a drive's items; rest is the path after /drives/{id}/. */
	private synchronized void drive(HttpExchange exchange, String method, String drive, String rest, Map<String, String> q) throws IOException {
		String[] r = rest.split("/", -1);
		JsonNode item = r[0].equals("items") && r.length > 1 ? item(drive, r[1]) : r[0].equals("root") ? item(drive, drive + "!root") : null;
		Matcher relative = RELATIVE.matcher(rest);
		if (relative.matches()) {
			item = item(drive, relative.group(1) == null ? drive + "!root" : relative.group(1));
			for (String name : relative.group(2).split("/")) {
				item = name.isEmpty() || item == null ? item : first("driveItems", child(drive, item.path("id").asText(), name));
			}
		}
		boolean create = method.equals("POST") && (rest.equals("items") || r.length == 3 && r[2].equals("children"));
		if (first("drives", d -> d.path("id").asText().equals(drive)) == null || item == null && !rest.equals("items")) {
			send(exchange, 404, graphError("itemNotFound", "The resource could not be found."));
		} else if (method.equals("GET") && rest.startsWith("root/microsoft.graph.delta")) {
			// the token, from delta(token='T'), is where the page starts; '' starts over
			Matcher token = TOKEN.matcher(rest);
			if (token.find() && !token.group(1).isEmpty()) {
				q.put("$skiptoken", token.group(1));
			}
			List<JsonNode> listing = new ArrayList<>();
			tree(drive).forEach(found -> listing.add(view(found)));
			page(exchange, q.containsKey("$deltatoken") ? List.of() : listing, q, true);
		} else if (method.equals("GET") && rest.equals("root/children")) {
			List<JsonNode> children = new ArrayList<>();
			all("driveItems", child(drive, drive + "!root", null)).forEach(found -> children.add(view(found)));
			page(exchange, children, q, false);
		} else if (method.equals("GET") && (relative.matches() || r.length == 2)) {
			send(exchange, 200, view(item));
		} else if (create) {
			JsonNode body = JSON.readTree(exchange.getRequestBody());
			String parent = item == null ? drive + "!root" : item.path("id").asText();
			ObjectNode created = add(drive, parent, body.path("name").asText(), body);
			send(exchange, created == null ? 409 : 201, created == null ? graphError("nameAlreadyExists", "Name already exists") : view(created));
		} else if (method.equals("POST") && r.length == 3 && r[2].equals("microsoft.graph.copy")) {
			JsonNode body = JSON.readTree(exchange.getRequestBody());
			String target = body.path("parentReference").path("driveId").asText(drive);
			JsonNode parent = item(target, body.path("parentReference").path("id").asText());
			String name = body.path("name").asText(item.path("name").asText());
			if (parent == null) {
				send(exchange, 400, graphError("invalidRequest", "The parent reference is not valid."));
			} else if (first("driveItems", child(target, parent.path("id").asText(), name)) != null) {
				send(exchange, 409, graphError("nameAlreadyExists", "Name already exists"));
			} else {
				JsonNode source = item;
				CompletableFuture.delayedExecutor(item.path("size").asLong() / 1024, TimeUnit.MILLISECONDS).execute(() -> {
					synchronized (this) {
						if (item(drive, source.path("id").asText()) == source) {
							copy(source, target, parent.path("id").asText(), name);
						}
					}
				});
				send(exchange, 202, null);
			}
		} else if (method.equals("DELETE") && r.length == 2) {
			String path = pathOf(item);
			tree(drive).stream().filter(found -> (pathOf(found) + "/").startsWith(path + "/")).forEach(found -> remove(found));
			send(exchange, 204, null);
		} else {
			send(exchange, 400, graphError("BadRequest", "Unsupported request " + method + " " + rest));
		}
	}

	/** The item, or the drive's root (id "{drive}!root"), or null. */
	private JsonNode item(String drive, String id) {
		if (id.equals(drive + "!root")) {
			ObjectNode root = JSON.createObjectNode().put("id", id).put("name", "root").put("drive", drive);
			root.putObject("root");
			root.putObject("folder");
			return root;
		}
		return first("driveItems", found -> found.path("drive").asText().equals(drive) && found.path("id").asText().equals(id));
	}

	/** The children of the parent in the drive; with a name, only the one of that name (ignoring case). */
	private static Predicate<JsonNode> child(String drive, String parent, String name) {
		return found -> found.path("drive").asText().equals(drive) && found.path("parent").asText(drive + "!root").equals(parent)
				&& (name == null || found.path("name").asText().equalsIgnoreCase(name));
	}

	/** The drive's root and its items, each folder before its children. */
	private List<JsonNode> tree(String drive) {
		List<JsonNode> tree = new ArrayList<>(List.of(item(drive, drive + "!root")));
		for (int i = 0; i < tree.size(); i++) {
			tree.addAll(all("driveItems", child(drive, tree.get(i).path("id").asText(), null)));
		}
		return tree;
	}

	/** "/A/B" for an item B in folder A; "" for the root. */
	private String pathOf(JsonNode found) {
		String drive = found.path("drive").asText();
		return found.has("root") ? "" : pathOf(item(drive, found.path("parent").asText(drive + "!root"))) + "/" + found.path("name").asText();
	}

	/** The item as Graph shows it: its parent's reference with its path, a folder's child count. */
	private JsonNode view(JsonNode found) {
		ObjectNode view = found.deepCopy();
		view.remove(List.of("drive", "parent"));
		String drive = found.path("drive").asText();
		if (!found.has("root")) {
			JsonNode parent = item(drive, found.path("parent").asText(drive + "!root"));
			view.putObject("parentReference").put("driveId", drive).put("id", parent.path("id").asText())
					.put("path", "/drives/" + drive + "/root:" + pathOf(parent));
		}
		if (found.has("folder")) {
			view.putObject("folder").put("childCount", all("driveItems", child(drive, found.path("id").asText(), null)).size());
		}
		return view;
	}

	/** A new item under the parent (a folder, or a file as the body has it), or null if the name is taken. */
	private ObjectNode add(String drive, String parent, String name, JsonNode body) {
		if (first("driveItems", child(drive, parent, name)) != null) {
			return null;
		}
		ObjectNode added = ((ArrayNode) tenant.withArray("driveItems")).addObject().put("id", UUID.randomUUID().toString()).put("drive", drive).put("name", name);
		if (!parent.equals(drive + "!root")) {
			added.put("parent", parent);
		}
		for (String field : List.of("folder", "file", "size")) {
			if (body.has(field)) {
				added.set(field, field.equals("folder") ? JSON.createObjectNode() : body.get(field));
			}
		}
		return added;
	}

	/** Copies the item, and a folder's items, under the parent; false if the name is taken there. */
	private boolean copy(JsonNode source, String drive, String parent, String name) {
		ObjectNode copied = add(drive, parent, name, source);
		if (copied != null) {
			all("driveItems", child(source.path("drive").asText(), source.path("id").asText(), null))
					.forEach(found -> copy(found, drive, copied.path("id").asText(), found.path("name").asText()));
		}
		return copied != null;
	}

	private void remove(JsonNode found) {
		ArrayNode items = (ArrayNode) tenant.path("driveItems");
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == found) {
				items.remove(i);
			}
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
