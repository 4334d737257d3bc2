/*
 * Declares listing all releases and updating one release's details.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.Release;
import java.util.List;

public interface UpgradeService {

	List<Release> loadAllRelease();

	void updateReleaseDetail(Release release);
}
