/*
 * Queries and deletes SharedFileImage documents, and the usersSharedFile records that refer to
 * them by id, using MongoTemplate directly. Deleting both kinds of record needs both delete
 * methods, each given the same id list.
 */
package com.zallavia.share.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SharedFileImage;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SharedFileImageServiceImpl implements SharedFileImageService {

	private static final String USERS_SHARED_FILE = "usersSharedFile";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<SharedFileImage> getAllSharedFileImages(String cloudName) {
		// The cloud name is first resolved to its cloud; an unknown name gives an empty,
		// modifiable list rather than null.
		Cloud cloud = mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class);
		if (cloud == null) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId())), SharedFileImage.class);
	}

	@Override
	public List<SharedFileImage> getAllSharedFilesWithLinkExpiry() {
		// Only images with validUntil above zero match; a zero or absent value is not selected.
		return mongoTemplate.find(query(where("validUntil").gt(0L)), SharedFileImage.class);
	}

	@Override
	public void deleteUsersSharedFilesBySharedFileImageIds(int cloudId, List<ObjectId> sharedFileImageIds) {
		// The delete is limited to the given cloud, and an empty id list removes nothing.
		mongoTemplate.remove(query(where("cloudId").is(cloudId).and("sharedFileImageId").in(sharedFileImageIds)),
				USERS_SHARED_FILE);
	}

	@Override
	public void deleteSharedFileImages(List<ObjectId> sharedFileImageIds) {
		// Images are matched by id alone, with no cloud filter.
		mongoTemplate.remove(query(where("_id").in(sharedFileImageIds)), SharedFileImage.class);
	}
}
