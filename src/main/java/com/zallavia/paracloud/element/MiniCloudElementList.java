/*
 * Wraps a list of MiniCloudElement entries, and the field stays null until setMiniClouds is
 * called.
 */
package com.zallavia.paracloud.element;

import java.util.List;

public class MiniCloudElementList {

	private List<MiniCloudElement> miniClouds;

	public List<MiniCloudElement> getMiniClouds() {
		return miniClouds;
	}

	public void setMiniClouds(List<MiniCloudElement> miniClouds) {
		this.miniClouds = miniClouds;
	}
}
