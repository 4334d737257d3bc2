/*
 * Tests the backup cleanup jobs against the shared back end from BackEnd. Each test seeds MongoDB
 * collections for cloud 1, and sometimes cloud 2. It then runs one job, either as a
 * report_scheduler entry through runReportJob or as a static job through runStaticJob, mostly
 * inside behindDisabledCloud. Finally it checks which documents remain and which chunks are marked
 * toDelete. The database and settings live for the whole test run, so dropData clears every
 * collection and per-cloud property a test touches. The helpers give backupFile ids and
 * backUpImage backupIds the same fixed hex values so that the two link up.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.pc.BackEnd;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

class BackupDataCleanersTest {

	/**
	 * One day in milliseconds: 24 × 3600 × 1000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Every collection the tests here seed or the jobs write, task included. The cloud collection
	 * is left out because BackEnd's cloud 1 document must survive between tests.
	 */
	private static final List<String> COLLECTIONS = List.of("backupBatch", "device", "backupFile", "backUpImage", "chunk", "user",
			"deletedUser", "crawlStatus", "fileRevision", "task", "backupPolicy", "syncOverView");

	@AfterEach
	void dropData() {
		// Without this, documents from one test would change the counts and distinct lists
		// asserted by the next.
		COLLECTIONS.forEach(BackEnd.mongo()::dropCollection);
		ParaMailHelperConstant.getProperties().remove("cloud.1.zallaviaFolderBasePath");
		ParaMailHelperConstant.getProperties().remove("cloud.1.fileRevisionsToKeep");
	}

	/**
	 * 101 devices are stored so that 'last' comes after the first hundred devices 'd0' to 'd99'.
	 */
	@Test
	void backupBatchCleanTimerKeepsTheNewest365BatchesOfEachDeviceOnEveryPage() throws Exception {
		List<Document> devices = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			devices.add(doc("{cloudId: 1, deviceUUID: 'd" + i + "'}"));
		}
		devices.add(doc("{cloudId: 1, deviceUUID: 'last'}"));
		BackEnd.mongo().insert(devices, "device");
		List<Document> batches = new ArrayList<>();
		for (int i = 0; i < 367; i++) {
			// 367 is prime and 7919 is not a multiple of it, so i × 7919 mod 367 hits each value 0
			// to 366 exactly once, in scrambled order. For example, i=1 gives 7919 − 21 × 367 =
			// 212. The oldest two batches therefore have timestamps 0 and 1, whatever order they
			// are stored in.
			batches.add(doc("{cloudId: 1, deviceUUID: 'last', batchStartTimestamp: " + (i * 7919 % 367) + "}"));
		}
		// d0 has a batch below timestamp 2 as well, but it has only one batch, so the 365 limit
		// doesn't reach it.
		batches.add(doc("{cloudId: 1, deviceUUID: 'd0', batchStartTimestamp: 1}"));
		// Same device UUID and the oldest timestamp, but in cloud 2, where this job is switched
		// off by behindDisabledCloud.
		batches.add(doc("{cloudId: 2, deviceUUID: 'last', batchStartTimestamp: 0}"));
		BackEnd.mongo().insert(batches, "backupBatch");

		// assertNull means the job ended without a JobExecutionException.
		assertNull(BackEnd.behindDisabledCloud("backupBatchCleanerTrigger",
				() -> BackEnd.runReportJob(doc("{schedulerName: 'backupBatchCleanerTriggeredOn'}"))));

		// The two oldest batches of the device on the second page go; d0's and cloud 2's stay.
		assertEquals(365, BackEnd.mongo().count(query(where("cloudId").is(1).and("deviceUUID").is("last")), "backupBatch"));
		// 367 − 2 = 365 were counted above, and only d0 still has a batch below 2, so 'last' lost
		// exactly timestamps 0 and 1.
		assertEquals(List.of("d0"), BackEnd.mongo().findDistinct(query(where("cloudId").is(1).and("batchStartTimestamp").lt(2)), "deviceUUID",
				"backupBatch", String.class));
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(2)), "backupBatch"));
	}

	@Test
	void deleteBackupFilesByPolicyDropsOldVersionsPastTheRetentionOfTheUsersPolicy() throws Exception {
		// Forty days back is past p30's 30-day retention.
		long old = System.currentTimeMillis() - 40 * DAY;
		// Bob's policy has retentionDays 0, and his old image survives below, so 0 acts as no
		// limit here.
		insert("backupPolicy", "{cloudId: 1, policyName: 'p30', retentionDays: 30}", "{cloudId: 1, policyName: 'forever', retentionDays: 0}");
		insert("user", "{cloudId: 1, userName: 'ann', policyName: 'p30'}", "{cloudId: 1, userName: 'bob', policyName: 'forever'}");
		// File 1 holds c1 and 'shared', file 2 holds c2, and file 3, which is bob's, also holds
		// 'shared'.
		insert("backupFile", file(1, "ann", "'c1', 'shared'"), file(2, "ann", "'c2'"), file(3, "bob", "'shared'"));
		insert("chunk", "{cloudId: 1, chunkId: 'c1'}", "{cloudId: 1, chunkId: 'c2'}", "{cloudId: 1, chunkId: 'shared'}");
		// Only 'old' should go. 'oldLatest' is just as old but has latest: true, 'recent' is one
		// day old, and 'noRetention' falls under the 0-day policy.
		insert("backUpImage", image("old", "ann", 1, "timestamp: " + old), image("oldLatest", "ann", 2, "latest: true, timestamp: " + old),
				image("recent", "ann", 2, "timestamp: " + (System.currentTimeMillis() - DAY)), image("noRetention", "bob", 3, "timestamp: " + old));

		assertNull(BackEnd.behindDisabledCloud("deleteBackupDataByPolicyTrigger",
				() -> BackEnd.runReportJob(doc("{schedulerName: 'deleteBackupFileByPolicyDataTriggeredOn'}"))));

		// Deleting image 'old' leaves file 1 without images, so one of the three files goes. Only
		// c1 is marked, because 'shared' is still used by file 3 and c2 by file 2.
		assertEquals(List.of("noRetention", "oldLatest", "recent"), names("backUpImage", new Query()));
		assertEquals(2, BackEnd.mongo().count(new Query(), "backupFile"));
		assertEquals(List.of("c1"), markedChunks());
	}

	@Test
	void crawlStatusCleanerTimerDeletesTheCloudsRecordsOlderThanADay() throws Exception {
		long now = System.currentTimeMillis();
		// 25 and 23 hours sit on either side of the one-day cutoff. The two-day-old record belongs
		// to cloud 2 and must stay.
		insert("crawlStatus", "{cloudId: 1, fileName: 'old', timestamp: " + (now - 25 * 3600000L) + "}",
				"{cloudId: 1, fileName: 'recent', timestamp: " + (now - 23 * 3600000L) + "}",
				"{cloudId: 2, fileName: 'otherCloud', timestamp: " + (now - 2 * DAY) + "}");

		assertNull(BackEnd.behindDisabledCloud("crawlStatusCleanerTrigger",
				() -> BackEnd.runReportJob(doc("{schedulerName: 'crawlStatusCleanerTriggeredOn'}"))));

		assertEquals(List.of("otherCloud", "recent"), names("crawlStatus", new Query()));
	}

	@Test
	void deleteExternalStorageDataTimerDeletesFilesWithoutALiveImageAndMarksChunksNoFileUses() throws Exception {
		insert("user", "{cloudId: 1, userName: 'ann'}", "{cloudId: 1, userName: 'bob'}");
		// File 1 has only a deleted image, file 2 has a live one, and file 3 has no image at all.
		// File 4 has one deleted image and one latest image.
		insert("backupFile", file(1, "ann", "'c1'"), file(2, "ann", "'c3'"), file(3, "ann", "'c2', 'c3'"), file(4, "bob", "'c4'"));
		insert("backUpImage", image("gone", "ann", 1, "deleted: true"), image("live", "ann", 2, "deleted: false"),
				image("bobs", "bob", 4, "latest: true"), image("bobsOld", "bob", 4, "deleted: true"));
		insert("chunk", "{cloudId: 1, chunkId: 'c1'}", "{cloudId: 1, chunkId: 'c2'}", "{cloudId: 1, chunkId: 'c3'}", "{cloudId: 1, chunkId: 'c4'}");

		assertNull(BackEnd.behindDisabledCloud("deleteBackupDataTrigger", () -> BackEnd.runStaticJob(DeleteExternalStorageDataTimer.class)));

		// oid pads to fixed width, so the hex strings sort numerically. Files 2 and 4 remain
		// because each still has a non-deleted image.
		assertEquals(List.of(oid(2), oid(4)), BackEnd.mongo().findDistinct(new Query(), "_id", "backupFile", ObjectId.class)
				.stream().map(Object::toString).sorted().toList());
		// c3 is not marked, although file 3 used it, because surviving file 2 still holds it; c4
		// belongs to surviving file 4.
		assertEquals(List.of("c1", "c2"), markedChunks());
	}

	@Test
	void deleteFileTimerImplTrimsEveryFileWithSurplusRevisionsAcrossBatchesOf500() throws Exception {
		// The job runs against cloud 1's 'demo' folder under the base path this sets.
		attachCloudFolder();
		List<Document> revisions = new ArrayList<>();
		// 501 distinct files, each with revisions 2 and 1, which is one file more than a batch of
		// 500.
		for (int i = 0; i < 501; i++) {
			revisions.add(doc("{cloudId: 1, fileId: 'f" + i + "', revision: 2}"));
			revisions.add(doc("{cloudId: 1, fileId: 'f" + i + "', revision: 1}"));
		}
		revisions.add(doc("{cloudId: 2, fileId: 'other', revision: 1}"));
		revisions.add(doc("{cloudId: 2, fileId: 'other', revision: 2}"));
		BackEnd.mongo().insert(revisions, "fileRevision");

		assertNull(BackEnd.behindDisabledCloud("deleteTimerTrigger", () -> BackEnd.runStaticJob(DeleteFileTimerImpl.class)));

		// Without versioning only the newest revision of each file is kept: 1002 documents drop to
		// 501, all of revision 2.
		assertEquals(501, BackEnd.mongo().count(query(where("cloudId").is(1).and("revision").is(2)), "fileRevision"));
		assertEquals(501, BackEnd.mongo().count(query(where("cloudId").is(1)), "fileRevision"));
		assertEquals(2, BackEnd.mongo().count(query(where("cloudId").is(2)), "fileRevision"));
		// The run leaves exactly one task record named deleteTimer for cloud 1.
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(1).and("taskName").is("deleteTimer")), "task"));

		// With versioning on, the newest fileRevisionsToKeep revisions of a file stay.
		ParaMailHelperConstant.getProperties().setProperty("cloud.1.fileRevisionsToKeep", "3");
		// updateFirst changes BackEnd's single cloud 1 document. The finally block removes the
		// flag so later tests see the cloud as BackEnd created it.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().set("versioningEnabled", true), "cloud");
		try {
			// Revisions are stored out of order, so keeping 3 must select by value and not by
			// insertion order. The 'f' files left from the first run have one revision each and
			// stay under the limit.
			BackEnd.mongo().insert(Stream.of(5, 1, 4, 2, 3).map(r -> doc("{cloudId: 1, fileId: 'v', revision: " + r + "}")).toList(), "fileRevision");
			// This run is not behind behindDisabledCloud; only cloud 1 exists.
			assertNull(BackEnd.runStaticJob(DeleteFileTimerImpl.class));
			assertEquals(List.of(3, 4, 5), BackEnd.mongo().findDistinct(query(where("fileId").is("v")), "revision", "fileRevision", Integer.class)
					.stream().sorted().toList());
		} finally {
			BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().unset("versioningEnabled"), "cloud");
		}
	}

	@Test
	void backupDeleteFileTimerImplRunsThroughAnAttachedCloudWithoutError() throws Exception {
		attachCloudFolder();
		// Only checks that the job ends without a JobExecutionException.
		assertNull(BackEnd.runStaticJob(BackupDeleteFileTimerImpl.class));
	}

	@Test
	void deletedUserCleanerTimerDeletesTheDataOfDeletedUsersAndDevicesButNotGmailOrLiveOnes() throws Exception {
		// 'noDevices' has no deviceUUIDs field, so the job must handle a deleted user whose
		// devices are absent.
		insert("deletedUser", "{cloudId: 1, userName: 'gone', deviceUUIDs: ['g1']}", "{cloudId: 1, userName: 'noDevices'}");
		// 'old' and 'mail' are deleted devices of a user who is still present. Only 'mail'
		// survives, because its osType is GMAIL.
		insert("device", "{cloudId: 1, deviceUUID: 'g1', userName: 'gone', osType: 'Windows', deleted: true}",
				"{cloudId: 1, deviceUUID: 'old', userName: 'stay', osType: 'Mac', deleted: true}",
				"{cloudId: 1, deviceUUID: 'mail', userName: 'stay', osType: 'GMAIL', deleted: true}",
				"{cloudId: 1, deviceUUID: 'live', userName: 'stay', osType: 'Windows'}");
		insert("backupBatch", "{cloudId: 1, userName: 'gone', deviceUUID: 'g1'}", "{cloudId: 1, userName: 'stay', deviceUUID: 'old'}",
				"{cloudId: 1, userName: 'stay', deviceUUID: 'mail'}", "{cloudId: 1, userName: 'stay', deviceUUID: 'live'}");
		insert("syncOverView", "{cloudId: 1, userName: 'gone'}", "{cloudId: 1, userName: 'stay'}");
		insert("backupFile", file(1, "gone", "'c1'"), file(2, "stay", "'c2'"), file(3, "stay", "'c3'"));
		insert("backUpImage", image("g", "gone", 1, "deviceUUID: 'g1'"), image("o", "stay", 2, "deviceUUID: 'old'"),
				image("l", "stay", 3, "deviceUUID: 'live'"));
		insert("chunk", "{cloudId: 1, chunkId: 'c1'}", "{cloudId: 1, chunkId: 'c2'}", "{cloudId: 1, chunkId: 'c3'}");

		assertNull(BackEnd.behindDisabledCloud("deletedUserCleanerTrigger", () -> BackEnd.runStaticJob(DeletedUserCleanerTimer.class)));

		// The batches and devices of g1 and 'old' go; GMAIL and live devices keep theirs.
		assertEquals(List.of("live", "mail"), BackEnd.mongo().findDistinct(new Query(), "deviceUUID", "backupBatch", String.class).stream().sorted().toList());
		assertEquals(List.of("live", "mail"), BackEnd.mongo().findDistinct(new Query(), "deviceUUID", "device", String.class).stream().sorted().toList());
		assertEquals(List.of("stay"), BackEnd.mongo().findDistinct(new Query(), "userName", "syncOverView", String.class));
		// The images of devices g1 and 'old' go, which leaves files 1 and 2 imageless, so only
		// file 3 remains. Their chunks c1 and c2 are then marked.
		assertEquals(List.of("l"), names("backUpImage", new Query()));
		assertEquals(1, BackEnd.mongo().count(new Query(), "backupFile"));
		assertEquals(List.of("c1", "c2"), markedChunks());
	}

	@Test
	void deleteduserDataCleanerTimerRemovesOnlyDeletedUsersWithNoDataLeft() throws Exception {
		// Each cloud 1 user except 'clean' still has data in exactly one of the four collections
		// checked.
		insert("deletedUser", "{cloudId: 1, userName: 'clean'}", "{cloudId: 1, userName: 'withImage'}", "{cloudId: 1, userName: 'withFile'}",
				"{cloudId: 1, userName: 'withSync'}", "{cloudId: 1, userName: 'withBatch'}", "{cloudId: 2, userName: 'clean'}");
		insert("backUpImage", "{cloudId: 1, userName: 'withImage'}");
		insert("backupFile", "{cloudId: 1, userName: 'withFile'}");
		insert("syncOverView", "{cloudId: 1, userName: 'withSync'}");
		insert("backupBatch", "{cloudId: 1, userName: 'withBatch'}", "{cloudId: 2, userName: 'clean'}");

		assertNull(BackEnd.behindDisabledCloud("deleteduserDataCleanerTrigger", () -> BackEnd.runStaticJob(DeleteduserDataCleanerTimer.class)));

		assertEquals(List.of("withBatch", "withFile", "withImage", "withSync"),
				BackEnd.mongo().findDistinct(query(where("cloudId").is(1)), "userName", "deletedUser", String.class).stream().sorted().toList());
		// Cloud 2's 'clean' also has a batch, so its row stays.
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(2)), "deletedUser"));
	}

	private static void attachCloudFolder() throws Exception {
		File base = Files.createTempDirectory("zallavia").toFile();
		// deleteOnExit deletes in reverse order of registration, so 'demo', registered after base,
		// is removed first. That order matters because a non-empty directory cannot be deleted.
		base.deleteOnExit();
		new File(base, "demo").mkdir();
		new File(base, "demo").deleteOnExit();
		// The trailing slash is part of the stored path, and the folder is named after BackEnd's
		// cloud name 'demo'.
		ParaMailHelperConstant.getProperties().setProperty("cloud.1.zallaviaFolderBasePath", base.getPath() + "/");
	}

	private static String oid(int n) {
		// Pads n to the 24 hex digits of an ObjectId; 2 becomes 23 zeros followed by 2.
		return String.format("%024x", n);
	}

	private static String file(int id, String user, String chunks) {
		// chunks is raw JSON array content such as "'c1', 'shared'"; file(1, …) gets the same id
		// that image(…, 1, …) uses as backupId.
		return "{_id: {$oid: '" + oid(id) + "'}, cloudId: 1, userName: '" + user + "', chunks: [" + chunks + "]}";
	}

	private static String image(String name, String user, int backupId, String fields) {
		// fields is spliced in as raw JSON members, so it must not start or end with a comma.
		return "{cloudId: 1, fileName: '" + name + "', userName: '" + user + "', backupId: {$oid: '" + oid(backupId) + "'}, " + fields + "}";
	}

	private static Document doc(String json) {
		return Document.parse(json);
	}

	private static void insert(String collection, String... json) {
		BackEnd.mongo().insert(Stream.of(json).map(Document::parse).toList(), collection);
	}

	private static List<String> names(String collection, Query query) {
		// Distinct, so two images with the same fileName would appear once; sorted so that
		// assertions don't depend on storage order.
		return BackEnd.mongo().findDistinct(query, "fileName", collection, String.class).stream().sorted().toList();
	}

	private static List<String> markedChunks() {
		// The ids of chunks that a job flagged with toDelete: true, sorted.
		return BackEnd.mongo().findDistinct(query(where("toDelete").is(true)), "chunkId", "chunk", String.class).stream().sorted().toList();
	}
}
