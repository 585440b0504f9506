// Stand-in for the host's ServerClassLoader: the class loader the host loads packages with.
package com.wm.app.b2b.server;

public class ServerClassLoader {
	public static ClassLoader getCurrent() {
		return ServerClassLoader.class.getClassLoader();
	}
}
