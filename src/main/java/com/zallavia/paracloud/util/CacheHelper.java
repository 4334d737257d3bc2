package com.zallavia.paracloud.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallavia.paracloud.constant.CloudConfigRegistry;

/**
 * A small in-process cache of text values with a time to live. The values are shared by all
 * instances and kept apart per cloud.
 */
public class CacheHelper {

	private static final Map<String, CachedValue> CACHE = new ConcurrentHashMap<>();

	private final int cloudId;

	/**
	 * @throws IOException when the cloud is not registered, so there is no cache for it
	 */
	public CacheHelper(int cloudId, CloudConfigRegistry registry) throws IOException {
		if (registry == null || registry.get(cloudId) == null) {
			throw new IOException("No cache for cloud " + cloudId + ": the cloud is not registered");
		}
		this.cloudId = cloudId;
	}

	/** The value stored under the key for this cloud, or null when there is none or it expired. */
	public String getValueFromCache(String key) {
		String cacheKey = cacheKey(key);
		CachedValue cachedValue = CACHE.get(cacheKey);
		if (cachedValue == null) {
			return null;
		}
		if (cachedValue.isExpired(System.currentTimeMillis())) {
			CACHE.remove(cacheKey, cachedValue);
			return null;
		}
		return cachedValue.value;
	}

	/**
	 * Stores the value under the key for this cloud for ttlSeconds seconds; a ttl of 0 or less
	 * keeps it until the process ends. A null value removes the key.
	 */
	public void addValueToCache(String key, String value, int ttlSeconds) {
		long now = System.currentTimeMillis();
		CACHE.values().removeIf(cachedValue -> cachedValue.isExpired(now));
		if (value == null) {
			CACHE.remove(cacheKey(key));
			return;
		}
		long expiresAt = ttlSeconds > 0 ? now + ttlSeconds * 1000L : Long.MAX_VALUE;
		CACHE.put(cacheKey(key), new CachedValue(value, expiresAt));
	}

	private String cacheKey(String key) {
		return cloudId + ":" + key;
	}

	private static class CachedValue {
		private final String value;
		private final long expiresAt;

		CachedValue(String value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		boolean isExpired(long now) {
			return now >= expiresAt;
		}
	}
}
