// Stand-in for the process engine's process container: the data sources a container reads from,
// by name.
package com.webmethods.bpo.common.process.model.container;

import java.util.HashMap;
import java.util.Map;
import javax.sql.DataSource;

public class DataSourceManager {
	private final Map<String, DataSource> sources = new HashMap<>();

	public synchronized void addDataSource(String name, DataSource ds) {
		sources.put(name, ds);
	}

	public synchronized DataSource getDataSource(String name) {
		return sources.get(name);
	}
}
