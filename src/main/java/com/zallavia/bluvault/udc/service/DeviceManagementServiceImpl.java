/*
 * Reads and writes Device records in MongoDB through the injected MongoTemplate, and every query
 * filters by cloudId. The four register methods differ only in the display name and device type
 * they work out. Each then hands off to the private register step, which checks for an existing
 * UUID in the cloud and inserts a new Device. Audit statistics pass straight to
 * AuditHistoryService. Blacklisted Office 365 users are upserted, keyed by cloud and user name.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.O365BlackListUser;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class DeviceManagementServiceImpl implements DeviceManagementService {

	/**
	 * Devices per page in getAllDevicesWithPagination; page 3 starts at record 300.
	 */
	private static final int DEVICE_PAGE_SIZE = 100;
	/**
	 * Matches any osType containing gmail, gdrive or googledrive in any letter case, since the
	 * regex is not anchored; "GoogleDrive-Win" matches, for example.
	 */
	private static final Pattern GMAIL_GDRIVE = Pattern.compile("gmail|gdrive|googledrive", Pattern.CASE_INSENSITIVE);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName) {
		// Returns an empty list, not null, when the user has no devices.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("userName").is(userName)), Device.class);
	}

	@Override
	public long getAllDeviceCount(int cloudId, String filter) {
		// The jobs pass only "ALL" or an empty filter: every device of the cloud.
		return mongoTemplate.count(query(where("cloudId").is(cloudId)), Device.class);
	}

	/**
	 * Sorts ascending by sortBy, or by _id when sortBy is null, so pages come in a fixed order.
	 * The skip is widened to long before multiplying; page 2 skips 200 records.
	 */
	@Override
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int skip, String sortBy, String filter) {
		// skip is the page number; a page past the last one is empty.
		Query devices = query(where("cloudId").is(cloudId)).with(Sort.by(sortBy == null ? "_id" : sortBy))
				.skip((long) skip * DEVICE_PAGE_SIZE).limit(DEVICE_PAGE_SIZE);
		// Maps the raw device collection into DeviceElement rather than Device, so the collection
		// is named explicitly.
		return mongoTemplate.find(devices, DeviceElement.class, "device");
	}

	@Override
	public List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName) {
		// Keeps only devices flagged deleted whose osType does not match the pattern; a record
		// with no osType also passes the negated regex.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").is(true).and("osType").not().regex(GMAIL_GDRIVE)),
				Device.class);
	}

	@Override
	public Device getDeviceByName(int cloudId, String cloudName, String deviceName) {
		// Returns the first device with that name in the cloud, or null.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("deviceName").is(deviceName)), Device.class);
	}

	@Override
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean block) {
		// Matches on the device's UUID, not its name, and updates at most one record; block=false
		// clears the flag. device must not be null, since its UUID is read.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("deviceUUID").is(device.getDeviceUUID())),
				new Update().set("blocked", block), Device.class);
	}

	@Override
	public boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String registeredBy) {
		// SharePoint devices keep the element's own name and get the SHAREPOINT type.
		return register(cloud, deviceElement, deviceElement.getDeviceName(), SHAREPOINT);
	}

	@Override
	public boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String registeredBy, String emailId) {
		// Gmail devices keep both the element's name and its own device type.
		return register(cloud, deviceElement, deviceElement.getDeviceName(), deviceElement.getDeviceType());
	}

	@Override
	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		// OneDrive names join user and device: user u1 with device PC becomes "u1 (PC)".
		return register(cloud, deviceElement, deviceElement.getUserName() + " (" + deviceElement.getDeviceName() + ")", Device.TYPE.ONEDRIVE.name());
	}

	@Override
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		// Named the same way as OneDrive devices, but given the OUTLOOK type.
		return register(cloud, deviceElement, deviceElement.getUserName() + " (" + deviceElement.getDeviceName() + ")", Device.TYPE.OUTLOOK.name());
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, String device, long timestamp, int actionType) {
		// Delegates unchanged to the audit history service.
		auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, action, actionBy, actionOn, device, timestamp, actionType);
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
		// A second call for the same user overwrites responseCode and localHost instead of adding
		// a record. A new record takes cloudId and userName from the query, plus the two set
		// fields.
		mongoTemplate.upsert(query(where("cloudId").is(cloudId).and("userName").is(o365BlackListUser.getUserName())),
				new Update().set("responseCode", o365BlackListUser.getResponseCode()).set("localHost", o365BlackListUser.getLocalHost()),
				O365BlackListUser.class);
	}

	/** Device type of the SharePoint site devices. */
	static final String SHAREPOINT = "SHAREPOINT";

	/** Stores a device of the type unless the cloud has one with the element's UUID; true when stored. */
	private boolean register(Cloud cloud, DeviceElement deviceElement, String deviceName, String deviceType) {
		// A UUID already present in this cloud makes registration a no-op that returns false,
		// whatever that device's type or name.
		if (mongoTemplate.exists(query(where("cloudId").is(cloud.getCloudId()).and("deviceUUID").is(deviceElement.getDeviceUUID())), Device.class)) {
			return false;
		}
		// Only these six fields are filled; the other Device fields are left as new Device() sets
		// them.
		Device device = new Device();
		device.setCloudId(cloud.getCloudId());
		device.setDeviceUUID(deviceElement.getDeviceUUID());
		device.setDeviceName(deviceName);
		device.setDeviceType(deviceType);
		device.setUserName(deviceElement.getUserName());
		device.setOsType(deviceElement.getOsType());
		// insert writes a new document; the existence check above is what prevents a second record
		// for the same UUID.
		mongoTemplate.insert(device);
		return true;
	}
}
