package standins;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;

/**
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend. Each file NAME.json of the
 * data folder (a JSON array of documents, extended JSON allowed) is loaded into collection NAME.
 */
public class MongoStandIn {

	private final MongoServer server = new MongoServer(new MemoryBackend());

	/** Listens on the host and port of the URI, port 0 for a free one; returns the URI to use. */
	public String start(String uri) {
		String[] hostAndPort = uri.replaceFirst("^mongodb://", "").replaceFirst("/.*$", "").split(":");
		server.bind(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
		return uri.replaceFirst(":\\d+/", ":" + server.getLocalAddress().getPort() + "/");
	}

	public void load(String uri, File folder) throws IOException {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			return;
		}
		try (MongoClient client = MongoClients.create(uri)) {
			MongoDatabase database = client.getDatabase(new ConnectionString(uri).getDatabase());
			for (File file : files) {
				String text = Files.readString(file.toPath());
				List<Document> documents = Document.parse("{\"documents\":" + text + "}").getList("documents", Document.class);
				if (!documents.isEmpty()) {
					database.getCollection(file.getName().replace(".json", "")).insertMany(documents);
				}
			}
		}
	}

	public void stop() {
		server.shutdownNow();
	}
}
