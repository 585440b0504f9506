// Stand-in for the host's Session: a per-user store of values (an IData) with the user and locale.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps session values in an in-memory IData, identified by a random UUID, with the JVM's default
 * locale until setLocale changes it.
 */
public class Session implements IData {
	private final IData data = IDataFactory.create();
	private final String id = UUID.randomUUID().toString();
	private final User user;
	private Locale locale = Locale.getDefault();

	public Session(User user) {
		this.user = user;
	}

	public IDataCursor getCursor() {
		return data.getCursor();
	}

	public Object get(String key) {
		return IDataUtil.get(data.getCursor(), key);
	}

	public void put(String key, Object value) {
		IDataUtil.put(data.getCursor(), key, value);
	}

	/** Stores a value replacing any earlier one. */
	public void putClean(String key, Object value) {
		put(key, value);
	}

	public void remove(String key) {
		ValuesEmulator.remove(data, key);
	}

	public User getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getSessionID() {
		return id;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		return "Session " + id + " " + data;
	}
}
