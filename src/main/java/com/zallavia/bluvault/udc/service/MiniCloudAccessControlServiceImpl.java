package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MiniCloudAccessControlServiceImpl implements MiniCloudAccessControlService {

	/** One document per user with access to a mini cloud: cloudId, miniCloudName, userName. */
	private static final String MINI_CLOUD_ACCESS = "miniCloudAccess";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName) {
		MiniCloudElementList miniClouds = new MiniCloudElementList();
		miniClouds.setMiniClouds(mongoTemplate.find(query(where("cloudId").is(cloudId)), MiniCloudElement.class, "miniCloud"));
		return miniClouds;
	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName)), MiniCloud.class);
	}

	@Override
	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName) {
		List<String> userNames = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName)),
				"userName", MINI_CLOUD_ACCESS, String.class);
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("userName").in(userNames)), User.class);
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
