package com.zallavia.packs.element;

/** What the order handlers did: the base handler writes it, the handlers after it read it. */
public class OrderResponse {

	private boolean cancelled;
	private String skuCode;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}
}
