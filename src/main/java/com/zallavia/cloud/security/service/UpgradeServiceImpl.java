/*
 * Reads and updates Release documents in MongoDB through the injected template.
 */
package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Release;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

public class UpgradeServiceImpl implements UpgradeService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Release> loadAllRelease() {
		return mongoTemplate.findAll(Release.class);
	}

	@Override
	public void updateReleaseDetail(Release release) {
		// Only the first document with the same releaseId gets its version, download link and
		// modified time. Its other fields stay as they were, and with no match nothing changes.
		mongoTemplate.updateFirst(query(where("releaseId").is(release.getReleaseId())),
				new Update().set("productVersion", release.getProductVersion())
						.set("downloadLink", release.getDownloadLink())
						.set("lastModifiedTimestamp", release.getLastModifiedTimestamp()),
				Release.class);
	}
}
