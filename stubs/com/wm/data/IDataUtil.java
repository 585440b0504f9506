// Stand-in for the host's IDataUtil: reads and writes IData values through a cursor.
package com.wm.data;

import java.io.IOException;

public class IDataUtil {
	/** Replaces the value of the first entry with that key, or appends a new entry. */
	public static void put(IDataCursor c, String key, Object value) {
		if (c.first(key))
			c.setValue(value);
		else {
			while (c.next())
				;
			c.insertAfter(key, value);
		}
	}

	public static Object get(IDataCursor c, String key) {
		return c.first(key) ? c.getValue() : null;
	}

	public static String getString(IDataCursor c, String key) {
		Object v = get(c, key);
		return v == null ? null : v.toString();
	}

	public static IData getIData(IDataCursor c, String key) {
		Object v = get(c, key);
		return v instanceof IData ? (IData) v : null;
	}

	public static String[] getStringArray(IDataCursor c, String key) {
		Object v = get(c, key);
		return v instanceof String[] ? (String[]) v : null;
	}

	public static String[][] getStringTable(IDataCursor c, String key) {
		Object v = get(c, key);
		return v instanceof String[][] ? (String[][]) v : null;
	}

	public static IData[] getIDataArray(IDataCursor c, String key) {
		Object v = get(c, key);
		return v instanceof IData[] ? (IData[]) v : null;
	}

	/** The value at the cursor as a String. */
	/** The value under key as a boolean: a Boolean, or text that reads "true" (any case). */
	public static boolean getBoolean(IDataCursor c, String key) {
		Object v = get(c, key);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
	}

	public static String getString(IDataCursor c) {
		Object v = c.getValue();
		return v == null ? null : v.toString();
	}

	public static IData getIData(IDataCursor c) {
		Object v = c.getValue();
		return v instanceof IData ? (IData) v : null;
	}

	public static String[] getStringArray(IDataCursor c) {
		Object v = c.getValue();
		return v instanceof String[] ? (String[]) v : null;
	}

	public static String[][] getStringTable(IDataCursor c) {
		Object v = c.getValue();
		return v instanceof String[][] ? (String[][]) v : null;
	}

	/** The value at the cursor as an int, -1 if it is none. */
	public static int getInt(IDataCursor c) {
		return toInt(c.getValue(), -1);
	}

	public static int getInt(IDataCursor c, String key, int def) {
		return toInt(get(c, key), def);
	}

	static int toInt(Object v, int def) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return v == null ? def : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Appends every entry of src to dest (shallow). */
	public static void copy(IData src, IData dest) {
		IDataCursor s = src.getCursor(), d = dest.getCursor();
		while (d.next())
			;
		while (s.next())
			d.insertAfter(s.getKey(), s.getValue());
	}

	public static IData deepClone(IData src) throws IOException {
		return (IData) cloneValue(src.getCursor() == null ? null : src);
	}

	private static Object cloneValue(Object v) {
		if (v instanceof IData) {
			IData out = IDataFactory.create();
			IDataCursor s = ((IData) v).getCursor(), d = out.getCursor();
			while (s.next())
				d.insertAfter(s.getKey(), cloneValue(s.getValue()));
			return out;
		}
		if (v instanceof Object[]) {
			Object[] a = ((Object[]) v).clone();
			for (int i = 0; i < a.length; i++)
				a[i] = cloneValue(a[i]);
			return a;
		}
		return v;
	}
}
