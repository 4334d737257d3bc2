package com.zallavia.share.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.SharedFileImage;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SharedFileImageServiceImpl implements SharedFileImageService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<SharedFileImage> getAllSharedFileImages(String cloudName) {
		throw new UnsupportedOperationException("SharedFileImageService.getAllSharedFileImages");
	}

	@Override
	public List<SharedFileImage> getAllSharedFilesWithLinkExpiry() {
		return mongoTemplate.find(query(where("validUntil").gt(0L)), SharedFileImage.class);
	}

	@Override
	public void deleteUsersSharedFilesBySharedFileImageIds(int cloudId, List<ObjectId> sharedFileImageIds) {
		throw new UnsupportedOperationException("SharedFileImageService.deleteUsersSharedFilesBySharedFileImageIds");
	}

	@Override
	public void deleteSharedFileImages(List<ObjectId> sharedFileImageIds) {
		throw new UnsupportedOperationException("SharedFileImageService.deleteSharedFileImages");
	}
}
