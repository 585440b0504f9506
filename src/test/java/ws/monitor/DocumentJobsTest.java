/*
 * Checks the three groups of audited-document services, pub.monitor, wm.monitor and ws.monitor,
 * against examples/documents.sql, and reads back what they published or delivered through
 * DispatchFacade. It reuses the static invoke, get and column helpers of ServiceJobsTest. Each
 * test starts from a new session with the dispatch record cleared and both resubmit privileges set
 * as a system property, which is removed after the test. The wm test builds an edit across several
 * calls that share the session record named R. It also installs entity permissions for a while and
 * removes them in a finally block.
 */
package ws.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ws.monitor.ServiceJobsTest.column;
import static ws.monitor.ServiceJobsTest.get;
import static ws.monitor.ServiceJobsTest.invoke;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The audited-document jobs, on the example documents (examples/documents.sql). */
class DocumentJobsTest {
	/**
	 * Document IDs from examples/documents.sql. STORED is the order as stored, and INVOICE is the
	 * line sent() gives for a resubmitted invoice.
	 */
	static final String ORDER = "doc-order-1", INV = "doc-inv-1";
	static final String STORED = "{orderId=A-100, customer={name=Ann, city=Oslo}}";
	static final String INVOICE = "deliver billing.docs:Invoice billing_trigger {invoiceNo=INV-9, amount=120.50, _env={destId=billing_trigger, pubId=orders_client}}";
	/**
	 * Keeps the example SQL to one run per JVM even if fixture is called again; synchronized stops
	 * two callers from both seeing false.
	 */
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("examples/documents.sql")));
		loaded = true;
	}

	@BeforeEach
	void grant() {
		setUp();
	}

	/** A new session, nothing sent yet, both document resubmit privileges granted. */
	static void setUp() {
		Services.newSession();
		DispatchFacade.clear();
		// Comma-separated privilege names granted to Administrator for one test.
		System.setProperty("host.privileges.Administrator", "webm.func.priv.documents.resubmit,webm.func.priv.documents.modify.resubmit");
	}

	@AfterEach
	void revoke() {
		tearDown();
	}

	static void tearDown() {
		System.clearProperty("host.privileges.Administrator");
	}

	/** What was published or delivered since the last clear: how, the document type, the client and the document. */
	static List<String> sent() {
		List<String> l = new ArrayList<>();
		for (DispatchFacade.Dispatched d : DispatchFacade.dispatched())
			l.add(d.kind + " " + d.docType + " " + d.clientID + " " + d.document);
		return l;
	}

	@Test
	void pubJobsListShowAndResubmit() throws Exception {
		String P = "pub.monitor.document:";
		// ORDER is listed twice, matching its two detail rows with STATUS 0; adding type Delivered
		// with isAnd narrows the list to the invoice.
		assertEquals(List.of(INV, ORDER, ORDER), column(invoke(P + "getList", "range", "2026-01-01"), "documents", "DOCUMENTID"));
		assertEquals(List.of(INV), column(invoke(P + "getList", "range", "2026-01-01", "type", "Delivered", "isAnd", "true"), "documents", "DOCUMENTID"));
		assertEquals(List.of(0, 0), column(invoke(P + "getDetails", "documentID", ORDER), "details", "STATUS"));
		// The document output is an array: the stored order followed by a null entry.
		assertEquals("[" + STORED + ", null]", Arrays.toString((IData[]) get(invoke(P + "getDocument", "documentID", ORDER), "document")));
		assertEquals("true false", get(invoke(P + "exists", "documentID", INV), "exists") + " " + get(invoke(P + "exists", "documentID", "nope"), "exists"));
		assertEquals(List.of("Administrator"), column(invoke(P + "getActions", "documentID", ORDER), "actions", "USERNAME"));
		// A document given with the resubmit replaces the stored one, so only orderId C-1 is
		// published.
		invoke("pub.monitor.documentControl:resubmit", "documentID", ORDER, "document", IDataFactory.create(new Object[][] { { "orderId", "C-1" } }));
		assertEquals(List.of("publish orders.docs:Order null {orderId=C-1}"), sent());
		List<AuditLogManager.Published> p = AuditLogManager.published();
		// The newest audit record published is the one for this resubmit.
		IData audit = p.get(p.size() - 1).record;
		assertEquals(ORDER + " 32768 Administrator", get(audit, "DocumentID") + " " + get(audit, "Status") + " " + get(audit, "UserName"));
	}

	@Test
	void wmJobsListWithItsSqlEditAndResubmit() throws Exception {
		assertEquals(List.of(INV), column(invoke("wm.monitor.document:getList", "listID", "L", "documentName", "invoice"), "documents", "DOCUMENTID"));
		// multiResubmit works on list L, which the getList just before saved, so that call must
		// come first.
		assertEquals("Documents resubmitted:<br>&nbsp;&nbsp;doc-inv-1<br>", get(invoke("wm.monitor.documentControl:multiResubmit", "listID", "L"), "message"));
		// The edit takes four steps in order: load the document into record R, change orderId on
		// the edit page, save into R, then resubmit from R. The published order shows A-102 with
		// the rest of STORED unchanged.
		invoke("wm.monitor.documentControl:documentEdit", "documentID", ORDER, "recordName", "R", "pageName", "doc_detail.dsp");
		invoke("wm.monitor.edit:editIData", "orderId", "A-102", "pageName", "editIData.dsp", "editType", "String");
		invoke("wm.monitor.edit:saveEdited", "recordName", "R");
		assertEquals("Document doc-order-1 was resubmitted.", get(invoke("wm.monitor.documentControl:resubmit", "documentID", ORDER, "recordName", "R"), "message"));
		assertEquals(List.of(INVOICE, "publish orders.docs:Order null " + STORED.replace("A-100", "A-102")), sent());
		Object[] search = { "listID", "L", "documentName", "order", "typeList", new String[] { "Published" } };
		// Without the entity permissions, no where clause is generated.
		assertNull(get(invoke("wm.monitor.document:generateListSQL", search), "whereClause"));
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/servicePerms.xml");
		try {
			IData sql = invoke("wm.monitor.document:generateListSQL", search);
			// With them, typeList Published becomes a STATUS IN (0) condition, and running that
			// clause lists the two ORDER rows.
			assertTrue(get(sql, "whereClause").toString().contains("STATUS IN (0)"));
			IData out = invoke("wm.monitor.document:getList", "listID", "L", "selectClause", get(sql, "selectClause"), "whereClause", get(sql, "whereClause"));
			assertEquals(List.of(ORDER, ORDER), column(out, "documents", "DOCUMENTID"));
		} finally {
			// Removing the permissions in finally keeps them from reaching later tests even when
			// an assertion fails.
			Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
		}
	}

	@Test
	void wsJobsListShowAndResubmitEditedAndToTheirClient() throws Exception {
		String P = "ws.monitor.document:";
		assertTrue(Arrays.asList((String[]) get(invoke(P + "getDocumentNames"), "documentNames")).containsAll(List.of("billing.docs:Invoice", "orders.docs:Order")));
		assertEquals(List.of(INV, ORDER, ORDER), column(invoke(P + "getList", "keyword", "doc-"), "documents", "DOCUMENTID"));
		assertEquals(List.of("billing_trigger"), column(invoke(P + "getDetails", "documentID", INV), "details", "SERVERID"));
		assertTrue(((IData[]) get(invoke(P + "getDocument", "documentID", INV), "document"))[0].toString().startsWith("{invoiceNo=INV-9"));
		assertEquals("false", get(invoke(P + "exists", "documentID", "nope"), "exists"));
		assertEquals(List.of(), column(invoke(P + "getActions", "documentID", INV), "actions", "USERNAME"));
		String C = "ws.monitor.documentControl:";
		// Edits are path=value lines applied to the stored document for this resubmit only; the
		// multi resubmit below sends the stored Oslo order.
		assertEquals("Document doc-order-1 was resubmitted.", get(invoke(C + "resubmit", "documentID", ORDER, "edits", "customer/city=Bergen"), "message"));
		assertEquals("Document doc-inv-1 was resubmitted.", get(invoke(C + "resubmit", "documentID", INV), "message"));
		// The repeated ORDER is resubmitted once, so the message names each document once and sent
		// gains one order and one invoice.
		IData out = invoke(C + "multiResubmit", "docIDs", new String[] { ORDER, INV, ORDER });
		assertEquals("Documents resubmitted:<br>&nbsp;&nbsp;doc-order-1<br>&nbsp;&nbsp;doc-inv-1<br>", get(out, "message"));
		String order = "publish orders.docs:Order null " + STORED;
		assertEquals(List.of(order.replace("Oslo", "Bergen"), INVOICE, order, INVOICE), sent());
	}
}
