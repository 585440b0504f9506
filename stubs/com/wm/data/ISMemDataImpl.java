// Stand-in for the host's in-memory IData: the record class IDataFactory makes, an ordered list of key/value pairs.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

final class ISMemDataImpl implements IData {
	final List<Object[]> entries = new ArrayList<>();

	public IDataCursor getCursor() {
		return new Cursor();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Object[] e : entries) {
			if (sb.length() > 1)
				sb.append(", ");
			Object v = e[1];
			sb.append(e[0]).append('=').append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : v);
		}
		return sb.append('}').toString();
	}

	final class Cursor implements IDataCursor {
		int pos = -1;

		public boolean first() {
			pos = entries.isEmpty() ? -1 : 0;
			return pos == 0;
		}

		public boolean first(String key) {
			pos = -1;
			return next(key);
		}

		public boolean next() {
			if (pos + 1 < entries.size()) {
				pos++;
				return true;
			}
			pos = entries.size();
			return false;
		}

		public boolean next(String key) {
			for (int i = pos + 1; i < entries.size(); i++)
				if (entries.get(i)[0].equals(key)) {
					pos = i;
					return true;
				}
			return false;
		}

		public void home() {
			pos = -1;
		}

		private Object[] current() {
			return pos >= 0 && pos < entries.size() ? entries.get(pos) : null;
		}

		public String getKey() {
			Object[] e = current();
			return e == null ? null : (String) e[0];
		}

		public Object getValue() {
			Object[] e = current();
			return e == null ? null : e[1];
		}

		public void setValue(Object value) {
			Object[] e = current();
			if (e != null)
				e[1] = value;
		}

		public void insertAfter(String key, Object value) {
			pos = Math.min(pos + 1, entries.size());
			entries.add(pos, new Object[] { key, value });
		}

		public void insertBefore(String key, Object value) {
			pos = Math.max(0, Math.min(pos, entries.size()));
			entries.add(pos, new Object[] { key, value });
		}

		public boolean delete() {
			if (current() == null)
				return false;
			entries.remove(pos);
			pos--;
			return true;
		}

		public void destroy() {
		}
	}
}
