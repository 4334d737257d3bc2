/*
 * Serves mini cloud data from MongoDB: MiniCloud documents, access rows that link user names to a
 * mini cloud name, User records, and BackUpImage folder entries. Access rows hold user names only.
 * So a user lookup runs a distinct-name query and then a User query, and revoking access also
 * works by name. Every query filters by cloudId.
 */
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Mini clouds (collection miniCloud), who may use them, and their files: the BackUpImage rows under
 * "ZallaVia/&lt;mini cloud&gt;".
 */
public class MiniCloudAccessControlServiceImpl implements MiniCloudAccessControlService {

	/** One document per user with access to a mini cloud: cloudId, miniCloudName, userName. */
	private static final String MINI_CLOUD_ACCESS = "miniCloudAccess";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName) {
		// Wraps the raw miniCloud documents, read as MiniCloudElement, in the list element; a
		// cloud with none gives a wrapper holding an empty list.
		MiniCloudElementList miniClouds = new MiniCloudElementList();
		miniClouds.setMiniClouds(mongoTemplate.find(query(where("cloudId").is(cloudId)), MiniCloudElement.class, "miniCloud"));
		return miniClouds;
	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		// Matches by name within the cloud; returns null when there is no such mini cloud.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName)), MiniCloud.class);
	}

	@Override
	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName) {
		// Taking distinct names collapses duplicate access rows, so a user granted access twice
		// appears once.
		List<String> userNames = mongoTemplate.findDistinct(query(where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName)),
				"userName", MINI_CLOUD_ACCESS, String.class);
		// An empty name list matches nothing and gives an empty result; an access row whose name
		// has no User record is dropped.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("userName").in(userNames)), User.class);
	}

	@Override
	public void deleteUserAccessForMinicloudExceptOwner(int cloudId, ObjectId miniCloudId, ObjectId ownerUserId, String cloudName, String miniCloudName) {
		Criteria access = where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName);
		// A null owner id, or an id with no User record, leaves the exclusion off, so the removal
		// below takes every access row of the mini cloud.
		User owner = ownerUserId == null ? null : mongoTemplate.findOne(query(where("_id").is(ownerUserId)), User.class);
		if (owner != null) {
			// The owner is spared by user name, because access rows store names rather than user
			// ids.
			access = access.and("userName").ne(owner.getUserName());
		}
		mongoTemplate.remove(query(access), MINI_CLOUD_ACCESS);
	}

	/** The mini cloud's root folder, ZallaVia/&lt;mini cloud&gt;, or null. */
	@Override
	public BackUpImage getBackUpImageForMC(int cloudId, String miniCloudName, MiniCloud miniCloud) {
		// Looks for the entry whose devicePath is the top folder and whose fileName is the mini
		// cloud's name.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("devicePath").is("ZallaVia")
				.and("fileName").is(miniCloudName)), BackUpImage.class);
	}

	/** The folders, or else the files, directly in the path (not below it), not deleted. */
	@Override
	public List<BackUpImage> getAllChildFilesOfFolderMC(int cloudId, String cloudName, String path, boolean foldersOnly, MiniCloud miniCloud) {
		// ne(true) keeps entries whose deleted field is false or missing. devicePath must equal
		// path exactly, so deeper entries, whose paths are longer, are left out.
		Criteria children = where("cloudId").is(cloudId).and("devicePath").is(path).and("deleted").ne(true);
		// Folders need folder=true; files are everything else, including entries with no folder
		// field.
		children = foldersOnly ? children.and("folder").is(true) : children.and("folder").ne(true);
		return mongoTemplate.find(query(children), BackUpImage.class);
	}

	@Override
	public void updateMiniCloudforQuota(int cloudId, String miniCloudName, boolean uploadAllowed) {
		// Updates only the first matching mini cloud; an unknown name changes nothing and creates
		// no record.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("miniCloudName").is(miniCloudName)),
				Update.update("uploadAllowed", uploadAllowed), MiniCloud.class);
	}
}
