/*
 * Declares the user-side operations of a cloud. It finds admins and users by role, activity,
 * backup licence or deletion, builds user and device overviews, and reads per-cloud settings. It
 * also runs the policy-driven block and delete steps, keeps site and Graph discovery records, and
 * writes audit, licence, mailbox, target and migration status. Sites are user records that carry a
 * site flag.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;
import java.util.List;

public interface UserManagementService {

	List<User> getAllAdmins(int cloudId, String cloudName);

	/**
	 * Delegated admins are the users flagged as read-only admins.
	 */
	List<User> getAllDelegatedAdmins(int cloudId, String cloudName);

	List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames);

	List<User> getAllActiveUsers(int cloudId);

	List<User> getActiveOneDriveUsers(int cloudId);

	List<User> getActiveExchangeUsers(int cloudId);

	List<User> getAllOneDriveBkpEnabledUsers(int cloudId);

	List<User> getAllExchangeBkpEnabledUsers(int cloudId);

	List<User> getAllUsersDetails(int cloudId, String cloudName, boolean deleted);

	List<UserElement> getAllUsers(int cloudId, String cloudName, boolean deleted, boolean blocked);

	List<UserElement> getAllLegalHoldUsers(int cloudId, String cloudName);

	List<UserElement> getAllUsersWithoutdevice(int cloudId, int page, List<String> policyNames, boolean activeOnly, String productType);

	List<DeviceBackupOverView> getAllOverviewsBasedOnProductType(int cloudId, String productType);

	User getUserDetails(int cloudId, String cloudName, String userName);

	User getUserDetailsForEmail(int cloudId, String emailId);

	/**
	 * Returns an empty element instead of null for an unknown user, unlike getUserByUserName.
	 */
	UserElement getUserInfo(int cloudId, String cloudName, String userName);

	UserElement getUserByUserName(Cloud cloud, String userName);

	/**
	 * Matches either the user name or the email address; this int form never returns null, but the
	 * Cloud form below may.
	 */
	UserElement getUserByUserNameOrEmail(int cloudId, String userNameOrEmail);

	UserElement getUserByUserNameOrEmail(Cloud cloud, String userNameOrEmail);

	CloudProperties getCloudProperties(int cloudId);

	ApiGateWayProperties getApiGateWayProperties(int cloudId);

	void deleteOldSyncOverView(int cloudId);

	List<DeletedUser> getAllDeletedUsers(int cloudId);

	List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName);

	void removeUsersByName(int cloudId, List<String> userNames);

	/**
	 * The block and delete steps take day limits from cloud settings or backup policies and
	 * compare them with stored timestamps in milliseconds.
	 */
	void autoBlockSoftBlockedUsers(Cloud cloud);

	void autoDeleteUser(Cloud cloud);

	void autoDeviceBlockBasedOnPolicy(Cloud cloud);

	void autoDeviceDeleteBasedOnPolicy(Cloud cloud);

	void syncExistingUsersAttributes(Cloud cloud);

	MSAppSetting getMSAppSettingsDetails(int cloudId);

	MSGraphUserProperties getMSGraphUserProperties(int cloudId);

	SharePointProperties getSharePointProperties(int cloudId);

	/**
	 * Graph discovery records are kept apart from users and tagged with a type string.
	 */
	List<User> getExistingGraphUsers(int cloudId, String type);

	void createGraphUser(int cloudId, User user, String type);

	void removeMSGraphFromDiscovery(int cloudId, String userName, String productType);

	TenantConsentStatus findTenantConsentStatus(int cloudId);

	boolean isDeviceRegistered(int cloudId);

	void updateTenantConsentStatusForAssetsConfigured(Cloud cloud, TenantConsentStatus tenantConsentStatus);

	/**
	 * These counts leave out sites; countOfPresentSite counts only sites that own a SharePoint
	 * device.
	 */
	long countOfPresentOnedriveUsers(int cloudId, boolean enabled);

	long countOfPresentExchangeUsers(int cloudId, boolean enabled);

	long countOfPresentSite(int cloudId, boolean enabled);

	void createSMBUser(int cloudId, String cloudName, User user);

	void updateSMBUserLicense(int cloudId, User user);

	void saveStatisticToDatabaseForUser(int cloudId, String cloudName, String action, String actionBy, String actionOn, String source, long timestamp, int actionType);

	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, int actionType);

	List<User> getExistingSites(int cloudId);

	User getUserBySiteId(int cloudId, String siteId);

	void createSite(int cloudId, User site);

	List<User> getSitesWithoutDevices(int cloudId);

	/**
	 * Each of the without-devices queries skips sites and deleted users; the OneDrive one also
	 * skips blacklisted Office 365 users.
	 */
	List<User> getUsersWithoutDevices(int cloudId);

	List<User> getUsersWithoutOutlookDevices(int cloudId);

	List<User> getUsersWithoutDevicesBasedOnProductType(int cloudId, String productType);

	void updateMailBoxFailStatus(int cloudId, String userName, boolean failed, int responseCode);

	void updateTargetStatus(int cloudId, boolean targetAssigned, int errorCode, String userName);

	/**
	 * Returns users who have a destination OneDrive login and are not yet migrated;
	 * updateMigrationStatusAndFolderName marks them as done.
	 */
	List<User> getUsersForDataMigration(int cloudId);

	void updateMigrationStatusAndFolderName(int cloudId, String userName, String folderName);
}
