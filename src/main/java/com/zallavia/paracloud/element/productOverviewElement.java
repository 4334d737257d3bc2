package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/** Product-wise counts of a cloud: one entry per product the cloud has. */
public class productOverviewElement {

	private List<ProductCount> products = new ArrayList<>();

	public List<ProductCount> getProducts() {
		return products;
	}

	public void setProducts(List<ProductCount> products) {
		this.products = products;
	}

	/** The active users, the devices and the backups in the date range of one product. */
	public static class ProductCount {

		private String product;
		private long users;
		private long devices;
		private long backups;

		public String getProduct() {
			return product;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public long getUsers() {
			return users;
		}

		public void setUsers(long users) {
			this.users = users;
		}

		public long getDevices() {
			return devices;
		}

		public void setDevices(long devices) {
			this.devices = devices;
		}

		public long getBackups() {
			return backups;
		}

		public void setBackups(long backups) {
			this.backups = backups;
		}
	}
}
