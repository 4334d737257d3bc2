package com.zallavia.paracloud.constant;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The installation's settings: the defaults of paracloud.properties on the classpath, overridden by
 * the file that the system property "paracloud.config" names.
 */
public class ParaMailHelperConstant {

	public static final String SETTINGS_FILE_PROPERTY = "paracloud.config";

	private static Properties properties;

	public static synchronized Properties getProperties() {
		if (properties == null) {
			Properties loaded = new Properties();
			try (InputStream in = ParaMailHelperConstant.class.getResourceAsStream("/paracloud.properties")) {
				loaded.load(in);
				String external = System.getProperty(SETTINGS_FILE_PROPERTY);
				if (external != null && !external.isEmpty()) {
					try (InputStream ext = new FileInputStream(external)) {
						loaded.load(ext);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Settings could not be read", e);
			}
			properties = loaded;
		}
		return properties;
	}

	/** Drops the loaded settings, so that the next read loads them again. */
	public static synchronized void reload() {
		properties = null;
	}

	public static String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public static String getPropertyFileValueParacloudUrl() {
		return getProperty("paracloudUrl");
	}
}
