// Part of the host stand-in (no such class in the host): the stand-in's settings, read from
// stubs/host.properties (or the file the system property host.settings names); a system
// property "host.<key>" overrides a key.
package com.wm.app.b2b.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class HostSettings {
	private static Properties props;

	public static synchronized String get(String key, String def) {
		if (props == null) {
			props = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("host.settings", "stubs/host.properties"))) {
				props.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("host settings cannot be read: " + e, e);
			}
		}
		return System.getProperty("host." + key, props.getProperty(key, def));
	}

	public static String get(String key) {
		return get(key, null);
	}

	/** A comma-separated setting as a list, empty if unset. */
	public static java.util.List<String> list(String key) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (String s : get(key, "").split(","))
			if (!s.trim().isEmpty())
				out.add(s.trim());
		return out;
	}
}
