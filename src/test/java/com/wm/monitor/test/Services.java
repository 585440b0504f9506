package com.wm.monitor.test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import java.io.FileInputStream;
import java.io.InputStream;

/** Test support: calls services by name as the host does, in a fresh session. */
public class Services {
	public static Session newSession() {
		return InvokeState.login();
	}

	/** Invokes "folder.sub:name" with the key/value pairs given. */
	public static IData invoke(String name, Object... keyValues) throws Exception {
		// An odd trailing key is dropped by the integer division: 5 arguments give 2 pairs.
		Object[][] pairs = new Object[keyValues.length / 2][];
		for (int i = 0; i < pairs.length; i++)
			pairs[i] = new Object[] { keyValues[2 * i], keyValues[2 * i + 1] };
		return Service.doInvoke(NSName.create(name), IDataFactory.create(pairs));
	}

	/** Invokes "folder.sub:name" with the pipeline of an IData XML file (as the start's @file). */
	public static IData invokeFile(String name, String file) throws Exception {
		// The file is closed even when decoding or the service fails.
		try (InputStream in = new FileInputStream(file)) {
			return Service.doInvoke(NSName.create(name), new IDataXMLCoder().decode(in));
		}
	}
}
