package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MiniCloudAccessControlServiceImpl implements MiniCloudAccessControlService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.getAllMiniClouds");
	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.getMiniCloudByName");
	}

	@Override
	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.getAllUserForMiniCloud");
	}

	@Override
	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId miniCloudId, ObjectId ownerUserId, String cloudName, String miniCloudName) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.deleteUserAccessForMinicloudExceptOwner");
	}

	@Override
	public BackUpImage getBackUpImageForMC(int cloudId, String miniCloudName, MiniCloud miniCloud) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.getBackUpImageForMC");
	}

	@Override
	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String cloudName, String path, boolean foldersOnly, MiniCloud miniCloud) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.getAllChildFilesOfFolderMC");
	}

	@Override
	public void updateMiniCloudforQuota(int cloudId, String miniCloudName, boolean uploadAllowed) {
		throw new UnsupportedOperationException("MiniCloudAccessControlService.updateMiniCloudforQuota");
	}
}
