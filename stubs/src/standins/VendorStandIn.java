package standins;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor's API (upgrades and licences), over HTTPS on localhost with a self-signed
 * certificate made by keytool at start. Its trust store (the JDK's CAs and that certificate) is
 * written where the caller says, for -Djavax.net.ssl.trustStore. Under /api:
 * POST /upgrade/paracloud and /upgrade/blusync answer, for each product asked about, the newer
 * release of releases.json ([{productFamily, productMinorGroup, productVersion, file}]) with a
 * link to GET /download/&lt;file&gt;, which serves builds/&lt;file&gt;; /upgrade/paracloud answers
 * 204 when there is none. Every licence call (/license/...) is refused with 403.
 */
public class VendorStandIn {

	public static final String TRUST_STORE_PASSWORD = "changeit";

	private final File data;
	private HttpsServer server;

	public VendorStandIn(File data) {
		this.data = data;
	}

	/** Listens on the port, 0 for a free one, and writes the trust store; returns the port. */
	public int start(int port, File trustStore) throws Exception {
		char[] password = TRUST_STORE_PASSWORD.toCharArray();
		File keyStoreFile = File.createTempFile("vendor", ".p12");
		keyStoreFile.delete();
		keyStoreFile.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"vendor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
				"san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the certificate");
		}
		KeyStore keyStore = KeyStore.getInstance(keyStoreFile, password);
		KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
				password);
		trusted.setCertificateEntry("vendor-stand-in", keyStore.getCertificate("vendor"));
		trustStore.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trusted.store(out, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, String.valueOf(e));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/api".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.startsWith("/license/")) {
			send(exchange, 403, "licence refused");
		} else if (path.startsWith("/download/")) {
			File build = new File(new File(data, "builds"), new File(path).getName());
			if (build.isFile()) {
				exchange.sendResponseHeaders(200, build.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(build.toPath(), out);
				}
			} else {
				send(exchange, 404, "no build " + build.getName());
			}
		} else if (path.equals("/upgrade/paracloud") || path.equals("/upgrade/blusync")) {
			String newer = newerReleases(body);
			if (path.endsWith("paracloud")) {
				if (newer.isEmpty()) {
					send(exchange, 204, null);
				} else {
					send(exchange, 200, newer);
				}
			} else {
				send(exchange, 200, "<clientUpgradeRequestElement>" + newer + "</clientUpgradeRequestElement>");
			}
		} else {
			send(exchange, 404, "not found " + path);
		}
	}

	/** An upgradeRequestElement for each product asked about that has a newer release. */
	private String newerReleases(byte[] request) throws Exception {
		JsonNode releases = new ObjectMapper().readTree(new File(data, "releases.json"));
		NodeList asked = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request)).getElementsByTagName("upgradeRequestElement");
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < asked.getLength(); i++) {
			Element product = (Element) asked.item(i);
			String family = text(product, "productFamily");
			String group = text(product, "productMinorGroup");
			for (JsonNode release : releases) {
				String version = release.path("productVersion").asText();
				if (family.equals(release.path("productFamily").asText())
						&& group.equals(release.path("productMinorGroup").asText())
						&& compare(version, text(product, "currentVersion")) > 0) {
					answer.append("<upgradeRequestElement><currentVersion>").append(version)
							.append("</currentVersion><productFamily>").append(family)
							.append("</productFamily><productMinorGroup>").append(group)
							.append("</productMinorGroup><downloadLink>https://localhost:")
							.append(server.getAddress().getPort()).append("/api/download/")
							.append(release.path("file").asText()).append("</downloadLink></upgradeRequestElement>");
				}
			}
		}
		return answer.toString();
	}

	private static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/** Compares dotted versions number by number: 5.10 is newer than 5.9. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
