package com.wm.monitor.permission;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.AttributeAccess;
import com.wm.monitor.db.BasicList;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class: AttributeSet.java
 * Package: com.wm.monitor.permission.AttributeSet
 * A set of attributes (perms or prefs) per entity (user or group name), read from the database
 * when made and kept in memory. Changes count at once in memory; save writes the attributes
 * changed and the entities removed since the last save to the database, in one transaction.
 * A list value is kept as an array of its texts.
 */
public class AttributeSet {
	private final String name;
	private final Map<String, Map<String, Object>> entities = new LinkedHashMap<String, Map<String, Object>>();
	/** The entities removed and the attributes changed (by entity) since the last save. */
	private final Set<String> removed = new LinkedHashSet<String>();
	private final Map<String, Set<String>> changed = new LinkedHashMap<String, Set<String>>();

	AttributeSet(String name) throws SQLException, IOException {
		this.name = name;
		BasicList bl = new AttributeAccess().getAttributes(name);
		while (bl.next()) {
			Object[] r = bl.getRow();
			container((String) r[0]).put((String) r[1], ValuesEmulator.get(decode((String) r[2]), (String) r[1]));
		}
	}

	/** The value of an attribute of an entity, null if it is not set. */
	public synchronized Object getAttribute(String container, String name) {
		Map<String, Object> attrs = container == null ? null : entities.get(container);
		return attrs == null ? null : attrs.get(name);
	}

	public synchronized void setAttribute(String container, String name, Object value) {
		if (value instanceof Collection) {
			List<String> l = new ArrayList<String>();
			for (Object o : (Collection<?>) value)
				l.add(String.valueOf(o));
			value = l.toArray(new String[0]);
		}
		container(container).put(name, value);
		changed(container).add(name);
	}

	synchronized void removeAttribute(String container, String name) {
		Map<String, Object> attrs = entities.get(container);
		if (attrs != null)
			attrs.remove(name);
		changed(container).add(name);
	}

	/** Removes an entity with all its attributes. */
	public synchronized void removeContainer(String container) {
		entities.remove(container);
		changed.remove(container);
		removed.add(container);
	}

	public synchronized void save() throws SQLException, IOException {
		AttributeAccess aa = new AttributeAccess();
		try {
			aa.beginTransaction();
			for (String e : removed)
				aa.deleteAttributes(name, e, null);
			for (Map.Entry<String, Set<String>> e : changed.entrySet())
				for (String attr : e.getValue()) {
					aa.deleteAttributes(name, e.getKey(), attr);
					Object v = getAttribute(e.getKey(), attr);
					if (v != null)
						aa.insertAttribute(name, e.getKey(), attr, encode(IDataFactory.create(new Object[][] { { attr, v } })));
				}
			aa.commit();
			removed.clear();
			changed.clear();
		} catch (SQLException | IOException | RuntimeException x) {
			aa.rollbackAndRemoveConnection();
			throw x;
		} finally {
			aa.releaseConnection();
		}
	}

	private Map<String, Object> container(String container) {
		Map<String, Object> attrs = entities.get(container);
		if (attrs == null)
			entities.put(container, attrs = new LinkedHashMap<String, Object>());
		return attrs;
	}

	private Set<String> changed(String container) {
		Set<String> s = changed.get(container);
		if (s == null)
			changed.put(container, s = new LinkedHashSet<String>());
		return s;
	}

	/** A record as the text it is stored as (IData XML). */
	static String encode(IData data) throws IOException {
		return new String(new IDataXMLCoder().encodeToBytes(data), StandardCharsets.UTF_8);
	}

	static IData decode(String text) throws IOException {
		return new IDataXMLCoder().decodeFromBytes(text.getBytes(StandardCharsets.UTF_8));
	}
}
