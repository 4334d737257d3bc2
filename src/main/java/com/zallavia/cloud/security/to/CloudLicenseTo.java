/*
 * Carries one Cloud, null when the lookup that filled it found none.
 */
package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

public class CloudLicenseTo {

	private Cloud cloud;

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}
}
