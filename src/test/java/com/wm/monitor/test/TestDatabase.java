package com.wm.monitor.test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: a database of its own (monitor_test, or the system property test.db), made anew
 * once per run from the shipped schema; the host stand-in's aliases point at it, and the package
 * config folder at a copy of config/ under target/.
 */
public class TestDatabase {
	public static final String NAME = System.getProperty("test.db", "monitor_test");
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + NAME + "?stringtype=unspecified";
	/**
	 * Set only after every step below succeeds, so a failed setup is tried again in full on the
	 * next call.
	 */
	private static boolean ready;

	public static synchronized void ensure() throws Exception {
		if (ready)
			return;
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "root", "");
				Statement s = c.createStatement()) {
			// FORCE ends other sessions on the database, so the drop doesn't fail while
			// connections from a previous run are still open.
			s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + NAME);
		}
		File[] schemas = new File("src/main/resources/schema").listFiles((d, n) -> n.endsWith(".sql"));
		// listFiles gives no order, so the schema files are sorted to run in name order; a missing
		// folder gives null and fails here.
		java.util.Arrays.sort(schemas);
		for (File f : schemas)
			execute(Files.readString(f.toPath()));
		for (String alias : new String[] { "ProcessAudit", "ISCoreAudit", "Archiving" })
			System.setProperty("host.jdbc." + alias + ".url", URL + (alias.equals("Archiving") ? "&currentSchema=archive" : ""));
		Path conf = Path.of("target/test-config");
		Files.createDirectories(conf);
		Files.copy(Path.of("config/monitor.cnf"), conf.resolve("monitor.cnf"), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("host.package.WmMonitor.configDir", conf.toString());
		ready = true;
	}

	/** Runs SQL statements (separated by ';' at a line end) on the test database. */
	public static void execute(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			// Splits only where ';' ends a line, so a ';' inside a line stays in its statement;
			// chunks that are blank or only comments are skipped.
			for (String stmt : sql.split(";\\s*\\n"))
				if (!stmt.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty())
					s.execute(stmt);
		}
	}
}
