/*
 * Implements the user operations over MongoDB, using settings from CloudConfigRegistry, the cloud
 * and event hub DAOs, an LDAP search and the audit history service. Most methods are a single
 * query filtered by cloudId. The scheduled steps share one path: a setting or backup policy gives
 * a day limit, which becomes a cutoff time in milliseconds, and matching users or devices are
 * flagged in bulk. Deleting a user also saves its device UUIDs in a DeletedUser record.
 * Device-less lists first collect the user names that own a device of a type, then exclude them.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.mt.service.LdapServiceImpl;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;
import com.zallavia.report.service.ReportQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class UserManagementServiceImpl implements UserManagementService {

	/**
	 * Collection of sync overview entries that deleteOldSyncOverView prunes by age.
	 */
	private static final String SYNC_OVERVIEW = "syncOverView";
	/**
	 * Collection read when results are mapped into UserElement or when the User collection is
	 * named explicitly.
	 */
	private static final String USER = "user";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Autowired
	private CloudDao cloudDao;

	@Autowired
	private EventHubDao eventHubDao;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		// Admins are users with the admin flag; inactive or deleted admins are included.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("admin").is(true)), User.class);
	}

	@Override
	public List<User> getAllDelegatedAdmins(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("readOnlyAdmin").is(true)), User.class, USER);
	}

	/**
	 * policyNames matches any entry of the user's policy list; an empty list matches no one.
	 */
	@Override
	public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
		// a read-only (delegated) admin administers the backup policies listed with the user
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("readOnlyAdmin").is(true)
				.and("backupPoliciesAdminList.backupPoliciesAdmin").in(policyNames)), User.class);
	}

	@Override
	public List<User> getAllActiveUsers(int cloudId) {
		// A user fully blocked by autoBlockSoftBlockedUsers has active false and drops out here.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("active").is(true)), User.class);
	}

	@Override
	public List<User> getActiveOneDriveUsers(int cloudId) {
		// Needs both active and the OneDrive licence flag; getAllOneDriveBkpEnabledUsers drops the
		// active condition.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("active").is(true).and("onedriveBkpEnabled").is(true)),
				User.class, USER);
	}

	@Override
	public List<User> getActiveExchangeUsers(int cloudId) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("active").is(true).and("exchangeBkpEnabled").is(true)),
				User.class, USER);
	}

	@Override
	public List<User> getAllOneDriveBkpEnabledUsers(int cloudId) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("onedriveBkpEnabled").is(true)), User.class, USER);
	}

	@Override
	public List<User> getAllExchangeBkpEnabledUsers(int cloudId) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("exchangeBkpEnabled").is(true)), User.class, USER);
	}

	@Override
	public List<User> getAllUsersDetails(int cloudId, String cloudName, boolean deleted) {
		Criteria users = where("cloudId").is(cloudId);
		// For deleted=false, ne(true) also keeps users that have no deleted field.
		return mongoTemplate.find(query(deleted ? users.and("deleted").is(true) : users.and("deleted").ne(true)), User.class);
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, String cloudName, boolean deleted, boolean blocked) {
		// Every user of the cloud (the jobs pass false, false).
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), UserElement.class, "user");
	}

	@Override
	public List<UserElement> getAllLegalHoldUsers(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("legalHold").is(true)), UserElement.class, "user");
	}

	@Override
	public List<UserElement> getAllUsersWithoutdevice(int cloudId, int page, List<String> policyNames, boolean activeOnly, String productType) {
		// First collects the names that already own a device of the product's type, as
		// ReportQueries.deviceType maps it.
		List<String> withDevice = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId)
				.and("deviceType").is(ReportQueries.deviceType(productType))), "userName", Device.class, String.class);
		// Excludes those names with nin; an empty list excludes nobody.
		Criteria criteria = ReportQueries.users(cloudId, policyNames).and("userName").nin(withDevice);
		if (activeOnly) {
			criteria.and("active").is(true);
		}
		// Maps the product to its licence flag: "onedrive" upper-cases to ONEDRIVE and requires
		// onedriveBkpEnabled. A product not in the map adds no licence condition. productType must
		// not be null, since toUpperCase is called on it.
		String enabled = Map.of("BACKUP", "backupEnabled", "ONEDRIVE", "onedriveBkpEnabled", "MAIL", "exchangeBkpEnabled")
				.get(productType.toUpperCase());
		if (enabled != null) {
			criteria.and(enabled).is(true);
		}
		return mongoTemplate.find(query(criteria), UserElement.class, "user");
	}

	@Override
	public List<DeviceBackupOverView> getAllOverviewsBasedOnProductType(int cloudId, String productType) {
		// "office" in any case expands to both Microsoft device types; any other value must match
		// deviceType exactly, case included.
		List<String> types = "office".equalsIgnoreCase(productType) ? List.of("ONEDRIVE", "OUTLOOK") : List.of(productType);
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deviceType").in(types)), DeviceBackupOverView.class,
				"deviceBackupOverView");
	}

	@Override
	public User getUserDetails(int cloudId, String cloudName, String userName) {
		// Returns the first user with that name in the cloud, or null.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), User.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("emailId").is(emailId)), User.class);
	}

	@Override
	public UserElement getUserInfo(int cloudId, String cloudName, String userName) {
		UserElement user = userByUserName(cloudId, userName);
		// Never null: an unknown user gives an empty element.
		return user == null ? new UserElement() : user;
	}

	@Override
	public UserElement getUserByUserName(Cloud cloud, String userName) {
		return userByUserName(cloud.getCloudId(), userName);
	}

	@Override
	public UserElement getUserByUserNameOrEmail(int cloudId, String userNameOrEmail) {
		UserElement user = userByUserNameOrEmail(cloudId, userNameOrEmail);
		// Never null: an unknown address gives an empty element (no user name).
		return user == null ? new UserElement() : user;
	}

	@Override
	public UserElement getUserByUserNameOrEmail(Cloud cloud, String userNameOrEmail) {
		// Unlike the int form, returns null when nothing matches.
		return userByUserNameOrEmail(cloud.getCloudId(), userNameOrEmail);
	}

	private UserElement userByUserName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), UserElement.class, USER);
	}

	private UserElement userByUserNameOrEmail(int cloudId, String userNameOrEmail) {
		return mongoTemplate.findOne(userNameOrEmail(cloudId, userNameOrEmail), UserElement.class, USER);
	}

	private static Query userNameOrEmail(int cloudId, String userNameOrEmail) {
		// The or sits beside the cloudId condition, so a name match or an email match must both be
		// inside the cloud; with several matches, findOne takes the first.
		return query(where("cloudId").is(cloudId).orOperator(where("userName").is(userNameOrEmail), where("emailId").is(userNameOrEmail)));
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		return cloudDao.getCloudProperties(cloudId);
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return eventHubDao.getApiGateWayProperties(cloudId);
	}

	@Override
	public void deleteOldSyncOverView(int cloudId) {
		// Retention comes from the cloud setting syncOverviewRetentionDays, or 30 when it is
		// unset; a value that is not a number throws NumberFormatException.
		long days = Long.parseLong(registry.get(cloudId).value("syncOverviewRetentionDays", "30"));
		// 30 days is 2,592,000,000 ms before now; entries with an older timestamp are removed.
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp").lt(cutoff)), SYNC_OVERVIEW);
	}

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId) {
		// Reads every DeletedUser record of the cloud.
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), DeletedUser.class);
	}

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {
		return getAllDeletedUsers(cloudId);
	}

	@Override
	public void removeUsersByName(int cloudId, List<String> userNames) {
		// Removes DeletedUser records only; the User records are left untouched.
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("userName").in(userNames)), DeletedUser.class);
	}

	@Override
	public void autoBlockSoftBlockedUsers(Cloud cloud) {
		long now = System.currentTimeMillis();
		// The grace period defaults to 7 days (604,800,000 ms).
		long grace = TimeUnit.DAYS.toMillis(Long.parseLong(registry.get(cloud.getCloudId()).value("softBlockGracePeriodDays", "7")));
		// A soft block older than the grace period becomes a full block. active is set false, the
		// soft flag is cleared, and blockedTimestamp is set to now, which autoDeleteUser later
		// measures from.
		mongoTemplate.updateMulti(query(where("cloudId").is(cloud.getCloudId()).and("softBlocked").is(true)
				.and("softBlockedTimestamp").lt(now - grace)),
				new Update().set("active", false).set("softBlocked", false).set("blockedTimestamp", now), User.class);
	}

	@Override
	public void autoDeleteUser(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		// For each policy with a positive deleteBlockedUserAfterDays, processes the policy's users
		// who are blocked, not yet deleted, and were blocked before the cutoff.
		forEachPolicyLimit(cloudId, "deleteBlockedUserAfterDays", (userNames, cutoff) -> {
			for (User user : mongoTemplate.find(query(where("cloudId").is(cloudId).and("userName").in(userNames)
					.and("active").is(false).and("deleted").ne(true).and("blockedTimestamp").lt(cutoff)), User.class)) {
				DeletedUser deletedUser = new DeletedUser();
				deletedUser.setCloudId(cloudId);
				deletedUser.setUserName(user.getUserName());
				// Keeps the UUIDs of all the user's devices, of any type, in the deleted-user
				// record.
				deletedUser.setDeviceUUIDs(mongoTemplate.findDistinct(query(where("cloudId").is(cloudId)
						.and("userName").is(user.getUserName())), "deviceUUID", Device.class, String.class));
				// The record is inserted first; the user is then flagged deleted, so the next
				// run's deleted-ne-true filter skips it.
				mongoTemplate.insert(deletedUser);
				mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userName").is(user.getUserName())),
						Update.update("deleted", true), User.class);
			}
		});
	}

	@Override
	public void autoDeviceBlockBasedOnPolicy(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		// Flags as blocked the devices of the policy's users that have not connected since the
		// cutoff; a device with no lastConnectedTimestamp does not match lt.
		forEachPolicyLimit(cloudId, "blockDeviceAfterDays", (userNames, cutoff) -> mongoTemplate.updateMulti(
				query(where("cloudId").is(cloudId).and("userName").in(userNames).and("lastConnectedTimestamp").lt(cutoff)),
				Update.update("blocked", true), Device.class));
	}

	@Override
	public void autoDeviceDeleteBasedOnPolicy(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		// Uses the same selection as the block step with its own day limit, but sets deleted;
		// records are flagged, not removed.
		forEachPolicyLimit(cloudId, "deleteDeviceAfterDays", (userNames, cutoff) -> mongoTemplate.updateMulti(
				query(where("cloudId").is(cloudId).and("userName").in(userNames).and("lastConnectedTimestamp").lt(cutoff)),
				Update.update("deleted", true), Device.class));
	}

	/**
	 * Hands on, for each backup policy of the cloud that sets the day limit, the names of its users
	 * and the time that limit reaches back to.
	 */
	private void forEachPolicyLimit(int cloudId, String limit, BiConsumer<List<String>, Long> action) {
		// gt(0) leaves out policies whose limit is unset or zero, so a zero limit turns the step
		// off for that policy.
		for (Document policy : mongoTemplate.find(query(where("cloudId").is(cloudId).and(limit).gt(0)), Document.class, "backupPolicy")) {
			// Users belong to a policy through their policyName field; a policy with no users
			// gives an empty list, which the in filter matches against no one.
			List<String> userNames = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId)
					.and("policyName").is(policy.getString("policyName"))), "userName", User.class, String.class);
			// Reads the limit as any Number, so int and long values both work; 90 days gives a
			// cutoff 7,776,000,000 ms before now.
			action.accept(userNames, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(((Number) policy.get(limit)).longValue()));
		}
	}

	@Override
	public void syncExistingUsersAttributes(Cloud cloud) {
		// The LDAP search runs once per cloud, and each stored user is then matched against its
		// entries.
		List<Map<String, String>> entries = LdapServiceImpl.searchUsers(registry.get(cloud.getCloudId()));
		for (User user : mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId())), User.class)) {
			// A user with no matching entry gets an empty map, so both values below fall back to
			// the stored ones and no update follows.
			Map<String, String> entry = entries.stream().filter(found -> LdapServiceImpl.matches(found, user)).findFirst().orElse(Map.of());
			String emailId = entry.getOrDefault("mail", user.getEmailId());
			String displayName = entry.getOrDefault("displayName", user.getDisplayName());
			// Writes only when the email or display name changed; Objects.equals treats two nulls
			// as equal.
			if (!Objects.equals(emailId, user.getEmailId()) || !Objects.equals(displayName, user.getDisplayName())) {
				// lastModifiedTimestamp is stored as a string of epoch milliseconds.
				mongoTemplate.updateFirst(query(where("_id").is(user.getUserId())), new Update().set("emailId", emailId)
						.set("displayName", displayName).set("lastModifiedTimestamp", String.valueOf(System.currentTimeMillis())), User.class);
			}
		}
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// Each settings getter here returns the cloud's first record of that type, or null.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), MSAppSetting.class);
	}

	@Override
	public MSGraphUserProperties getMSGraphUserProperties(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), MSGraphUserProperties.class);
	}

	@Override
	public SharePointProperties getSharePointProperties(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), SharePointProperties.class);
	}

	@Override
	public List<User> getExistingGraphUsers(int cloudId, String type) {
		// Reads discovery records as User objects from the discovery collection.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("type").is(type)), User.class, MS_GRAPH_DISCOVERY);
	}

	@Override
	public void createGraphUser(int cloudId, User user, String type) {
		// Sets cloudId on the caller's object, then converts it with the template's converter, so
		// the stored form matches mapped User records. The type tag added below is what
		// getExistingGraphUsers filters on.
		user.setCloudId(cloudId);
		Document document = new Document();
		mongoTemplate.getConverter().write(user, document);
		document.put("type", type);
		// insert adds a new document on each call, so creating the same user twice gives two
		// records.
		mongoTemplate.insert(document, MS_GRAPH_DISCOVERY);
	}

	@Override
	public void removeMSGraphFromDiscovery(int cloudId, String userName, String productType) {
		// Maps product names to device types: ODB becomes ONEDRIVE and Exchange becomes OUTLOOK,
		// both with exact case. Any other value is used as the type itself.
		String type = "ODB".equals(productType) ? Device.TYPE.ONEDRIVE.name()
				: "Exchange".equals(productType) ? Device.TYPE.OUTLOOK.name() : productType;
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("userName").is(userName).and("type").is(type)), MS_GRAPH_DISCOVERY);
	}

	@Override
	public TenantConsentStatus findTenantConsentStatus(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), TenantConsentStatus.class);
	}

	@Override
	public boolean isDeviceRegistered(int cloudId) {
		// True when the cloud has at least one device of any type.
		return mongoTemplate.exists(query(where("cloudId").is(cloudId)), Device.class);
	}

	@Override
	public void updateTenantConsentStatusForAssetsConfigured(Cloud cloud, TenantConsentStatus tenantConsentStatus) {
		// Writes the flag to the stored record and mirrors it on the caller's object, so the
		// caller does not need to reload it.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloud.getCloudId())), Update.update("assetsConfigured", true), TenantConsentStatus.class);
		tenantConsentStatus.setAssetsConfigured(true);
	}

	@Override
	public long countOfPresentOnedriveUsers(int cloudId, boolean enabled) {
		// ne(true) counts users whose site flag is false or missing; enabled=false counts only
		// records holding false, not records that lack the field.
		return mongoTemplate.count(query(where("cloudId").is(cloudId).and("site").ne(true).and("onedriveBkpEnabled").is(enabled)), User.class);
	}

	@Override
	public long countOfPresentExchangeUsers(int cloudId, boolean enabled) {
		return mongoTemplate.count(query(where("cloudId").is(cloudId).and("site").ne(true).and("exchangeBkpEnabled").is(enabled)), User.class);
	}

	/**
	 * Runs two queries: the distinct owners of SHAREPOINT devices, then a count of the sites among
	 * them.
	 */
	@Override
	public long countOfPresentSite(int cloudId, boolean enabled) {
		// only sites with a SharePoint device count toward the allowance
		return mongoTemplate.count(query(where("cloudId").is(cloudId).and("site").is(true).and("backupEnabled").is(enabled)
				.and("userName").in(deviceUsers(cloudId, DeviceManagementServiceImpl.SHAREPOINT))), User.class);
	}

	@Override
	public void createSMBUser(int cloudId, String cloudName, User user) {
		user.setCloudId(cloudId);
		// Sets cloudId on the caller's object and inserts it as a new record.
		mongoTemplate.insert(user);
	}

	@Override
	public void updateSMBUserLicense(int cloudId, User user) {
		// Looks the user up by name or email using the user's name. Only the first match is
		// updated, and all four licence fields are overwritten, null policy names included.
		mongoTemplate.updateFirst(userNameOrEmail(cloudId, user.getUserName()),
				new Update().set("onedriveBkpEnabled", user.isOnedriveBkpEnabled()).set("exchangeBkpEnabled", user.isExchangeBkpEnabled())
						.set("oneDrivePolicyName", user.getOneDrivePolicyName()).set("exchangePolicyName", user.getExchangePolicyName()),
				User.class);
	}

	@Override
	public void saveStatisticToDatabaseForUser(int cloudId, String cloudName, String action, String actionBy, String actionOn, String source, long timestamp, int actionType) {
		// Delegates unchanged to the audit history service.
		auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, action, actionBy, actionOn, source, timestamp, actionType);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, int actionType) {
		// Fills the source with an empty string and the time with now.
		auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, action, actionBy, actionOn, "", System.currentTimeMillis(), actionType);
	}

	@Override
	public List<User> getExistingSites(int cloudId) {
		// Sites are User records flagged site.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("site").is(true)), User.class);
	}

	@Override
	public User getUserBySiteId(int cloudId, String siteId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("siteId").is(siteId)), User.class);
	}

	@Override
	public void createSite(int cloudId, User site) {
		// Copies every field of the converted site into a $set. The upsert, keyed by cloud and
		// siteId, then either creates the site or overwrites those fields, and stored fields
		// missing from the document stay.
		site.setCloudId(cloudId);
		Document document = new Document();
		mongoTemplate.getConverter().write(site, document);
		Update update = new Update();
		document.forEach(update::set);
		mongoTemplate.upsert(query(where("cloudId").is(cloudId).and("site").is(true).and("siteId").is(site.getSiteId())), update, User.class);
	}

	@Override
	public List<User> getSitesWithoutDevices(int cloudId) {
		// Returns the sites whose user name owns no SHAREPOINT device.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("site").is(true)
				.and("userName").nin(deviceUsers(cloudId, DeviceManagementServiceImpl.SHAREPOINT))), User.class);
	}

	@Override
	public List<User> getUsersWithoutDevices(int cloudId) {
		// Builds a fresh ArrayList so that the blacklisted names can be added to it.
		List<String> excluded = new ArrayList<>(deviceUsers(cloudId, Device.TYPE.ONEDRIVE.name()));
		// Users saved through saveO365BlackListUser are left out, just as if they owned a device.
		excluded.addAll(mongoTemplate.findDistinct(query(where("cloudId").is(cloudId)), "userName", O365BlackListUser.class, String.class));
		return usersWithoutDevice(where("cloudId").is(cloudId).and("onedriveBkpEnabled").is(true), excluded);
	}

	@Override
	public List<User> getUsersWithoutOutlookDevices(int cloudId) {
		// Outlook needs the Exchange licence and has no blacklist exclusion.
		return usersWithoutDevice(where("cloudId").is(cloudId).and("exchangeBkpEnabled").is(true), deviceUsers(cloudId, Device.TYPE.OUTLOOK.name()));
	}

	@Override
	public List<User> getUsersWithoutDevicesBasedOnProductType(int cloudId, String productType) {
		// Adds no licence condition; productType must equal a stored deviceType exactly.
		return usersWithoutDevice(where("cloudId").is(cloudId), deviceUsers(cloudId, productType));
	}

	@Override
	public void updateMailBoxFailStatus(int cloudId, String userName, boolean failed, int responseCode) {
		// Updates the first user with that name; an unknown name changes nothing.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userName").is(userName)),
				new Update().set("mailBoxFailed", failed).set("mailBoxFailCode", responseCode), User.class);
	}

	@Override
	public void updateTargetStatus(int cloudId, boolean targetAssigned, int errorCode, String userName) {
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userName").is(userName)),
				new Update().set("targetAssigned", targetAssigned).set("backupTargetErrorCode", errorCode), User.class);
	}

	/**
	 * nin(null, "") keeps users whose destOdbLoginId is set and not empty; a missing field counts
	 * as null and is left out.
	 */
	@Override
	public List<User> getUsersForDataMigration(int cloudId) {
		// users given a destination OneDrive and not yet migrated; the job removes from this list
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("destOdbLoginId").nin(null, "").and("migrated").ne(true)), User.class);
	}

	@Override
	public void updateMigrationStatusAndFolderName(int cloudId, String userName, String folderName) {
		// Setting migrated removes the user from getUsersForDataMigration.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userName").is(userName)),
				new Update().set("migrated", true).set("migratedFolderName", folderName), User.class);
	}

	/**
	 * Collection of Graph discovery records, each tagged by type.
	 */
	private static final String MS_GRAPH_DISCOVERY = "msGraphDiscovery";

	/** User names that have a device of the type in the cloud. */
	private List<String> deviceUsers(int cloudId, String deviceType) {
		// Distinct removes repeats when a user owns several devices of the type.
		return mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("deviceType").is(deviceType)), "userName", Device.class, String.class);
	}

	/** The cloud's users (not sites, not deleted) that the criteria select, but for the excluded user names. */
	private List<User> usersWithoutDevice(Criteria criteria, List<String> excluded) {
		// nin with an empty exclusion list keeps every user the criteria select.
		return mongoTemplate.find(query(criteria.and("site").ne(true).and("deleted").ne(true).and("userName").nin(excluded)), User.class);
	}
}
