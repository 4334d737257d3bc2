/*
 * Tests two OneDrive jobs, PBDriveRegistryJob and UserOneDriveDataMigrationJob, against the Graph
 * server that BackEnd.graph() controls, which logs each request and lists the paths in a drive.
 * credentials() registers clouds 1 and 2 with Graph credentials before each test. cleanUp drops
 * the users, removes cloud 2, clears cloud 1's customisable details and both backup type
 * properties, blanks cloud 1's credentials, and resets the Graph server and its request log. The
 * migration job does its work in the background, so migrate() polls a condition until it holds.
 * names() reads user fields back as a sorted set of strings for the assertions.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.File;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.bluvault.udc.helper.GraphClientProvider;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.pc.BackEnd;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Update;

/** PBDriveRegistryJob and UserOneDriveDataMigrationJob against the Graph stand-in. */
class OneDrivePBJobsTest {

	private static final String MY = "https://demo-my.sharepoint.com/personal/";
	/**
	 * The folder under which migrated files land in the destination library; the user's
	 * migratedFolderName is stored as this value without its leading slash.
	 */
	private static final String FOLDER = "/1jekyno8y4twl";

	private final CloudConfigRegistry registry = BackEnd.context().getBean(CloudConfigRegistry.class);

	@BeforeEach
	void credentials() {
		// Both clouds are registered because one test runs the registry job for cloud 2.
		for (int cloudId : List.of(1, 2)) {
			registry.register(cloudId);
			credentials(registry.get(cloudId), "demo-client", "demo-secret", "11111111-2222-3333-4444-555555555555");
		}
	}

	@AfterEach
	void cleanUp() throws Exception {
		BackEnd.mongo().dropCollection("user");
		BackEnd.mongo().remove(query(where("cloudId").is(2)), "cloud");
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), Update.update("cloudCustomisableDetails", List.of()), "cloud");
		ParaMailHelperConstant.getProperties().remove("cloud.1.oneDriveBackupType");
		ParaMailHelperConstant.getProperties().remove("cloud.2.oneDriveBackupType");
		// Only cloud 1's credentials are blanked; cloud 2's document is removed above.
		credentials(registry.get(1), "", "", "");
		// Resets the drives and clears the request log, so that each test starts from the same
		// Graph state and its own request assertions.
		BackEnd.graph().reset();
		BackEnd.graph().requests().clear();
	}

	@Test
	void pbDriveRegistryJobStoresEachActiveUsersTargetStatusAndCreatesTheMissingLibrary() throws Exception {
		enableOdb();
		insert(1, "{userName: 'adele', emailId: 'adele@demo.example', active: true}");
		insert(1, "{userName: 'ben', emailId: 'ben@demo.example', active: true}");
		insert(1, "{userName: 'left', emailId: 'ben@demo.example', active: false}");
		assertNull(BackEnd.behindDisabledCloud("pbDriveRegistryJobTrigger", () -> BackEnd.runStaticJob(PBDriveRegistryJob.class)));
		// Active users get targetAssigned true and code 0. The inactive "left" is not touched, and
		// because both fields are absent it reads as "left" followed by two empty fields.
		assertEquals(Set.of("adele true 0", "ben true 0", "left  "), names(1, "userName", "targetAssigned", "backupTargetErrorCode"));
		// ben had no PB library, so the job created it; it holds only its root, the empty path.
		assertEquals(List.of(""), BackEnd.graph().paths(MY + "ben_demo_example/PB"));

		BackEnd.graph().requests().clear();
		assertNull(BackEnd.runStaticJob(PBDriveRegistryJob.class));
		// A second run finds ben's library and sends no POST, so the library is not created twice.
		assertEquals(List.of(), BackEnd.graph().requests().stream().filter(request -> request.startsWith("POST")).toList());
	}

	@Test
	void theTargetStatusOfEachUserOfItsOwnCloudTellsWhyThereIsNoLibrary() throws Exception {
		BackEnd.mongo().insert(Document.parse("{cloudId: 2, cloudName: 'second', cloudCustomisableDetails: [{name: 'odb enabled'}]}"), "cloud");
		// With this type set, a user without an odbLoginId is stored with 201, as the comment
		// below lists.
		ParaMailHelperConstant.getProperties().setProperty("cloud.2.oneDriveBackupType", "mux");
		insert(2, "{userName: 'noOdbLogin', emailId: 'adele@demo.example', active: true}");
		for (String name : List.of("nobody", "dana", "eva", "fay", "chris", "gus", "hank")) {
			insert(2, "{userName: '" + name + "', emailId: '" + name + "@local', odbLoginId: '" + name + "@demo.example', active: true}");
		}
		// This chris belongs to cloud 1, which has no ODB entry in this test, so his document
		// stays without a status while cloud 2's chris gets 404.
		insert(1, "{userName: 'chris', emailId: 'chris@demo.example', active: true}");
		assertNull(BackEnd.runStaticJob(PBDriveRegistryJob.class));
		// 201 no account (or MUX without an ODB login), 202 no drive, 203 under 50 GB, 404 no personal site, else Graph's status
		assertEquals(Set.of("noOdbLogin false 201", "nobody false 201", "dana false 202", "eva false 202", "fay false 203", "chris false 404",
				"gus false 404", "hank false 403"), names(2, "userName", "targetAssigned", "backupTargetErrorCode"));
		assertEquals(Set.of("chris  "), names(1, "userName", "targetAssigned", "backupTargetErrorCode"));
	}

	@Test
	void userOneDriveDataMigrationJobMovesThePBFilesOverSuccessiveRunsAndThenMarksTheUserMigrated() throws Exception {
		// adele's files go to the PB library of ben, her destOdbLoginId.
		insert(1, "{userName: 'adele', emailId: 'adele@demo.example', destOdbLoginId: 'ben@demo.example', active: true}");
		String source = MY + "adele_demo_example/PB";
		// two delta pages a run: one file moves a run, then each emptied folder goes, then the user is done
		migrate(() -> !BackEnd.graph().paths(source).contains("/Reports/q1.xlsx"));
		migrate(() -> !BackEnd.graph().paths(source).contains("/Reports/2024/plan.docx"));
		migrate(() -> !BackEnd.graph().paths(source).contains("/Reports/2024"));
		migrate(() -> BackEnd.graph().paths(source).equals(List.of("")));
		assertEquals(List.of("", FOLDER, FOLDER + "/Reports", FOLDER + "/Reports/q1.xlsx", FOLDER + "/Reports/2024", FOLDER + "/Reports/2024/plan.docx"),
				BackEnd.graph().paths(MY + "ben_demo_example/PB"));
		// All files have moved, but the user is only marked migrated in the run after that.
		assertEquals(Set.of("adele  "), names(1, "userName", "migrated", "migratedFolderName"));
		// names(1, "migrated") contains "" as long as a user has no migrated field.
		migrate(() -> !names(1, "migrated").contains(""));
		assertEquals(Set.of("adele true " + FOLDER.substring(1)), names(1, "userName", "migrated", "migratedFolderName"));
	}

	@Test
	void filesAtTheRootAndDeepDownMoveAndASourceStaysUntilItsCopyIsThere() throws Exception {
		insert(1, "{userName: 'adele', emailId: 'adele@demo.example', destOdbLoginId: 'ben@demo.example', active: true}");
		// pages that hold the whole drive, so that one run lists a file three folders down
		BackEnd.graph().pageSize(10);
		// Built from cloud 1's credentials, registered in credentials().
		GraphServiceClient<Request> graph = new GraphClientProvider(1, registry).createGraphClient();
		// Q3 is created under the existing item whose id is "adele-pb-3"; the source set below
		// shows that item as /Reports/2024.
		String q3 = add(graph, "adele-pb-3", "Q3", null).id;
		add(graph, q3, "draft.docx", 4096L);
		add(graph, null, "notes.txt", 2048L);
		// copied in six seconds, later than the job looks for the copy
		add(graph, null, "video.mp4", 6L << 20);
		// The expected source after the migration: folders that are still there and video.mp4,
		// whose copy was not yet in place when the job looked; every other file has moved.
		Set<String> source = Set.of("", "/Reports", "/Reports/2024", "/Reports/2024/Q3", "/video.mp4");
		Set<String> destination = Set.of("", FOLDER, FOLDER + "/Reports", FOLDER + "/Reports/q1.xlsx", FOLDER + "/Reports/2024", FOLDER + "/Reports/2024/plan.docx",
				FOLDER + "/Reports/2024/Q3", FOLDER + "/Reports/2024/Q3/draft.docx", FOLDER + "/notes.txt", FOLDER + "/video.mp4");
		// Compared as sets, so the order of the listed paths does not matter; both libraries must
		// match at the same check.
		migrate(() -> Set.copyOf(BackEnd.graph().paths(MY + "adele_demo_example/PB")).equals(source)
				&& Set.copyOf(BackEnd.graph().paths(MY + "ben_demo_example/PB")).equals(destination));
	}

	@Test
	void aLastingGraphErrorEndsTheUsersTurnAndAMuxCloudIsNotMigrated() throws Exception {
		insert(1, "{userName: 'dana', emailId: 'dana@demo.example', destOdbLoginId: 'ben@demo.example', active: true}");
		UserManagementService users = BackEnd.context().getBean(UserManagementService.class);
		// The job is built and wired by hand so that migrateDataForUser can be called for one user
		// and return before the assertions.
		UserOneDriveDataMigrationJob job = new UserOneDriveDataMigrationJob();
		job.setRegistry(registry);
		job.setUserManagementService(users);
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		// dana has no OneDrive, so her drives answer 404 every time
		job.migrateDataForUser(users.getUsersForDataMigration(1).get(0), cloud);
		// The exact log shows dana's turn ends after the users lookup and a single drives request
		// that answers 404.
		assertEquals(List.of("GET /graph/v1.0/users", "GET /graph/v1.0/users/40079818-3808-4585-903b-02605f061225/drives"), BackEnd.graph().requests());

		BackEnd.graph().requests().clear();
		// MUX in upper case for cloud 1.
		ParaMailHelperConstant.getProperties().setProperty("cloud.1.oneDriveBackupType", "MUX");
		assertNull(BackEnd.runStaticJob(UserOneDriveDataMigrationJob.class));
		// The job works in the background, so the test waits two seconds before it checks that no
		// Graph request was made.
		Thread.sleep(2000);
		assertEquals(List.of(), BackEnd.graph().requests());
		// dana has no migrated field, so the MUX cloud was not migrated.
		assertEquals(Set.of("dana "), names(1, "userName", "migrated"));
	}

	/** Runs the migration job and waits for its work, done in the background, to reach the state. */
	private static void migrate(BooleanSupplier done) throws Exception {
		assertNull(BackEnd.runStaticJob(UserOneDriveDataMigrationJob.class));
		// Gives the job 60 seconds, polled every 200 ms; on timeout the request log goes into the
		// failure message.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The migration did not get on; Graph requests: " + BackEnd.graph().requests());
			}
			Thread.sleep(200);
		}
	}

	/** A folder, or without a parent (at the root) or with a size a file, in the PB drive of adele. */
	private static DriveItem add(GraphServiceClient<Request> graph, String parent, String name, Long size) {
		DriveItem item = new DriveItem();
		item.name = name;
		item.size = size;
		// A null size makes a folder; a size makes a file.
		item.folder = size == null ? new Folder() : null;
		item.file = size == null ? null : new File();
		// Drive "b!adele-pb": its root item collection when there is no parent, otherwise the
		// children of the parent item.
		DriveItemCollectionRequestBuilder items = parent == null ? graph.drives("b!adele-pb").items() : graph.drives("b!adele-pb").items(parent).children();
		return items.buildRequest().post(item);
	}

	private static void credentials(CloudConfig cloud, String clientId, String secret, String tenantId) {
		cloud.setMSClientId(clientId);
		cloud.setMSClientSecret(secret);
		cloud.setMSTenantId(tenantId);
	}

	private static void enableOdb() {
		// Replaces the whole list with the one ODB entry; cleanUp sets it back to an empty list.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), Update.update("cloudCustomisableDetails", List.of(new Document("name", "ODB Enabled"))),
				"cloud");
	}

	private static void insert(int cloudId, String json) {
		BackEnd.mongo().insert(Document.parse(json).append("cloudId", cloudId), "user");
	}

	/** The given fields of each user of the cloud, joined by spaces. */
	private static Set<String> names(int cloudId, String... fields) {
		// A missing field reads as "", and the TreeSet sorts the strings and collapses identical
		// ones.
		return BackEnd.mongo().find(query(where("cloudId").is(cloudId)), Document.class, "user").stream()
				.map(document -> Stream.of(fields).map(field -> String.valueOf(document.getOrDefault(field, ""))).collect(Collectors.joining(" ")))
				.collect(Collectors.toCollection(TreeSet::new));
	}
}
