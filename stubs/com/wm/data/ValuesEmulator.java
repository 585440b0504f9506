// Stand-in for the host's ValuesEmulator: keyed access to an IData as if it were a map.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class ValuesEmulator {
	/** Sets the value of the key (the first entry with it, else a new one); the value it held before. */
	public static Object put(IData d, String key, Object value) {
		Object before = get(d, key);
		IDataUtil.put(d.getCursor(), key, value);
		return before;
	}

	/** Sets the value of the key through a cursor on the IData; the value it held before. */
	public static Object put(IDataCursor c, String key, Object value) {
		Object before = IDataUtil.get(c, key);
		IDataUtil.put(c, key, value);
		return before;
	}

	public static Object get(IData d, String key) {
		return d == null ? null : IDataUtil.get(d.getCursor(), key);
	}

	public static String getString(IData d, String key) {
		Object v = get(d, key);
		return v == null ? null : v.toString();
	}

	public static String[] getStringArray(IData d, String key) {
		Object v = get(d, key);
		return v instanceof String[] ? (String[]) v : null;
	}

	/** The value as an int, -1 when there is none. */
	public static int getInt(IData d, String key) {
		return getInt(d, key, -1);
	}

	public static int getInt(IData d, String key, int def) {
		return IDataUtil.toInt(get(d, key), def);
	}

	public static boolean getBoolean(IData d, String key) {
		Object v = get(d, key);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
	}

	/** Removes the first entry with that key. */
	public static void remove(IData d, String key) {
		IDataCursor c = d.getCursor();
		if (c.first(key))
			c.delete();
	}

	public static String[] getKeys(IData d) {
		List<String> keys = new ArrayList<>();
		IDataCursor c = d.getCursor();
		while (c.next())
			keys.add(c.getKey());
		return keys.toArray(new String[0]);
	}
}
