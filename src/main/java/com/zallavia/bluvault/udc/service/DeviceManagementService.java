/*
 * Declares the device operations for a cloud: reading, counting and paging device records,
 * blocking a device, registering backup devices for SharePoint, Gmail, OneDrive and Outlook, and
 * writing audit statistics and blacklisted Office 365 users. Every method is scoped by a cloud id
 * or a Cloud.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.O365BlackListUser;
import java.util.List;

public interface DeviceManagementService {

	List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName);

	long getAllDeviceCount(int cloudId, String filter);

	/**
	 * skip counts whole pages, not records, and each page holds a fixed number of devices.
	 */
	List<DeviceElement> getAllDevicesWithPagination(int cloudId, int skip, String sortBy, String filter);

	List<Device> getAllDeletedDevicesOsTypeNotLikeGmailGdrive(int cloudId, String cloudName);

	Device getDeviceByName(int cloudId, String cloudName, String deviceName);

	void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean block);

	/**
	 * Each register method returns false and stores nothing when the cloud already has a device
	 * with the element's UUID.
	 */
	boolean registerSharepointBkpDevice(Cloud cloud, DeviceElement deviceElement, String registeredBy);

	boolean registerGmailBkpDevice(Cloud cloud, DeviceElement deviceElement, String registeredBy, String emailId);

	boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement);

	boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement);

	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionBy, String actionOn, String device, long timestamp, int actionType);

	void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);
}
