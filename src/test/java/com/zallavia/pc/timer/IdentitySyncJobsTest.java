/*
 * Drives the identity jobs of cloud 1 through the BackEnd harness and checks what they write to
 * MongoDB and which mails they send. A one-time setup inserts three report_scheduler entries,
 * waits for their jobs and gives cloud 1's config Microsoft app credentials. Tests seed users,
 * tokens, feature names and provider settings. They run a job by the key derived from its entry or
 * by its class, then read back stored documents and the drained mail queue. After each test the
 * touched collections are dropped and the cloud's feature list and graphAADEnabled flag are reset,
 * so the tests do not depend on one another's order.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pc.BackEnd;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jakarta.mail.internet.MimeMessage;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.data.mongodb.core.query.Update;

/** The identity jobs: AD and identity-provider syncs, and the mails about expired tokens. */
class IdentitySyncJobsTest {

	private static final String TENANT = "11111111-2222-3333-4444-555555555555";
	/** Refresh tokens the identity stand-in knows (stubs/data/tenant.json): valid, and expired. */
	private static final String VALID = "demo-odb-refresh";
	private static final String EXPIRED = "demo-odb-refresh-expired";
	/**
	 * Scheduler entries by schedulerName, filled once in schedule and read by key and unschedule;
	 * the TreeMap keeps iteration in name order.
	 */
	private static final Map<String, Document> ENTRIES = new TreeMap<>();

	@BeforeAll
	static void schedule() throws Exception {
		// The tests start these jobs themselves, through BackEnd.run with the key built from each
		// entry.
		for (String name : List.of("aadTokenExpiryTriggeredOn", "o365tokenExpiryNotificationJob", "tokenExpiryTriggeredOn")) {
			Document entry = new Document("schedulerName", name).append("cloudId", 1).append("cronExprestion", BackEnd.NEVER)
					.append("createdTimestamp", System.currentTimeMillis());
			// insert assigns the _id that key later turns into the job key, so it must come before
			// awaitJob.
			BackEnd.mongo().insert(entry, "report_scheduler");
			ENTRIES.put(name, entry);
		}
		// Waits for the job of every entry, using the same hex _id key the tests use, before any
		// test runs one.
		for (Document entry : ENTRIES.values()) {
			BackEnd.awaitJob(key(entry.getString("schedulerName")), true);
		}
		// The expiry and sync jobs read the Microsoft app credentials from cloud 1's config; this
		// object comes from the shared context, so unschedule blanks the values again.
		CloudConfig cloud = BackEnd.context().getBean(CloudConfigRegistry.class).get(1);
		cloud.setMSClientId("demo-client");
		cloud.setMSClientSecret("demo-secret");
		cloud.setMSTenantId(TENANT);
	}

	@AfterAll
	static void unschedule() {
		// Removes exactly the inserted entries by their _id and leaves other report_scheduler
		// documents alone.
		ENTRIES.values().forEach(entry -> BackEnd.mongo().remove(query(where("_id").is(entry.get("_id"))), "report_scheduler"));
		CloudConfig cloud = BackEnd.context().getBean(CloudConfigRegistry.class).get(1);
		cloud.setMSClientId("");
		cloud.setMSClientSecret("");
		cloud.setMSTenantId("");
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Dropping every collection a test may fill keeps exact counts, such as five users or one
		// push notification, true in the next test.
		for (String collection : List.of("user", "aADAuthorizationToken", "mSGTokens", "pciAuthorizationTokens", "pushNotification",
				"identityProviderSettings")) {
			BackEnd.mongo().dropCollection(collection);
		}
		// Clears the feature names set by details and the graphAADEnabled flag set in the Graph
		// test, so each test starts with no feature named.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)),
				new Update().set("cloudCustomisableDetails", List.of()).unset("graphAADEnabled"), "cloud");
		// Discards any mail still queued, so that the next test's mails() sees only its own.
		BackEnd.takeMails();
	}

	private static JobKey key(String schedulerName) {
		// The job key is the hex string of the entry's _id, which insert set on this same
		// in-memory Document; an unknown name gives a NullPointerException.
		return new JobKey(ENTRIES.get(schedulerName).getObjectId("_id").toHexString());
	}

	private static void details(String... names) {
		// Each name becomes {name: ...}; details("AAD Enabled") stores [{name: "AAD Enabled"}] and
		// replaces the list instead of adding to it.
		List<Document> details = List.of(names).stream().map(name -> new Document("name", name)).toList();
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().set("cloudCustomisableDetails", details), "cloud");
	}

	private static ObjectId user(String userName, String json) {
		// userName and emailId are both set to the given name after the JSON is parsed, so they
		// override any such keys in it; the returned _id finds the user even after a job changes
		// those fields.
		Document user = Document.parse(json).append("cloudId", 1).append("userName", userName).append("emailId", userName);
		BackEnd.mongo().insert(user, "user");
		return user.getObjectId("_id");
	}

	private static Document stored(String collection, String field, Object value) {
		// Returns the first match or null; tests use it both for single values and to snapshot
		// whole documents.
		return BackEnd.mongo().findOne(query(where(field).is(value)), Document.class, collection);
	}

	/** Each mail as "recipient | subject | body". */
	private static List<String> mails() throws Exception {
		List<String> mails = new ArrayList<>();
		for (MimeMessage mail : BackEnd.takeMails()) {
			// Only the first recipient is kept, so a mail to several addresses appears once.
			mails.add(mail.getAllRecipients()[0] + " | " + mail.getSubject() + " | " + mail.getContent());
		}
		return mails;
	}

	@Test
	void usersSyncFromADRefreshesExistingUsersAndCreatesNewOnesOnce() throws Exception {
		// Without "LDAP Enabled" the job leaves users untouched, as the next test checks.
		details("LDAP Enabled");
		user("adele@demo.example", "{displayName: 'A. Vance'}");
		user("zoe@demo.example", "{displayName: 'Zoe'}");

		// The job runs twice, and the count of five users afterwards shows that the second run
		// neither duplicates what the first created nor adds more.
		BackEnd.behindDisabledCloud("autoUserSyncFromADTimerTrigger", () -> {
			// runStaticJob returns the job's JobExecutionException, so null means the run ended
			// without one.
			assertNull(BackEnd.runStaticJob(UsersSyncFromADTimer.class));
			assertNull(BackEnd.runStaticJob(UsersSyncFromADTimer.class));
			return null;
		});

		// An existing user is refreshed from the directory, while a user the directory does not
		// return keeps its display name.
		assertEquals("Adele Vance", stored("user", "userName", "adele@demo.example").get("displayName"));
		assertEquals("Zoe", stored("user", "userName", "zoe@demo.example").get("displayName"));
		// The new user's emailId is expected from the directory mail and differs from its
		// userName; the user is created active.
		Document frank = stored("user", "userName", "frank@demo.example");
		assertEquals(List.of("frank.miller@demo.example", "Frank Miller", true), List.of(frank.get("emailId"), frank.get("displayName"), frank.get("active")));
		assertEquals("chris@demo.example", stored("user", "userName", "chris@demo.example").get("emailId"));
		// users only (no computer, no service account), each once
		assertEquals(5, BackEnd.mongo().count(query(where("cloudId").is(1)), "user"));
	}

	@Test
	void usersSyncFromADLeavesACloudWithoutLdapAlone() throws Exception {
		// This is the same user as in the test above, but with no feature named its display name
		// must stay as written.
		user("adele@demo.example", "{displayName: 'A. Vance'}");

		assertNull(BackEnd.runStaticJob(UsersSyncFromADTimer.class));

		assertEquals("A. Vance", stored("user", "userName", "adele@demo.example").get("displayName"));
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(1)), "user"));
	}

	@Test
	void aadTokenExpiryMailsTheConsentingUserAndEveryAdmin() throws Exception {
		details("AAD Enabled");
		user("admin@demo.example", "{admin: true}");
		// expiresOn 0 makes the access token expired, and the refresh token is one the token
		// service rejects, so renewal cannot succeed.
		BackEnd.mongo().insert(Document.parse("{cloudId: 1, user_principal: 'adele@demo.example', accessToken: 'old', expiresOn: 0}")
				.append("refreshToken", EXPIRED), "aADAuthorizationToken");

		assertNull(BackEnd.behindDisabledCloud("aadTokenExpiryTrigger", () -> BackEnd.run(key("aadTokenExpiryTriggeredOn"))));

		List<String> mails = mails();
		assertEquals(2, mails.size(), mails.toString());
		// %1$s puts the same address in both uEmail and uName: formatting with the admin's address
		// fills both parameters with it, so each recipient gets a link of their own.
		String link = "/portal/azureReauth?cloudName=demo&uEmail=%1$s&isODBLogin=true&uName=%1$s";
		assertTrue(mails.stream().anyMatch(mail -> mail.startsWith("adele@demo.example | Azure AD consent of demo has expired")
				&& mail.contains(String.format(link, "adele@demo.example"))), mails.toString());
		// The admin's mail also names the user who gave consent.
		assertTrue(mails.stream().anyMatch(mail -> mail.startsWith("admin@demo.example | Azure AD consent of demo has expired")
				&& mail.contains("given by adele@demo.example") && mail.contains(String.format(link, "admin@demo.example"))), mails.toString());
	}

	@Test
	void aadTokenThatCanBeRefreshedOrHasNotExpiredMailsNoOne() throws Exception {
		details("AAD Enabled");
		user("admin@demo.example", "{admin: true}");
		BackEnd.mongo().insert(Document.parse("{cloudId: 1, user_principal: 'adele@demo.example', accessToken: 'old', expiresOn: 0}")
				.append("refreshToken", VALID), "aADAuthorizationToken");

		// With an accepted refresh token, the first run renews the expired token; renewed is read
		// between the two runs so the second run can be compared with it.
		assertNull(BackEnd.run(key("aadTokenExpiryTriggeredOn")));
		Document renewed = stored("aADAuthorizationToken", "cloudId", 1);
		assertNull(BackEnd.run(key("aadTokenExpiryTriggeredOn")));

		assertEquals(List.of(), mails());
		assertNotEquals("old", renewed.get("accessToken"));
		assertTrue(renewed.getLong("expiresOn") > System.currentTimeMillis());
		// the second run used the renewed token as it was
		assertEquals(renewed.get("accessToken"), stored("aADAuthorizationToken", "cloudId", 1).get("accessToken"));
	}

	@Test
	void o365TokenExpiryAlertsTheTokenHolderWhenTheOdbTokenCannotBeRefreshed() throws Exception {
		// Only the first user holds an mSGTokens entry; the second has none and must get neither a
		// mail nor a notification.
		ObjectId adele = user("adele@demo.example", "{}");
		user("ben@demo.example", "{}");
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userId", adele).append("refreshToken", EXPIRED), "mSGTokens");

		assertNull(BackEnd.run(key("o365tokenExpiryNotificationJob")));

		List<String> mails = mails();
		assertEquals(1, mails.size(), mails.toString());
		assertTrue(mails.get(0).startsWith("adele@demo.example | Office 365 sign-in of adele@demo.example has expired"));
		assertTrue(mails.get(0).contains("/portal/o365login?cloudName=demo&uEmail=adele@demo.example&isODBLogin=true&uName=adele@demo.example"));
		assertEquals(List.of(16, "demo"), List.of(stored("pushNotification", "userName", "adele@demo.example").get("notificationType"),
				stored("pushNotification", "userName", "adele@demo.example").get("cloudName")));
		// Exactly one notification is written, for the token holder alone.
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(1)), "pushNotification"));

		// Swapping in the accepted refresh token turns the same job into a silent renewal: no mail
		// is sent, and expiresOn moves into the future.
		BackEnd.mongo().updateFirst(query(where("userId").is(adele)), new Update().set("refreshToken", VALID), "mSGTokens");
		assertNull(BackEnd.run(key("o365tokenExpiryNotificationJob")));
		assertEquals(List.of(), mails());
		assertTrue(stored("mSGTokens", "userId", adele).getLong("expiresOn") > System.currentTimeMillis());
	}

	@Test
	void office365TokenExpiryAlertsEachUserWhoseTokenCannotBeRenewed() throws Exception {
		ObjectId adele = user("adele@demo.example", "{}");
		ObjectId ben = user("ben@demo.example", "{}");
		ObjectId chris = user("chris@demo.example", "{}");
		user("dana@demo.example", "{}");
		// There are four cases: a token that cannot be refreshed, a refreshable one, one still
		// valid for 600_000 ms (ten minutes) whose refresh token the service does not know, and a
		// user with no token. Only the first should lead to a mail.
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userId", adele).append("refreshToken", EXPIRED), "pciAuthorizationTokens");
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userId", ben).append("refreshToken", VALID), "pciAuthorizationTokens");
		BackEnd.mongo().insert(new Document("cloudId", 1).append("userId", chris).append("accessToken", "fresh")
				.append("refreshToken", "unknown").append("expiresOn", System.currentTimeMillis() + 600_000), "pciAuthorizationTokens");

		assertNull(BackEnd.behindDisabledCloud("tokenExpiryTrigger", () -> BackEnd.run(key("tokenExpiryTriggeredOn"))));

		List<String> mails = mails();
		assertEquals(1, mails.size(), mails.toString());
		assertTrue(mails.get(0).startsWith("adele@demo.example | Sign-in of adele@demo.example has expired"));
		assertTrue(mails.get(0).contains("/portal/odbrelogin?cloudName=demo&uEmail=adele@demo.example&isODBLogin=true"));
		assertEquals(0, stored("pushNotification", "userName", "adele@demo.example").get("notificationType"));
		assertEquals(1, BackEnd.mongo().count(query(where("cloudId").is(1)), "pushNotification"));
		assertTrue(stored("pciAuthorizationTokens", "userId", ben).getLong("expiresOn") > System.currentTimeMillis());
		// The still-valid token keeps its access token, so the job is expected to leave unexpired
		// tokens alone.
		assertEquals("fresh", stored("pciAuthorizationTokens", "userId", chris).get("accessToken"));

		// With the Google service-account feature named, the re-login link for the same expired
		// token changes to googleOAuth; only the first mail is checked.
		details("GD Service Account Enabled");
		assertNull(BackEnd.run(key("tokenExpiryTriggeredOn")));
		assertTrue(mails().get(0).contains("/portal/googleOAuth?cloudName=demo&uEmail=adele@demo.example"));
	}

	@Test
	void aadUserSyncTakesTheGroupsOfTheCloudsLoginMode() throws Exception {
		ObjectId adele = user("adele@demo.example", "{}");
		// Stored in upper case, this userName checks that every mode which syncs groups still
		// finds the user.
		ObjectId ben = user("BEN@demo.example", "{}");
		// Each settings document maps to the expected groups of [first user, second user]; a wrong
		// API token and the AAD mode both leave the reset value ["old"].
		Map<String, List<List<String>>> expected = Map.of(
				"{loginMode: 'okta', apiToken: 'demo-okta-token'}", List.of(List.of("Sales"), List.of("Sales")),
				"{loginMode: 'OneLogin', clientId: 'demo-onelogin-client', clientSecret: 'demo-onelogin-secret'}",
				List.of(List.of("Finance"), List.of("Support")),
				"{loginMode: 'Google', clientId: 'demo-google-client', clientSecret: 'demo-google-secret', refreshToken: 'demo-google-refresh'}",
				List.of(List.of("Marketing", "All staff"), List.of("All staff")),
				"{loginMode: 'Okta', apiToken: 'wrong'}", List.of(List.of("old"), List.of("old")),
				"{loginMode: 'AAD'}", List.of(List.of("old"), List.of("old")));
		// Map.of has no fixed iteration order, so every pass first resets groups to ["old"] and
		// replaces the settings, which makes each mode's result independent of the ones before.
		for (Map.Entry<String, List<List<String>>> mode : expected.entrySet()) {
			BackEnd.mongo().updateMulti(query(where("cloudId").is(1)), new Update().set("groups", List.of("old")), "user");
			BackEnd.mongo().dropCollection("identityProviderSettings");
			BackEnd.mongo().insert(Document.parse(mode.getKey()).append("cloudId", 1), "identityProviderSettings");

			assertNull(BackEnd.runStaticJob(AADUserSyncTimer.class));

			// The settings JSON is the failure message and names the mode that broke.
			assertEquals(mode.getValue(), List.of(stored("user", "_id", adele).get("groups"), stored("user", "_id", ben).get("groups")),
					mode.getKey());
		}
	}

	@Test
	void aadUserSyncTakesAttributesFromGraphWithTheConsentTokenOrWithTheApp() throws Exception {
		ObjectId adele = user("adele@demo.example", "{displayName: 'A. Vance'}");
		ObjectId eva = user("EVA@demo.example", "{displayName: 'E.'}");
		ObjectId zoe = user("zoe@demo.example", "{displayName: 'Zoe'}");
		// Whole documents are kept so the first run can be shown to change nothing at all.
		List<Object> before = List.of(stored("user", "_id", adele), stored("user", "_id", eva), stored("user", "_id", zoe));

		// graphAADEnabled 0 without an AAD consent token: nothing to sync with
		assertNull(BackEnd.runStaticJob(AADUserSyncTimer.class));
		assertEquals(before, List.of(stored("user", "_id", adele), stored("user", "_id", eva), stored("user", "_id", zoe)));

		// The consent token is expired (expiresOn 0) but its refresh token is accepted.
		BackEnd.mongo().insert(new Document("cloudId", 1).append("refreshToken", VALID).append("expiresOn", 0), "aADAuthorizationToken");
		assertNull(BackEnd.behindDisabledCloud("autoUserSyncFromADDTimerTrigger", () -> BackEnd.runStaticJob(AADUserSyncTimer.class)));
		Document synced = stored("user", "_id", adele);
		assertEquals(List.of("Adele Vance", "6e7b768e-07e2-4810-8459-485f84f8f204", "adele@demo.example"),
				List.of(synced.get("displayName"), synced.get("azureUniqueId"), synced.get("aadLoginId")));
		// Eva, on the last page, has no mail in the tenant: her e-mail stays
		assertEquals(List.of("Eva Lake", "EVA@demo.example"), List.of(stored("user", "_id", eva).get("displayName"), stored("user", "_id", eva).get("emailId")));
		// The third user matches no one in the tenant and stays equal to its earlier snapshot.
		assertEquals(before.get(2), stored("user", "_id", zoe));

		// graphAADEnabled 1: the cloud's MS app, no consent token needed
		BackEnd.mongo().dropCollection("aADAuthorizationToken");
		// Resetting every displayName to "old" shows which users this second, app-based run
		// touches.
		BackEnd.mongo().updateMulti(query(where("cloudId").is(1)), new Update().set("displayName", "old"), "user");
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), new Update().set("graphAADEnabled", 1), "cloud");
		assertNull(BackEnd.runStaticJob(AADUserSyncTimer.class));
		assertEquals(List.of("Adele Vance", "Eva Lake", "old"), List.of(stored("user", "_id", adele).get("displayName"),
				stored("user", "_id", eva).get("displayName"), stored("user", "_id", zoe).get("displayName")));
	}
}
