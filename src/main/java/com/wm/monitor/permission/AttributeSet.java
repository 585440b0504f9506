package com.wm.monitor.permission;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class: AttributeSet.java
 * Package: com.wm.monitor.permission.AttributeSet
 * A set of attributes per entity (user or group name), read from a file that holds a record per
 * entity, each a record of attribute name and value. A missing or unreadable file is an empty set.
 */
public class AttributeSet {
	private IData data = null;

	AttributeSet(File file) {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				data = new IDataXMLCoder().decode(in);
			} catch (IOException e) {
				Debug.logError(0, 119, file + ": " + e);
			}
		}
	}

	/** The value of an attribute of an entity, null if it is not set. */
	public Object getAttribute(String container, String name) {
		if (data == null || container == null)
			return null;
		Object attrs = ValuesEmulator.get(data, container);
		return attrs instanceof IData ? ValuesEmulator.get((IData) attrs, name) : null;
	}
}
