// Stand-in for the portal's web-service client: keeps the configuration and log listeners it is given.
package com.webmethods.caf.wsclient;

import com.webmethods.caf.wsclient.logging.ConsoleLogListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WSClient {
	public static volatile WSClientConfig config;
	public static final List<ConsoleLogListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static void init(WSClientConfig cfg) {
		config = cfg;
	}

	public static void addLogListener(ConsoleLogListener l) {
		LISTENERS.add(l);
	}
}
