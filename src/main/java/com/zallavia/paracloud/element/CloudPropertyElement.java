/*
 * Two display switches of a cloud: whether to show the latest backup information and whether to
 * hide the compressed size, both false until set.
 */
package com.zallavia.paracloud.element;

public class CloudPropertyElement {

	private boolean showLatestBkpInfo;
	private boolean hideCompressedSize;

	public boolean isShowLatestBkpInfo() {
		return showLatestBkpInfo;
	}

	public void setShowLatestBkpInfo(boolean showLatestBkpInfo) {
		this.showLatestBkpInfo = showLatestBkpInfo;
	}

	public boolean isHideCompressedSize() {
		return hideCompressedSize;
	}

	public void setHideCompressedSize(boolean hideCompressedSize) {
		this.hideCompressedSize = hideCompressedSize;
	}
}
