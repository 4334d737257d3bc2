/*
 * Declares the identity-provider operations for a cloud. They read and check its AAD consent token
 * and read its identity provider settings. They also sync user attributes and group memberships
 * from external directories into the cloud's users.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.IdentityProviderSettingsElement;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;

public interface AADManagementService {

	boolean checkTokenExpired(int cloudId);

	AADAuthorizationToken getAADAuthorizationToken(int cloudId);

	IdentityProviderSettingsElement getAADCredentials(int cloudId);

	void synUserAttributes(Cloud cloud);

	void syncNewUserAttributes(Cloud cloud);

	void syncGmailGroups(Cloud cloud);

	void syncOktaGroups(Cloud cloud);

	void syncOneLoginGroups(Cloud cloud);
}
