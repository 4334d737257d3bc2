package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.Release;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class UpgradeServiceImpl implements UpgradeService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Release> loadAllRelease() {
		throw new UnsupportedOperationException("UpgradeService.loadAllRelease");
	}

	@Override
	public void updateReleaseDetail(Release release) {
		throw new UnsupportedOperationException("UpgradeService.updateReleaseDetail");
	}
}
