/*
 * Declares the mini cloud operations of a cloud: listing and finding mini clouds, listing their
 * users, revoking every access but the owner's, reading their folder records, and switching
 * whether uploads are allowed.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import java.util.List;
import org.bson.types.ObjectId;

public interface MiniCloudAccessControlService {

	MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName);

	MiniCloud getMiniCloudByName(int cloudId, String miniCloudName);

	List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName);

	/**
	 * Leaves the owner's access in place; when no owner is found, it removes every access record
	 * of the mini cloud.
	 */
	void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId miniCloudId, ObjectId ownerUserId, String cloudName, String miniCloudName);

	BackUpImage getBackUpImageForMC(int cloudId, String miniCloudName, MiniCloud miniCloud);

	List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String cloudName, String path, boolean foldersOnly, MiniCloud miniCloud);

	void updateMiniCloudforQuota(int cloudId, String miniCloudName, boolean uploadAllowed);
}
