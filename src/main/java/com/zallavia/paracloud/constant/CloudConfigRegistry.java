package com.zallavia.paracloud.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The settings of every registered cloud, by cloud id. */
public class CloudConfigRegistry {

	private final Map<Integer, CloudConfig> clouds = new ConcurrentHashMap<>();

	/** The cloud's entry, or null for a cloud not registered. */
	public CloudConfig get(int cloudId) {
		return clouds.get(cloudId);
	}

	public void register(int cloudId) {
		clouds.computeIfAbsent(cloudId, CloudConfig::new);
	}
}
