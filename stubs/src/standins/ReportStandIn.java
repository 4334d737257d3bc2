package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallavia.paracloud.constant.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;

/**
 * Stand-in for the portal's report API: POST /paracloud/versions/2.2/clouds/{cloud}/report with a
 * report query (JSON). It writes the .xlsx that the query's "report" names under the shared mount
 * point, where the report jobs then attach it: mount/reports/{cloud}/{name}[_From_Scheduler_{dn}].xlsx,
 * or mount/reports/{name}[...].xlsx for ASSETS_NOT_PROTECTED (name by systemBased). Its rows are the
 * query it received, one field a row (the portal's own data is not this program's). When the cloud's
 * cloudProperties document (MongoDB) sets validateAuthToken, the azuretToken header must hold a token
 * that the identity stand-in issued; otherwise the header is not looked at.
 */
public class ReportStandIn {

	private static final String PATH = "^/paracloud/versions/2\\.2/clouds/([^/]+)/report$";

	private final File mountPoint;
	private final MongoDatabase database;
	private final IdentityStandIn identity;
	private final List<JsonNode> received = new CopyOnWriteArrayList<>();
	private HttpServer server;

	public ReportStandIn(File mountPoint, String mongoUri, IdentityStandIn identity) {
		this.mountPoint = mountPoint;
		this.database = MongoClients.create(mongoUri).getDatabase(new ConnectionString(mongoUri).getDatabase());
		this.identity = identity;
	}

	/** Listens on the port, 0 for a free one; returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				IdentityStandIn.send(exchange, 500, IdentityStandIn.error("internal", String.valueOf(e)));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Each request received: {cloud, azuretToken (or null), query}. */
	public List<JsonNode> received() {
		return received;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod()) || !path.matches(PATH)) {
			IdentityStandIn.send(exchange, 404, IdentityStandIn.error("NotFound", path));
			return;
		}
		String cloudName = path.replaceFirst(PATH, "$1");
		String token = exchange.getRequestHeaders().getFirst("azuretToken");
		JsonNode query;
		try (InputStream in = exchange.getRequestBody()) {
			query = IdentityStandIn.JSON.readTree(in);
		}
		ObjectNode request = IdentityStandIn.JSON.createObjectNode();
		request.put("cloud", cloudName);
		request.put("azuretToken", token);
		request.set("query", query);
		received.add(request);

		Document cloud = database.getCollection("cloud").find(Filters.eq("cloudName", cloudName)).first();
		if (cloud == null) {
			IdentityStandIn.send(exchange, 404, IdentityStandIn.error("UnknownCloud", cloudName));
			return;
		}
		Document properties = database.getCollection("cloudProperties").find(Filters.eq("cloudId", cloud.get("cloudId"))).first();
		if (properties != null && Boolean.TRUE.equals(properties.getBoolean("validateAuthToken")) && !identity.valid(token)) {
			IdentityStandIn.send(exchange, 401, IdentityStandIn.error("Unauthorized", "missing or invalid azuretToken"));
			return;
		}
		Report report;
		try {
			report = Report.valueOf(query.path("report").asText());
		} catch (IllegalArgumentException e) {
			IdentityStandIn.send(exchange, 400, IdentityStandIn.error("UnknownReport", query.path("report").asText()));
			return;
		}
		String displayName = query.path("displayName").asText("");
		String fileName = report.getFileName()[report.getFileName().length > 1 && query.path("systemBased").asBoolean() ? 1 : 0]
				+ (displayName.isEmpty() ? "" : "_From_Scheduler_" + displayName) + ".xlsx";
		File folder = new File(mountPoint, report == Report.ASSETS_NOT_PROTECTED ? "reports" : "reports/" + cloudName);
		File file = new File(folder, fileName);
		write(file, query);

		ObjectNode answer = IdentityStandIn.JSON.createObjectNode();
		answer.put("report", report.toString());
		answer.put("fileName", fileName);
		IdentityStandIn.send(exchange, 200, answer);
	}

	/** One row per field of the query: name, value (a list as comma-separated values). */
	private static void write(File file, JsonNode query) throws IOException {
		file.getParentFile().mkdirs();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Report");
			int rowNumber = 0;
			for (Iterator<Map.Entry<String, JsonNode>> fields = query.fields(); fields.hasNext();) {
				Map.Entry<String, JsonNode> field = fields.next();
				Row row = sheet.createRow(rowNumber++);
				row.createCell(0).setCellValue(field.getKey());
				StringBuilder value = new StringBuilder();
				if (field.getValue().isArray()) {
					field.getValue().forEach(item -> value.append(value.length() == 0 ? "" : ",").append(item.asText()));
				} else if (!field.getValue().isNull()) {
					value.append(field.getValue().asText());
				}
				row.createCell(1).setCellValue(value.toString());
			}
			workbook.write(out);
		}
	}
}
