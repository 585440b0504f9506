/*
 * Tests the rules behind the audited-document services: how their list filters combine, where a
 * resubmitted document is sent, what failed resubmissions report, and which privileges and
 * document filters allow it. The class borrows the audited documents, expected payloads, per-test
 * setup and the `sent()` record of published documents from DocumentJobsTest. Each test drives the
 * services through `invoke`, then reads their outputs with `column` and `get`. Anything a test
 * changes, such as system properties or the static Permissions fields, is put back in `revoke` or
 * in a finally block, so later tests start clean.
 */
package ws.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ws.monitor.DocumentJobsTest.INV;
import static ws.monitor.DocumentJobsTest.INVOICE;
import static ws.monitor.DocumentJobsTest.ORDER;
import static ws.monitor.DocumentJobsTest.STORED;
import static ws.monitor.DocumentJobsTest.sent;
import static ws.monitor.ServiceJobsTest.column;
import static ws.monitor.ServiceJobsTest.get;
import static ws.monitor.ServiceJobsTest.invoke;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.TestDatabase;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the audited-document jobs rest on: list filters, where a document goes again, and who may send it. */
class DocumentRulesTest {
	/**
	 * The entry `sent()` is expected to record when the order is resubmitted without edits. It is
	 * built from STORED, so it follows that constant if the stored order changes.
	 */
	static final String ORDER_AS_STORED = "publish orders.docs:Order null " + STORED;

	@BeforeAll
	static void fixture() throws Exception {
		// The same fixture as DocumentJobsTest, so both classes work on the same documents
		// `doc-inv-1` and `doc-order-1`.
		DocumentJobsTest.fixture();
	}

	@BeforeEach
	void grant() {
		// Tests in this class, for example the privilege test, clear properties that this shared
		// setup is expected to have set.
		DocumentJobsTest.setUp();
	}

	@AfterEach
	void revoke() {
		DocumentJobsTest.tearDown();
		// `anUnknownDocumentOrADownMessagingResubmitsNothing` sets this to "false"; clearing it
		// keeps messaging up for the next test.
		System.clearProperty("host.dispatcher.connected");
	}

	/**
	 * Returns the DOCUMENTID column of the `documents` table in row order, so assertions also
	 * check ordering and duplicates.
	 */
	private static List<Object> ws(Object... in) throws Exception {
		return column(invoke("ws.monitor.document:getList", in), "documents", "DOCUMENTID");
	}

	private static Object resubmit(Object... in) throws Exception {
		// Only the `message` output is kept; the ws resubmit variant reports both success and
		// failure there.
		return get(invoke("ws.monitor.documentControl:resubmit", in), "message");
	}

	@Test
	void listsKeepTheDocumentsOfTheTypesNamesClientsAndTimesGiven() throws Exception {
		assertEquals(List.of(ORDER, ORDER), ws("keyword", "doc-", "typeSet", new String[] { "Published", "Completed" }, "isAnd", "true"));
		// With isAnd, a type that no document has empties the list, although the keyword matches
		// all three documents.
		assertEquals(List.of(), ws("keyword", "doc-", "type", "Rejected", "isAnd", "true"));
		// Without isAnd, the keyword alone already keeps all three rows, whatever the type.
		assertEquals(List.of(INV, ORDER, ORDER), ws("keyword", "doc-", "type", "Delivered"));
		assertEquals(List.of(), ws("documentName", "billing.docs", "documentNameExact", "true"));
		// A name that is not exact still finds the invoice despite the different case, while the
		// exact name on the line above finds nothing.
		assertEquals(List.of(INV), ws("documentName", "billing.DOCS", "clientID", "billing_trigger", "clientIDExact", "true", "isAnd", "true"));
		assertEquals(List.of(ORDER), ws("keyword", "doc-", "fromDate", "1767258001000", "toDate", "1767261000000", "isAnd", "true"));
		// maxRows 1 keeps only the first row, the invoice.
		assertEquals(List.of(INV), ws("keyword", "doc-", "maxRows", "1"));
		// Sorting ascending on DOCUMENTID puts "doc-inv-1" before "doc-order-1".
		assertEquals(List.of(INV, ORDER, ORDER), column(invoke("pub.monitor.document:getList", "range", "2026-01-01", "sortColumn", "DOCUMENTID", "sortAscending", "true"), "documents", "DOCUMENTID"));
		// The wm variant with a range of 2026-01-02 finds nothing, while 2026-01-01 on the next
		// line finds both order rows.
		assertEquals(List.of(), column(invoke("wm.monitor.document:getList", "listID", "L", "documentName", "order", "range", "2026-01-02"), "documents", "DOCUMENTID"));
		assertEquals(List.of(ORDER, ORDER), column(invoke("wm.monitor.document:getList", "listID", "L", "documentName", "order", "range", "2026-01-01"), "documents", "DOCUMENTID"));
	}

	@Test
	void aPublishedDocumentIsPublishedAgainADeliveredOneGoesToTheClientItsEnvelopeNames() throws Exception {
		resubmit("documentID", INV, "edits", "amount=99");
		// An edit path beginning with "_env/" changes the envelope; the expected payload below
		// shows the new destId in both the envelope and the target client.
		resubmit("documentID", INV, "edits", "_env/destId=audit_client");
		resubmit("documentID", ORDER);
		assertEquals(List.of(INVOICE.replace("120.50", "99"), INVOICE.replace(" billing_trigger {", " audit_client {").replace("destId=billing_trigger", "destId=audit_client"),
				ORDER_AS_STORED), sent());
	}

	@Test
	void anUnknownDocumentOrADownMessagingResubmitsNothing() throws Exception {
		// Taken beforehand, so the final assertion proves that no failed attempt wrote an audit
		// entry.
		int audits = AuditLogManager.published().size();
		assertEquals("Document nope was not resubmitted: No document was audited under ID nope.", resubmit("documentID", "nope"));
		assertEquals("The resubmission failed: No document was audited under ID nope.", get(invoke("ws.monitor.documentControl:multiResubmit", "docIDs", new String[] { "nope" }), "message"));
		// The wm and pub variants throw on an unknown ID, where the ws variants return a message.
		assertThrows(ServiceException.class, () -> invoke("wm.monitor.documentControl:resubmit", "documentID", "nope"));
		assertThrows(ServiceException.class, () -> invoke("pub.monitor.documentControl:resubmit", "documentID", "nope"));
		assertNull(get(invoke("ws.monitor.document:getDetails", "documentID", "nope"), "details"));
		System.setProperty("host.dispatcher.connected", "false");
		// With messaging down, the message carries no reason, unlike the unknown-ID messages
		// above.
		assertEquals("Document doc-order-1 was not resubmitted", resubmit("documentID", ORDER));
		assertEquals("No document was resubmitted.", get(invoke("ws.monitor.documentControl:multiResubmit", "docIDs", new String[] { ORDER }), "message"));
		assertEquals(List.of(), sent());
		assertEquals(audits, AuditLogManager.published().size());
	}

	@Test
	void aDocumentAuditedWithoutItsBodyIsNotResubmittedTheOthersGoWithTheirOwnEnvelopes() throws Exception {
		// A row with no body column set, so the document is known but has nothing to resubmit.
		TestDatabase.execute("INSERT INTO WMDOCUMENT (DOCUMENTID, DOCUMENTNAME, SERVERID, STATUS, AUDITTIMESTAMP)"
				+ " VALUES ('bare-1', 'stock.docs:Item', 'localhost:5555', 0, 1700000000000)");
		int audits = AuditLogManager.published().size();
		assertEquals("Document bare-1 was not resubmitted", resubmit("documentID", "bare-1"));
		IData out = invoke("ws.monitor.documentControl:multiResubmit", "docIDs", new String[] { INV, "bare-1", ORDER });
		// The message lists the documents that went, in input order, and silently skips `bare-1`.
		assertEquals("Documents resubmitted:<br>&nbsp;&nbsp;doc-inv-1<br>&nbsp;&nbsp;doc-order-1<br>", get(out, "message"));
		assertEquals(List.of(INVOICE, ORDER_AS_STORED), sent());
		// Each dispatch keeps its own envelope: the invoice keeps its stored one and the order has
		// none.
		assertEquals("[{destId=billing_trigger, pubId=orders_client}, null]",
				DispatchFacade.dispatched().stream().map(d -> String.valueOf(d.envelope)).toList().toString());
		// Exactly one audit entry is added for each document actually resubmitted.
		assertEquals(audits + 2, AuditLogManager.published().size());
	}

	@Test
	void resubmittingNeedsThePrivilegeAndEditingTheModifyPrivilege() throws Exception {
		System.clearProperty("host.privileges.Administrator");
		assertEquals("You are not allowed to resubmit.", resubmit("documentID", ORDER));
		assertEquals("You are not allowed to resubmit.", get(invoke("ws.monitor.documentControl:multiResubmit", "docIDs", new String[] { ORDER }), "message"));
		// Without the privilege, the wm and pub variants neither report nor throw, yet the empty
		// `sent()` below shows they sent nothing.
		assertNull(get(invoke("wm.monitor.documentControl:resubmit", "documentID", ORDER), "message"));
		invoke("pub.monitor.documentControl:resubmit", "documentID", ORDER);
		invoke("wm.monitor.documentControl:documentEdit", "documentID", ORDER, "recordName", "R4", "pageName", "doc_detail.dsp");
		// Without the privilege, documentEdit stores nothing in the session under the given
		// recordName.
		assertNull(Service.getSession().get("R4"));
		assertEquals(List.of(), sent());

		System.setProperty("host.privileges.Administrator", "webm.func.priv.documents.resubmit");
		// The resubmit privilege alone sends the document, but the final assertion shows the edit
		// was dropped and the stored order went out.
		assertEquals("Document doc-order-1 was resubmitted.", resubmit("documentID", ORDER, "edits", "orderId=X-1"));
		invoke("pub.monitor.documentControl:resubmit", "documentID", ORDER, "document", IDataFactory.create(new Object[][] { { "orderId", "C-1" } }));
		System.setProperty("host.privileges.Administrator", "webm.func.priv.documents.modify.resubmit");
		// The modify privilege alone, without the resubmit privilege, sends nothing.
		assertEquals("Document doc-order-1 was not resubmitted", resubmit("documentID", ORDER, "edits", "orderId=X-1"));
		assertEquals(List.of(ORDER_AS_STORED, ORDER_AS_STORED), sent());
	}

	@Test
	void theUsersDocumentFilterLimitsListsDetailsAndResubmission() throws Exception {
		// The static DLS settings are saved here and restored in finally, because other tests
		// share them.
		boolean dls = Permissions.dlsEnabled;
		String superUser = Permissions.dlsSuperUser;
		Permissions.dlsEnabled = true;
		Permissions.dlsSuperUser = null;
		// Only invoice documents pass the filter for the Everybody group.
		System.setProperty("host.dls.documentFilter.Everybody", "billing.docs:Invoice");
		try {
			assertEquals(List.of(INV), ws("keyword", "doc-"));
			assertNull(get(invoke("pub.monitor.document:getDetails", "documentID", ORDER), "details"));
			// A filtered-out document is reported as if it had never been audited.
			assertEquals("Document doc-order-1 was not resubmitted: No document was audited under ID doc-order-1.", resubmit("documentID", ORDER));
			// A bypass value that differs from the configured property leaves the filter in force.
			assertEquals(List.of(INV), ws("keyword", "doc-", "bypassFunctionalPrivilegeAndDLS", "_iwant_to_bypass"));
			MonitorUtil.setMonitorProperty("wm.monitor.bypassFunctionalPrivilegeAndDLS", "portal-sync");
			// Once the configured property matches the given value, the filter is bypassed and all
			// three rows come back.
			assertEquals(List.of(INV, ORDER, ORDER), ws("keyword", "doc-", "bypassFunctionalPrivilegeAndDLS", "portal-sync"));
		} finally {
			MonitorUtil.setMonitorProperty("wm.monitor.bypassFunctionalPrivilegeAndDLS", "");
			Permissions.dlsEnabled = dls;
			Permissions.dlsSuperUser = superUser;
			System.clearProperty("host.dls.documentFilter.Everybody");
		}
		assertEquals(List.of(), sent());
	}
}
