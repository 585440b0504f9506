/*
 * Exercises the wm.monitor.util services and DbUtil's process-label lookup against the test
 * database, calling each service through Services after opening a fresh session. The list test
 * puts a BasicList into the session under an ID, then pages and sorts it by naming that ID. The
 * settings test reads, saves and re-reads the settings. The calendar test sets a locale on the
 * session before asking for a month. The label test writes rows straight into WMPROCESSDEFINITION.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import java.sql.Types;
import java.util.Locale;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilTest {
	@BeforeAll
	static void database() throws Exception {
		TestDatabase.ensure();
	}

	@Test
	void handleListPagesAndSortsAListKeptInTheSession() throws Exception {
		// handleList looks the list up by the listID key in the session, so the BasicList must be
		// stored in this session before any invoke.
		Session s = Services.newSession();
		BasicList bl = new BasicList(new String[] { "NAME" }, new int[] { Types.VARCHAR }, Locale.ENGLISH);
		for (int i = 0; i < 45; i++)
			bl.addRow(new Object[] { String.format("n%02d", i) });
		s.put("models", bl);
		// With 45 rows and 20 per page, pages count from zero. Page 1 holds rows 20 to 39, so its
		// first name is n20, and page 2 holds n40 to n44, the five rows checked after "next" from
		// page 1.
		IData out = Services.invoke("wm.monitor.util:handleList", "listID", "models", "requestedPageNum", "1");
		Table page = (Table) ValuesEmulator.get(out, "models");
		assertEquals(20, page.getRowCount());
		assertEquals("n20", page.getRow(0).get("NAME"));
		assertEquals("true", ValuesEmulator.getString(out, "hasNextPage"));
		out = Services.invoke("wm.monitor.util:handleList", "listID", "models", "requestedPageRel", "next", "currentPageNum", "1");
		assertEquals(5, ((Table) ValuesEmulator.get(out, "models")).getRowCount());
		assertEquals("false", ValuesEmulator.getString(out, "hasNextPage"));
		// With no page asked for, the first page comes back sorted descending, so n44 leads and
		// there is no previous page.
		out = Services.invoke("wm.monitor.util:handleList", "listID", "models", "sortColumn", "NAME", "sortAscending", "false");
		assertEquals("n44", ((Table) ValuesEmulator.get(out, "models")).getRow(0).get("NAME"));
		assertEquals("false", ValuesEmulator.getString(out, "hasPrevPage"));
	}

	@Test
	void configSettingsReadsAndSavesTheSettingsFile() throws Exception {
		Services.newSession();
		IData out = Services.invoke("wm.monitor.util:configSettings");
		assertEquals("10000", ValuesEmulator.getString(out, "connTimeout"));
		assertEquals("The monitor settings were saved.", ValuesEmulator.getString(Services.invoke("wm.monitor.util:configSettings", "edit", "true",
				"connTimeout", "2000", "dlsEnabled", "on"), "message"));
		out = Services.invoke("wm.monitor.util:configSettings");
		assertEquals("2000", ValuesEmulator.getString(out, "connTimeout"));
		assertEquals("true", ValuesEmulator.getString(out, "dlsEnabled"));
		// Saves once more, passing no setting values.
		Services.invoke("wm.monitor.util:configSettings", "edit", "true");
	}

	@Test
	void calendarLaysOutTheMonthFromTheLocalesFirstWeekday() throws Exception {
		Services.newSession().setLocale(Locale.UK);
		// Months count from zero here: month 1 of 2026 is February, whose first day is a Sunday.
		// With Monday first in the UK locale, that Sunday ends the first week, and the fifth and
		// last week runs 23 to 28 with its Sunday slot null.
		IData cal = (IData) ValuesEmulator.get(Services.invoke("wm.monitor.util:getCalendar", "year", "2026", "month", "1"), "calendarRec");
		assertEquals("Monday", ValuesEmulator.getStringArray(cal, "weekdays")[0]);
		IData[] weeks = (IData[]) ValuesEmulator.get(cal, "weeks");
		assertEquals(5, weeks.length);
		assertArrayEquals(new String[] { "23", "24", "25", "26", "27", "28", null }, ValuesEmulator.getStringArray(weeks[4], "dates"));
		// Leaving out the month makes the service fail with this message.
		assertTrue(assertThrows(Exception.class, () -> Services.invoke("wm.monitor.util:getCalendar", "year", "2026")).getMessage()
				.contains("The calendar could not be made"));
	}

	@Test
	void hostFacingServicesAnswerFromTheHost() throws Exception {
		Services.newSession();
		assertEquals("Administrator", ValuesEmulator.getString(Services.invoke("wm.monitor.util:getCurrentUser"), "userName"));
		IData servers = (IData) ValuesEmulator.get(Services.invoke("wm.monitor.util:getRemoteServers"), "servers");
		assertEquals("self", ValuesEmulator.getString((IData) ValuesEmulator.get(servers, "self"), "alias"));
		IData info = (IData) ValuesEmulator.get(Services.invoke("wm.monitor.util:packageInfo"), "packageInfo");
		assertEquals("WmMonitor", ValuesEmulator.getString(info, "name"));
		// Index 1 is the second name in each returned list.
		assertEquals("Default", ValuesEmulator.getStringArray(Services.invoke("wm.monitor.util:userList"), "users")[1]);
		assertEquals("Everybody", ValuesEmulator.getStringArray(Services.invoke("wm.monitor.util:groupList"), "groups")[1]);
		Services.invoke("wm.monitor.util:test");
	}

	@Test
	void refreshProcessLabelsReadsLabelsDefinedSince() throws Exception {
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, DEPLOYMENTVERSION, PROCESSLABEL) VALUES ('LabelA', 1, 'First');");
		assertEquals("First", DbUtil.getProcessLabel("LabelA"));
		TestDatabase.execute("UPDATE WMPROCESSDEFINITION SET PROCESSLABEL='Second' WHERE PROCESSKEY='LabelA';");
		// The label is read once before the row changes and once after the refresh; a key with no
		// row gives null.
		Services.invoke("wm.monitor.util:refreshProcessLabels");
		assertEquals("Second", DbUtil.getProcessLabel("LabelA"));
		assertNull(DbUtil.getProcessLabel("NoSuchModel"));
	}
}
