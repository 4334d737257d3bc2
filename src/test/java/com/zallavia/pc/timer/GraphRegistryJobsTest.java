/*
 * Runs the Microsoft Graph, SharePoint and Google registry jobs for cloud 1 and checks what they
 * store: users, devices, discovery records, audit rows and blacklist entries. Graph traffic goes
 * to the endpoint returned by BackEnd.graph(), which records requests and can be told to refuse
 * tokens. Before each test, credentials sets the tenant, client id and secret on cloud 1's
 * registry and stores matching mSAppSetting. After it, cleanUp drops every collection the jobs
 * touch, clears the cloud's features and allowances, and blanks the registry and the endpoint.
 * enable chooses the features a test runs with, run fires a job and waits for its pool threads to
 * end, and names reduces a collection to a sorted set of field strings for comparison.
 */
package com.zallavia.pc.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.pc.BackEnd;
import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Keeps no state between tests beyond the registry reference; all data lives in Mongo and in the
 * Graph endpoint, and both are reset after every test.
 */
class GraphRegistryJobsTest {

	/**
	 * The tenant id set on the registry and in the stored mSAppSetting alike.
	 */
	private static final String TENANT = "11111111-2222-3333-4444-555555555555";
	/**
	 * Every collection that a test fills or a job may write; cleanUp drops all of them.
	 */
	private static final List<String> COLLECTIONS = List.of("user", "msGraphDiscovery", "device", "auditHistory", "o365BlackListUser",
			"mSAppSetting", "mSGraphUserProperties", "sharePointProperties", "tenantConsentStatus", "mSGTokens");

	/**
	 * Cloud 1's configuration object. Tests set its Microsoft fields directly, and cleanUp blanks
	 * them afterwards.
	 */
	private final CloudConfig registry = BackEnd.context().getBean(CloudConfigRegistry.class).get(1);

	@BeforeEach
	void credentials() {
		registry.setMSClientId("demo-client");
		registry.setMSClientSecret("demo-secret");
		registry.setMSTenantId(TENANT);
		// The stored app settings match the registry values. The last test drops this collection
		// to run the jobs from the registry alone.
		insert("mSAppSetting", "{clientId: 'demo-client', clientSecretKey: 'demo-secret', tenantId: '" + TENANT
				+ "', clientTokenURL: 'https://demo.sharepoint.com'}");
	}

	@AfterEach
	void cleanUp() throws Exception {
		COLLECTIONS.forEach(BackEnd.mongo()::dropCollection);
		// The allowances are unset and the feature list emptied, so each test enables only what it
		// needs.
		cloud(new Update().set("cloudCustomisableDetails", List.of()).unset("noOfOneDriveUsersAllowed")
				.unset("noOfExchangeUsersAllowed").unset("noOfSPSitesAllowed"));
		registry.setMSClientId("");
		registry.setMSClientSecret("");
		registry.setMSTenantId("");
		registry.setMSSharePointUrl("");
		// Both the endpoint's settings, such as refused tokens, and its recorded requests are
		// cleared.
		BackEnd.graph().reset();
		BackEnd.graph().requests().clear();
	}

	@Test
	void userGraphRegistryJobDiscoversTheUsersWhoseDriveOrMailboxAnswers() throws Exception {
		enable("SMB License Enabled");
		insert("user", "{userName: 'ben@demo.example', emailId: 'ben@demo.example', active: true, onedriveBkpEnabled: true}");
		// Run twice, checking that a repeat run ends with the same discovery set and leaves no
		// pool threads behind.
		run(UserGraphRegistryJob.class);
		run(UserGraphRegistryJob.class);
		// Discovery lists the tenant's users by product. The local user already enabled for
		// OneDrive appears only under OUTLOOK.
		assertEquals(Set.of("ONEDRIVE adele@demo.example", "ONEDRIVE chris@demo.example", "OUTLOOK adele@demo.example",
				"OUTLOOK ben@demo.example", "OUTLOOK dana@demo.example", "ONEDRIVE fay@demo.example", "ONEDRIVE gus@demo.example"), names("msGraphDiscovery", "type", "userName"));
		Document adele = BackEnd.mongo().findOne(query(where("userName").is("adele@demo.example")), Document.class, "msGraphDiscovery");
		// A discovery record keeps the Graph display name and id, with backupEnabled true and
		// cloudId 1.
		assertEquals(List.of("Adele Vance", "6e7b768e-07e2-4810-8459-485f84f8f204", "adele@demo.example", true, 1),
				List.of(adele.get("displayName"), adele.get("azureUniqueId"), adele.get("emailId"), adele.get("backupEnabled"), adele.get("cloudId")));
	}

	@Test
	void smbUserRegistryJobPromotesDiscoveredUsersAndConfiguresTheAssets() throws Exception {
		enable("SMB License Enabled");
		// Allowances of 10 leave room for every discovered user.
		cloud(new Update().set("noOfOneDriveUsersAllowed", 10).set("noOfExchangeUsersAllowed", 10));
		smbSetUp();
		// All consent flags are set except assetsConfigured, which the job is expected to turn
		// true.
		insert("tenantConsentStatus", "{tenantIdUpdated: true, ewsAppConsented: true, msAppConsented: true, assetsConfigured: false}");
		insert("device", "{deviceName: 'laptop', deviceType: 'BACKUP', userName: 'ben@demo.example'}");
		// a local user whose user name is not the tenant's, found by e-mail
		insert("user", "{userName: 'chris', emailId: 'chris@demo.example', active: true, onedriveBkpEnabled: false}");
		// The job turns each ONEDRIVE discovery into a user with the default OneDrive policy and
		// enables Exchange for the user with an OUTLOOK discovery. Each discovery record it used
		// is consumed.
		run(SMBUserRegistryJob.class);
		Document adele = BackEnd.mongo().findOne(query(where("userName").is("adele@demo.example")), Document.class, "user");
		// A user created from discovery is cloud-only: backupEnabled and localUser are false and
		// Exchange is off, yet both default policy names are set.
		assertEquals(List.of(true, false, false, false, "ODB-Default", "EX-Default", "Adele Vance"), List.of(adele.get("onedriveBkpEnabled"),
				adele.get("exchangeBkpEnabled"), adele.get("backupEnabled"), adele.get("localUser"), adele.get("oneDrivePolicyName"),
				adele.get("exchangePolicyName"), adele.get("displayName")));
		Document ben = BackEnd.mongo().findOne(query(where("userName").is("ben@demo.example")), Document.class, "user");
		assertEquals(List.of(true, true, "EX-Default"), List.of(ben.get("onedriveBkpEnabled"), ben.get("exchangeBkpEnabled"), ben.get("exchangePolicyName")));
		// The local user matched by e-mail keeps its own user name but gets OneDrive and the
		// default policy.
		assertEquals(Set.of("adele@demo.example true ODB-Default", "ben@demo.example true ODB-Default",
				"chris true ODB-Default"), names("user", "userName", "onedriveBkpEnabled", "oneDrivePolicyName"));
		// No discovery record is left.
		assertEquals(Set.of(), names("msGraphDiscovery", "userName"));
		// The audit strings are compared as stored, double spaces included. The trailing number is
		// actionType: 1 for the registration and 2 for each licence change.
		assertEquals(Set.of(" registered a User  adele@demo.example 1", " enabled OneDrive License and assigned ODB-Default Policy to  chris@demo.example 2",
				" enabled Exchange License and  assigned EX-Default Policy to  ben@demo.example 2"), names("auditHistory", "action", "actionOn", "actionType"));
		assertTrue(BackEnd.mongo().findOne(new Query(), Document.class, "tenantConsentStatus").getBoolean("assetsConfigured"));
	}

	@Test
	void smbUserRegistryJobPromotesNoMoreUsersThanTheLicenceAllows() throws Exception {
		enable("SMB License Enabled");
		// Two OneDrive seats: the existing OneDrive user holds one and the first discovered user
		// takes the other, so the second stays in msGraphDiscovery. With no Exchange seat, the
		// OUTLOOK discovery is left untouched.
		cloud(new Update().set("noOfOneDriveUsersAllowed", 2).set("noOfExchangeUsersAllowed", 0));
		smbSetUp();
		run(SMBUserRegistryJob.class);
		assertEquals(Set.of("ben@demo.example true false", "adele@demo.example true false"),
				names("user", "userName", "onedriveBkpEnabled", "exchangeBkpEnabled"));
		assertEquals(Set.of("ONEDRIVE chris@demo.example", "OUTLOOK ben@demo.example"), names("msGraphDiscovery", "type", "userName"));
	}

	@Test
	void sharePointUserRegistryJobCreatesASiteUserPerSiteAndSubsite() throws Exception {
		enable("Sharepoint Backup Enabled");
		// The tenant id is blanked, and the final assertion expects both the tenant id and the
		// SharePoint URL to be set on the registry after the run.
		registry.setMSTenantId("");
		run(SharePointUserRegistryJob.class);
		// Each site and subsite becomes a user carrying the Graph site id, its display name and
		// the policy STATISTICS_SP_POLICY. The subsite's user name is its parent's name, a slash
		// and its own name.
		assertEquals(Set.of("Marketing demo.sharepoint.com,3f2a9e10,marketing Marketing STATISTICS_SP_POLICY",
				"Team Site demo.sharepoint.com,7b41c2d8,teamsite Team Site STATISTICS_SP_POLICY",
				"finance demo.sharepoint.com,a9e07c35,finance Finance and Accounting STATISTICS_SP_POLICY",
				"Marketing/Campaigns demo.sharepoint.com,3f2a9e10,campaigns Campaigns STATISTICS_SP_POLICY"),
				names("user", "userName", "siteId", "displayName", "spPolicyName"));
		assertEquals(List.of(TENANT, "https://demo.sharepoint.com"), List.of(registry.getMSTenantId(), registry.getMSSharePointUrl()));
	}

	@Test
	void aSiteKnownByItsKeyOrItsIdIsNotCreatedAgain() throws Exception {
		enable("Sharepoint Backup Enabled");
		insert("user", "{userName: 'finance', site: true, siteId: 'old-finance-id'}");
		// One existing site user matches by user name with a different id, the other by site id
		// under a different name. Neither is created again or changed.
		insert("user", "{userName: 'Campaigns', site: true, siteId: 'demo.sharepoint.com,3f2a9e10,campaigns'}");
		run(SharePointUserRegistryJob.class);
		assertEquals(Set.of("finance old-finance-id", "Campaigns demo.sharepoint.com,3f2a9e10,campaigns",
				"Marketing demo.sharepoint.com,3f2a9e10,marketing", "Team Site demo.sharepoint.com,7b41c2d8,teamsite"), names("user", "userName", "siteId"));
	}

	@Test
	void spDeviceRegistryJobRegistersSitesUpToTheAllowanceAndBlacklistsASiteWithoutId() throws Exception {
		enable("Sharepoint Backup Enabled");
		// Two sites are allowed, and of the four backup-enabled site users one has an empty
		// siteId.
		cloud(new Update().set("noOfSPSitesAllowed", 2));
		insert("sharePointProperties", "{defaultSPPolicyName: 'SP-Default'}");
		for (String site : List.of("Orphan", "Marketing", "Team Site", "finance")) {
			insert("user", "{userName: '" + site + "', site: true, backupEnabled: true, siteId: '" + (site.equals("Orphan") ? "" : "id-" + site) + "'}");
		}
		run(SPDeviceRegistryJob.class);
		// Devices are made for two sites only, each with the MD5 of its site id as device UUID.
		assertEquals(Set.of("Marketing (Microsoft SharePoint) Marketing SHAREPOINT " + MD5Generator.generateMD5OfString("id-Marketing"),
				"Team Site (Microsoft SharePoint) Team Site SHAREPOINT " + MD5Generator.generateMD5OfString("id-Team Site")),
				names("device", "deviceName", "userName", "deviceType", "deviceUUID"));
		assertEquals(Set.of(" registered a SharePoint Online site  Marketing", " registered a SharePoint Online site  Team Site"), names("auditHistory", "action", "actionOn"));
		// The site without an id is blacklisted with response code 404 and is not registered.
		assertEquals(Set.of("Orphan 404"), names("o365BlackListUser", "userName", "responseCode"));
		// Empty policy names are filtered out, and every site user that has a policy name holds
		// SP-Default.
		assertEquals(Set.of("SP-Default"), names("user", "spPolicyName").stream().filter(name -> !name.isEmpty()).collect(Collectors.toSet()));
	}

	@Test
	void userDriveRegistryJobRegistersEachDriveAndBlacklistsAUserWithout() throws Exception {
		enable("OneDrive Backup Enabled");
		insert("user", "{userName: 'adele@demo.example', emailId: 'adele@demo.example', active: true, onedriveBkpEnabled: true}");
		insert("user", "{userName: 'dana@demo.example', emailId: 'dana@demo.example', active: true, onedriveBkpEnabled: true}");
		run(UserDriveRegistryJob.class);
		// The device UUID is the MD5 of the user name followed directly by the id string shown.
		assertEquals(Set.of("adele@demo.example (Microsoft OneDrive) ONEDRIVE " + MD5Generator.generateMD5OfString("adele@demo.exampleb!adele-onedrive")),
				names("device", "deviceName", "deviceType", "deviceUUID"));
		assertEquals(Set.of("Office 365 user adele@demo.example registered for OneDrive for Business backup adele@demo.example (Microsoft OneDrive)"),
				names("auditHistory", "action", "device"));
		// The user whose drive lookup failed is blacklisted with code 404 and gets no device.
		assertEquals(Set.of("dana@demo.example 404"), names("o365BlackListUser", "userName", "responseCode"));
	}

	@Test
	void userMailDriveRegistryJobRegistersReachableMailboxesAndMarksTheOthers() throws Exception {
		enable("Exchange Backup Enabled");
		// Of the three Exchange users, only one mailbox answers. The other two are marked
		// mailBoxFailed with code 404 and get no device, while the reachable one records false and
		// 0.
		for (String user : List.of("adele@demo.example", "chris@demo.example", "zoe@other.example")) {
			insert("user", "{userName: '" + user + "', emailId: '" + user + "', active: true, exchangeBkpEnabled: true}");
		}
		run(UserMailDriveRegistryJob.class);
		assertEquals(Set.of("adele@demo.example (Microsoft Exchange) OUTLOOK"), names("device", "deviceName", "deviceType"));
		assertEquals(Set.of("adele@demo.example false 0", "chris@demo.example true 404", "zoe@other.example true 404"),
				names("user", "userName", "mailBoxFailed", "mailBoxFailCode"));
		assertEquals(Set.of("Office 365 user adele@demo.example registered for Microsoft Exchange"), names("auditHistory", "action"));
	}

	@Test
	void gmailDeviceRegistryJobRegistersAGmailAndAGoogleDriveDevicePerUser() throws Exception {
		// Both Google features are on, and one user already has a GMAIL device.
		enable("Gmail Backup Enabled", "GDRIVE Backup Enabled");
		insert("user", "{userName: 'gina@demo.example', emailId: 'gina@demo.example', active: true}");
		insert("device", "{userName: 'gina@demo.example', deviceName: 'gina@demo.example(GMAIL)', deviceType: 'GMAIL', deviceUUID: 'x'}");
		insert("user", "{userName: 'hal@demo.example', emailId: 'hal@demo.example', active: true}");
		run(GmailDeviceRegistryJob.class);
		// Only the missing devices are created: the existing GMAIL device is kept and not audited
		// again, giving four devices and three audit rows.
		assertEquals(Set.of("gina@demo.example(GMAIL) GMAIL", "gina@demo.example(GOOGLEDRIVE) GOOGLEDRIVE", "hal@demo.example(GMAIL) GMAIL",
				"hal@demo.example(GOOGLEDRIVE) GOOGLEDRIVE"), names("device", "deviceName", "deviceType"));
		assertEquals(Set.of(" registered a GOOGLEDRIVE Device  gina@demo.example", " registered a GMAIL Device  hal@demo.example",
				" registered a GOOGLEDRIVE Device  hal@demo.example"), names("auditHistory", "action", "actionOn"));
	}

	@Test
	void msgTokenUpdateJobAsksGraphForEachCloudWithAnOdbToken() throws Exception {
		// With no mSGTokens stored, the job makes no Graph request.
		run(MsgTokenUpdateJob.class);
		assertEquals(List.of(), BackEnd.graph().requests());
		insert("mSGTokens", "{accessToken: 'odb-access', refreshToken: 'demo-odb-refresh'}");
		// cloud 2, listed first, has no ODB token
		BackEnd.behindDisabledCloud("msgTokenUpdate", () -> {
			run(MsgTokenUpdateJob.class);
			return null;
		});
		// Exactly one request, made for cloud 1, whose token is stored.
		assertEquals(List.of("GET /graph/v1.0/users"), BackEnd.graph().requests());

		// Graph keeps refusing: the ODB token is refreshed, and the refused repeat ends no run
		BackEnd.graph().refuseTokens(true);
		run(MsgTokenUpdateJob.class);
		// The stored access token has changed, so the refusal led to a refresh, while run still
		// asserts that the job returned null.
		assertNotEquals("odb-access", BackEnd.mongo().findOne(new Query(), Document.class, "mSGTokens").get("accessToken"));
	}

	@Test
	void theOdbTokenIsRefreshedOnlyWithARefreshTokenTheEndpointIssuedAndThatHasNotExpired() {
		PciAuthorizationTokensService tokens = BackEnd.context().getBean(PciAuthorizationTokensService.class);
		insert("mSGTokens", "{accessToken: 'odb-access', refreshToken: 'demo-odb-refresh-expired'}");
		// A refresh token that the endpoint treats as expired is turned down: false is returned
		// and the stored access token stays.
		assertFalse(tokens.updateTokenForODBBackup(1));
		assertEquals("odb-access", tokens.getAccessTokenForODBBackup(1));
		// Swapping in the valid refresh token lets the second refresh succeed.
		BackEnd.mongo().updateFirst(new Query(), Update.update("refreshToken", "demo-odb-refresh"), "mSGTokens");
		assertTrue(tokens.updateTokenForODBBackup(1));
		Document stored = BackEnd.mongo().findOne(new Query(), Document.class, "mSGTokens");
		assertNotEquals("odb-access", stored.get("accessToken"));
		assertNotEquals("demo-odb-refresh", stored.get("refreshToken"));
		// Both stored tokens are replaced, and the new expiry lies in the future.
		assertTrue(stored.getLong("expiresOn") > System.currentTimeMillis());
	}

	@Test
	void withoutStoredMsAppSettingsTheRegistrysAppIsUsedAndWithoutAnyAppNoUserIsBlacklisted() throws Exception {
		enable("SMB License Enabled", "OneDrive Backup Enabled", "Exchange Backup Enabled");
		// Even with mSAppSetting stored, a blank client id on the registry means no Graph lookups:
		// nothing is discovered and no user is blacklisted.
		registry.setMSClientId("");
		insert("user", "{userName: 'adele@demo.example', emailId: 'adele@demo.example', active: true, onedriveBkpEnabled: true, exchangeBkpEnabled: true}");
		run(UserGraphRegistryJob.class);
		run(UserDriveRegistryJob.class);
		assertEquals(Set.of(), names("msGraphDiscovery", "userName"));
		// no lookup was made, so nothing says the user has no drive
		assertEquals(Set.of(), names("o365BlackListUser", "userName"));

		registry.setMSClientId("demo-client");
		// Now the registry has a client id and the stored settings are gone, so the jobs work from
		// the registry's app alone.
		BackEnd.mongo().dropCollection("mSAppSetting");
		run(UserGraphRegistryJob.class);
		run(UserDriveRegistryJob.class);
		run(UserMailDriveRegistryJob.class);
		assertTrue(names("msGraphDiscovery", "type", "userName").contains("ONEDRIVE chris@demo.example"));
		// The user gets both a OneDrive and an Exchange device, and still no user is blacklisted.
		assertEquals(Set.of("adele@demo.example (Microsoft OneDrive)", "adele@demo.example (Microsoft Exchange)"), names("device", "deviceName"));
		assertEquals(Set.of(), names("o365BlackListUser", "userName"));
	}

	private static void smbSetUp() {
		// Shared set-up of the SMB tests: auto-migration is on for both products with default
		// policies, one local user has OneDrive only, and there are three discovery records, two
		// ONEDRIVE and one OUTLOOK.
		insert("mSGraphUserProperties", "{odbAutoMigrationEnabled: true, exAutoMigrationEnabled: true, defaultOdbPolicyName: 'ODB-Default',"
				+ " defaultExchangePolicyName: 'EX-Default'}");
		insert("user", "{userName: 'ben@demo.example', emailId: 'ben@demo.example', active: true, onedriveBkpEnabled: true, exchangeBkpEnabled: false}");
		insert("msGraphDiscovery", "{type: 'ONEDRIVE', userName: 'adele@demo.example', emailId: 'adele@demo.example', displayName: 'Adele Vance', active: true}");
		insert("msGraphDiscovery", "{type: 'ONEDRIVE', userName: 'chris@demo.example', emailId: 'chris@demo.example', active: true}");
		insert("msGraphDiscovery", "{type: 'OUTLOOK', userName: 'ben@demo.example', emailId: 'ben@demo.example', active: true}");
	}

	/** Runs the job, and checks that the threads of a pool it made have ended with the run. */
	private static void run(Class<?> job) throws Exception {
		// The threads alive before the run; any later thread whose name starts with pool- is taken
		// as one the job started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertEquals(null, BackEnd.runStaticJob(job), job.getSimpleName());
		List<Thread> left = List.of();
		// Polls every 100 ms for up to ten seconds and stops early once no such thread remains.
		// The last list found is what the assertion reports.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			left = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-") && !before.contains(thread)).toList();
			if (left.isEmpty()) {
				break;
			}
		}
		assertEquals(List.of(), left, job.getSimpleName());
	}

	private static void insert(String collection, String json) {
		Document document = Document.parse(json);
		// cloudId 1 ties every fixture to the cloud under test.
		document.put("cloudId", 1);
		BackEnd.mongo().insert(document, collection);
	}

	private static void enable(String... details) {
		// Replaces the whole feature list with documents holding just a name, so features from an
		// earlier call are dropped.
		cloud(Update.update("cloudCustomisableDetails", Stream.of(details).map(name -> new Document("name", name)).toList()));
	}

	private static void cloud(Update update) {
		// Updates the first cloud document whose cloudId is 1.
		BackEnd.mongo().updateFirst(query(where("cloudId").is(1)), update, "cloud");
	}

	/** The given fields of each document of the collection, joined by spaces. */
	private static Set<String> names(String collection, String... fields) {
		// A missing field becomes the empty string, and a null value becomes "null" through
		// String.valueOf. The TreeSet drops duplicate strings, so the number of identical
		// documents is not compared.
		return BackEnd.mongo().findAll(Document.class, collection).stream()
				.map(document -> Stream.of(fields).map(field -> String.valueOf(document.getOrDefault(field, ""))).collect(Collectors.joining(" ")))
				.collect(Collectors.toCollection(TreeSet::new));
	}
}
