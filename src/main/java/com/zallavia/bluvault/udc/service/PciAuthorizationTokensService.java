/*
 * Declares per-cloud token access for Microsoft services: reading stored MSG and per-user
 * authorization tokens, refreshing the cloud's OneDrive backup token, and handing out a usable
 * Office 365 access token.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import org.bson.types.ObjectId;

public interface PciAuthorizationTokensService {

	MSGTokens getMSGTokensForUserId(int cloudId, ObjectId userId);

	boolean updateTokenForODBBackup(int cloudId);

	PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);

	String getAccessTokenForOffice365(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens);

	String getAccessTokenForODBBackup(int cloudId);
}
