// Stand-in for the host's Values: an IData (ordered key/value pairs) with map-like access.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class Values implements IData {
	private final IData data = IDataFactory.create();

	public IDataCursor getCursor() {
		return data.getCursor();
	}

	public void put(String key, Object value) {
		IDataUtil.put(data.getCursor(), key, value);
	}

	public Object get(String key) {
		return IDataUtil.get(data.getCursor(), key);
	}

	/** The value of the entry at that position. */
	public Object get(int index) {
		IDataCursor c = data.getCursor();
		for (int i = 0; i <= index; i++)
			if (!c.next())
				return null;
		return c.getValue();
	}

	/** The value as an int, -1 when there is none. */
	public int getInt(String key) {
		Object v = get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return v == null ? -1 : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Object getValue(String key) {
		return get(key);
	}

	/** The value as text (its toString), null if there is none. */
	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	/** A new record with the same entries (the values themselves are shared). */
	public Object clone() {
		Values v = new Values();
		IDataCursor c = data.getCursor();
		while (c.next())
			v.put(c.getKey(), c.getValue());
		return v;
	}

	public String toString() {
		return data.toString();
	}
}
