/*
 * Tests the notification list and count services on the notifications script, within a window in
 * epoch milliseconds. The output nests one "Business Processes" record holding an array per
 * notification type. Each list entry carries a Payload record, and each count array ends with an
 * entry holding "count", while the category holds a total. The helpers category, type, payloads
 * and count walk that structure, and the fixture loads the script at most once.
 */
package rs.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The process notification resources, on the instances of examples/notifications.sql (1 March 2026). */
class ProcessNotificationTest {
	/**
	 * END - FROM = 86400000 ms, one day.
	 */
	static final String FROM = "1772323200000", END = "1772409600000", LIST = "rs.monitor.process.notification:_get",
			COUNT = "rs.monitor.process.notificationcount:_get";
	/**
	 * Together with the synchronized fixture, this stops two calls from both seeing false and
	 * loading the script twice.
	 */
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("examples/notifications.sql")));
		loaded = true;
	}

	static IData category(IData out) {
		return (IData) ValuesEmulator.get(out, "Business Processes");
	}

	/** The entries of one notification type. */
	static Object[] type(IData out, String type) {
		// Gives null when the type has no key in the output, and an empty array when the type was
		// asked for but matched nothing.
		return (Object[]) ValuesEmulator.get(category(out), type);
	}

	/** One payload value of each notification of that type, in output order. */
	static List<Object> payloads(IData out, String type, String key) {
		List<Object> l = new ArrayList<>();
		for (Object o : type(out, type))
			l.add(ValuesEmulator.get((IData) ValuesEmulator.get((IData) o, "Payload"), key));
		return l;
	}

	static long count(IData out, String type) {
		Object[] a = type(out, type);
		// Reads "count" from the last entry, or 0 for an empty array. A missing count would throw
		// NullPointerException when unboxed from Long.
		return a.length == 0 ? 0 : (Long) ValuesEmulator.get((IData) a[a.length - 1], "count");
	}

	@Test
	void notificationListsFailedInstancesOfBothModelsNewestFirst() throws Exception {
		IData out = Services.invoke(LIST, "fromTime", FROM, "endTime", END);
		assertArrayEquals(new String[] { "Business Processes" }, ValuesEmulator.getKeys(out));
		// Newest first, across both models.
		assertEquals(List.of("claims/Claim", "claims/Claim", "shipping/Parcel", "claims/Claim"), payloads(out, "Failed", "procKey"));
		IData first = (IData) type(out, "Failed")[0];
		// The description is the process key plus " failed", the header is the key, and the
		// timestamp is in ms.
		assertEquals("claims/Claim failed|claims/Claim|1772344800000", ValuesEmulator.get(first, "description") + "|"
				+ ValuesEmulator.get(first, "headerText") + "|" + ValuesEmulator.get(first, "timestamp"));
	}

	@Test
	void notificationcountCountsEachTypeInTheWindow() throws Exception {
		IData out = Services.invoke(COUNT, "fromTime", FROM, "endTime", END, "notificationType", "Failed,Completed");
		assertArrayEquals(new String[] { "Business Processes" }, ValuesEmulator.getKeys(out));
		// The category count is the sum over types, 4 + 2 = 6.
		assertEquals("4 2 6", count(out, "Failed") + " " + count(out, "Completed") + " " + ValuesEmulator.get(category(out), "count"));
	}

	@Test
	void windowIsInclusiveNeedsAnEndTimeAndStartsAtZeroWhenFromTimeIsMissing() throws Exception {
		// Both ends are inclusive: a fromTime equal to a failure's timestamp keeps it (4), and one
		// ms later drops it (3).
		assertEquals(4, type(Services.invoke(LIST, "fromTime", "1772326800000", "endTime", "1772344800000"), "Failed").length);
		assertEquals(3, type(Services.invoke(LIST, "fromTime", "1772326800001", "endTime", "1772344800000"), "Failed").length);
		// Widening endTime takes in a fifth failure.
		assertEquals(5, count(Services.invoke(COUNT, "fromTime", FROM, "endTime", "1772431200000", "notificationType", "Failed"), "Failed"));
		// With no fromTime the window starts at 0; pKey narrows the result to one model's 3
		// failures.
		assertEquals(3, type(Services.invoke(LIST, "endTime", END, "pKey", "claims/Claim"), "Failed").length);
		// Both services reject a call without endTime.
		assertThrows(ServiceException.class, () -> Services.invoke(LIST, "fromTime", FROM));
		assertThrows(ServiceException.class, () -> Services.invoke(COUNT, "fromTime", FROM, "notificationType", "Failed"));
	}

	@Test
	void statusSetSelectsTheRowsAndTheSubcategories() throws Exception {
		IData out = Services.invoke(LIST, "fromTime", FROM, "endTime", END, "notificationType", "Completed", "outputFields", "instanceID,status");
		// Asking only for Completed gives its two instances newest first and leaves Failed out
		// (null).
		assertEquals(List.of("n-parcel-2", "n-claim-2"), payloads(out, "Completed", "instanceID"));
		assertEquals(List.of("Completed", "Completed"), payloads(out, "Completed", "status"));
		assertNull(type(out, "Failed"));
		// of several types the list takes the first declared, Failed
		assertEquals(4, type(Services.invoke(LIST, "fromTime", FROM, "endTime", END, "notificationType", "Completed,Failed"), "Failed").length);
		out = Services.invoke(COUNT, "fromTime", FROM, "endTime", END, "notificationType", "Completed");
		assertEquals("2 null 2", count(out, "Completed") + " " + type(out, "Failed") + " " + ValuesEmulator.get(category(out), "count"));
		// a zero count is left out, at both levels
		out = Services.invoke(COUNT, "fromTime", "978307200000", "endTime", "978393600000", "notificationType", "Failed");
		// A window with no instances gives an empty Failed array and no category count (null
		// rather than 0).
		assertEquals("0 null", type(out, "Failed").length + " " + ValuesEmulator.get(category(out), "count"));
	}

	@Test
	void pagingTakesMaxRowsPerPageFromOne() throws Exception {
		Object[] pages = new Object[3];
		// Three claim failures at maxRows 2: page 1 has 2, page 2 has 1, page 3 is empty. Omitting
		// pageNo gives page 1.
		for (int p = 1; p <= 3; p++)
			pages[p - 1] = payloads(Services.invoke(LIST, "fromTime", FROM, "endTime", END, "pKey", "claims/Claim", "maxRows", "2",
					"pageNo", String.valueOf(p), "outputFields", "instanceID"), "Failed", "instanceID");
		assertArrayEquals(new Object[] { List.of("n-claim-5", "n-claim-3"), List.of("n-claim-1"), List.of() }, pages);
		assertEquals(List.of("n-claim-5", "n-claim-3"), payloads(Services.invoke(LIST, "fromTime", FROM, "endTime", END, "pKey",
				"claims/Claim", "maxRows", "2", "outputFields", "instanceID"), "Failed", "instanceID"));
	}

	@Test
	void outputFieldsChooseThePayloadKeys() throws Exception {
		IData out = Services.invoke(LIST, "fromTime", FROM, "endTime", END, "pKey", "shipping/Parcel", "outputFields",
				"instanceID,modelVersion,status,externalID");
		IData payload = (IData) ValuesEmulator.get((IData) type(out, "Failed")[0], "Payload");
		// procKey and auditTimestamp always come first, then the requested fields in the order
		// given.
		assertArrayEquals(new String[] { "procKey", "instanceID", "auditTimestamp", "modelVersion", "status", "externalID" }, ValuesEmulator.getKeys(payload));
		assertEquals("n-parcel-1 1 Failed PCL-1", ValuesEmulator.get(payload, "instanceID") + " " + ValuesEmulator.get(payload, "modelVersion")
				+ " " + ValuesEmulator.get(payload, "status") + " " + ValuesEmulator.get(payload, "externalID"));
		out = Services.invoke(LIST, "fromTime", FROM, "endTime", END, "pKey", "shipping/Parcel", "outputFields", "externalID");
		payload = (IData) ValuesEmulator.get((IData) type(out, "Failed")[0], "Payload");
		assertArrayEquals(new String[] { "procKey", "auditTimestamp", "externalID" }, ValuesEmulator.getKeys(payload));
		out = Services.invoke(LIST, "fromTime", FROM, "endTime", END, "pKey", "shipping/Parcel");
		// Without outputFields the payload holds only the two fixed keys.
		assertTrue(ValuesEmulator.getKeys((IData) ValuesEmulator.get((IData) type(out, "Failed")[0], "Payload")).length == 2);
	}
}
