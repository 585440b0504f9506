/*
 * Tests the monitor admin services: startup, image cleanup, broker push and database migration.
 * Results are read from the host emulation's state (server groups, ACLs, scheduled tasks,
 * registered audit loggers and recorded host calls), from files and from the test database. The
 * fixture opens a session before any test invokes a service.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.builtin.ServerBuiltins;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminTest {
	@BeforeAll
	static void database() throws Exception {
		TestDatabase.ensure();
		Services.newSession();
	}

	@Test
	void startupReadsSettingsSetsUpAclsLoggerAndSchedulesCleanupOnce() throws Exception {
		// Startup is invoked twice so the count below shows the cleanup task is scheduled only
		// once.
		Services.invoke("wm.monitor.admin:startup");
		assertEquals("false", MonitorUtil.getMonitorProperty("wm.monitor.dlsEnabled"));
		assertEquals(8585, Permissions.portalPort);
		assertEquals("manage", Permissions.portalDecryptPassword);
		assertEquals("7", MonitorUtil.getMonitorProperty("wm.monitor.aclSetting"));
		assertTrue(ServerBuiltins.GROUPS.contains("MonitorAdministrators"));
		assertEquals(3, ServerBuiltins.ACLS.get("MonitorUsers").length);
		assertNotNull(AuditLoggerRegistrar.LOGGERS.get(admin.RECTYPE_CONTROL));
		assertTrue(new File("target/host/config/aclmap_sm.cnf").exists());
		Services.invoke("wm.monitor.admin:startup");
		// Counts the scheduled tasks whose "service" is the image cleanup service.
		long cleanups = ServerBuiltins.TASKS.values().stream()
				.filter(t -> "wm.monitor.admin:imageCleanup".equals(ValuesEmulator.getString(t, "service"))).count();
		assertEquals(1, cleanups);
	}

	@Test
	void imageCleanupRemovesOnlyProcessImages() throws Exception {
		// Files named with the process_image and node_image prefixes are removed, while other.png
		// must stay.
		Path dir = Path.of(admin.IMAGE_DIRECTORY);
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("process_image1.png"), "x");
		Files.writeString(dir.resolve("node_image2.png"), "x");
		Files.writeString(dir.resolve("other.png"), "x");
		Services.invoke("wm.monitor.admin:imageCleanup");
		assertFalse(Files.exists(dir.resolve("process_image1.png")));
		assertFalse(Files.exists(dir.resolve("node_image2.png")));
		assertTrue(Files.exists(dir.resolve("other.png")));
	}

	@Test
	void brokerPushSubmitsOnlyWhenConnected() throws Exception {
		// Clears earlier recorded calls so that only this test's calls are checked.
		HostServices.clearCalls();
		Services.invoke("wm.monitor.admin:brokerPush");
		assertTrue(HostServices.calls().stream().noneMatch(c -> c.name.equals("wm.server.ed:submitMany")));
		// The broker counts as connected only around the second push; finally clears the property
		// even if the push throws.
		System.setProperty("host.broker.connected", "true");
		try {
			Services.invoke("wm.monitor.admin:brokerPush");
		} finally {
			System.clearProperty("host.broker.connected");
		}
		assertTrue(HostServices.calls().stream().anyMatch(c -> c.name.equals("wm.server.ed:submitMany")));
	}

	@Test
	void completeMigrationConvertsOnceThenLeavesAMigratedDatabaseAlone() throws Exception {
		// The migration script puts an unmigrated database in place before the first
		// completeMigration.
		TestDatabase.execute(Files.readString(Path.of("examples/migration.sql")));
		Services.invoke("wm.monitor.admin:completeMigration");
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", "")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT MIGRATED FROM WMVERSION");
			rs.next();
			assertEquals(1, rs.getInt(1));
			rs = c.createStatement().executeQuery("SELECT WIDTH, HEIGHT FROM WMPROCESSIMAGE WHERE PROCESSKEY='OrderProcess'");
			rs.next();
			assertEquals(4, rs.getInt(1));
			assertEquals(3, rs.getInt(2));
			rs = c.createStatement().executeQuery("SELECT DEPLOYMENTTIME FROM WMPROCESSDEFINITION WHERE PROCESSKEY='OrderProcess'");
			rs.next();
			// Timestamp.valueOf reads the literal in the JVM's default time zone, and
			// DEPLOYMENTTIME is stored as its millisecond value.
			assertEquals(java.sql.Timestamp.valueOf("2026-01-02 03:04:05").getTime(), rs.getLong(1));
		}
		// migrated: the temporary table is gone, and a second run does not touch it
		Services.invoke("wm.monitor.admin:completeMigration");
		// The second completeMigration above must not throw.
		assertThrows(Exception.class, () -> Services.invoke("wm.monitor.admin:deploymentTimeMigration"));
	}
}
