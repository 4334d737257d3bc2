/*
 * Declares the licence operations on clouds: listing clouds and their properties, reading a stored
 * licence, refreshing it from the vendor, and re-registering cloud settings.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Cloud;
import java.util.List;

public interface LicenseService {

	List<Cloud> getClouds();

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	CloudLicenseTo validateLicense(String cloudName);

	CloudLicenseTo validateLicenseNew(String cloudName);

	int updateLicenseFromZallaviaApi(String cloudName);

	void reInitialiseCloudMappings();
}
