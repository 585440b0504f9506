/*
 * Runs invokeProcessActions for each kind of action and checks which host services it calls and
 * with what input, using the rows of examples/actions.sql loaded once before the tests. Each test
 * calls act with an action name and its input record, then reads the recorded calls. received
 * formats one line per call to a named service, changed sorts the status-change calls, and ids
 * reduces those to instance IDs. Recorded calls are cleared before each test and again by every
 * ids call, so each assertion sees only the calls made since the last clear.
 */
package wm.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** wm.monitor.process.actions:invokeProcessActions, on the claims of examples/actions.sql. */
class ActionsTest {
	static final String SVC = "wm.monitor.process.actions:invokeProcessActions";

	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		TestDatabase.execute(Files.readString(Path.of("examples/actions.sql")));
	}

	@BeforeEach
	void clear() {
		HostServices.clearCalls();
	}

	static IData rec(Object... kv) {
		// Pairs are made from alternating keys and values; with an odd count the last key is
		// dropped by the integer division.
		Object[][] pairs = new Object[kv.length / 2][];
		for (int i = 0; i < pairs.length; i++)
			pairs[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(pairs);
	}

	/** Runs the action; gives its outputMessage. */
	static Object act(String action, IData actionInput) throws Exception {
		// outputMessage is null where the action reports none, as the FAIL case below shows.
		return ValuesEmulator.get(Services.invoke(SVC, "action", action, "actionInput", actionInput), "outputMessage");
	}

	/** What the stand-in service of that name received, call by call, as "key=value ..." of the keys asked. */
	static List<String> received(String service, String... keys) {
		List<String> l = new ArrayList<>();
		for (HostServices.Call c : HostServices.calls())
			if (c.name.equals(service)) {
				StringBuilder sb = new StringBuilder();
				for (String k : keys)
					sb.append(sb.length() > 0 ? " " : "").append(k).append('=').append(ValuesEmulator.get(c.input, k));
				l.add(sb.toString());
			}
		return l;
	}

	/** A custom-data filter entry of a rule. */
	static IData field(String name, String comparator, String value, String type, String join) {
		return rec("fieldName", name, "fieldComparator", comparator, "fieldValue", value, "fieldType", type, "joinOperator", join);
	}

	/** The instances whose status the action changed, "id model action" in id order. */
	static List<String> changed() {
		List<String> l = received("wm.prt.monitor:changeProcessStatus", "ProcessInstanceID", "ProcessModelID", "Action");
		// Natural string order makes the result independent of the order the action made its
		// calls; the order is textual, so "claim-10" would sort before "claim-2".
		l.sort(null);
		return l;
	}

	@Test
	void startAndJoinPublishTheDocumentOverNativeOrJms() throws Exception {
		IData doc = rec("claimID", "claim-9");
		assertEquals("SUCCESS", act("START", rec("doctypeName", "claims.docs:Claim", "document", doc)));
		// Native publishing uses documentTypeName and document, while the JMS send below takes
		// documentType, data and the connection and destination fields.
		assertEquals(List.of("documentTypeName=claims.docs:Claim document={claimID=claim-9}"),
				received("wm.server.publish:publish", "documentTypeName", "document"));
		assertEquals("SUCCESS", act("JOIN", rec("doctypeName", "claims.docs:Claim", "document", doc, "protocolType", "JMS",
				"connectionAlias", "jmsLocal", "destinationName", "claims", "destinationType", "QUEUE")));
		assertEquals(List.of("documentType=claims.docs:Claim data={claimID=claim-9} connectionAliasName=jmsLocal destinationName=claims destinationType=QUEUE"),
				received("pub.prt.jms:send", "documentType", "data", "connectionAliasName", "destinationName", "destinationType"));
	}

	@Test
	void protocolTypeChoosesTheSendServiceAndAnUnknownOneOrNoActionIsRejected() throws Exception {
		// EDA goes to the EDA send service, and an empty protocolType falls back to native
		// publishing.
		act("START", rec("doctypeName", "d:D", "protocolType", "EDA", "connectionAlias", "eda1"));
		act("START", rec("doctypeName", "d:E", "protocolType", ""));
		assertEquals(List.of("documentType=d:D connectionAliasName=eda1"), received("pub.nerve.eda:send", "documentType", "connectionAliasName"));
		assertEquals(List.of("documentTypeName=d:E"), received("wm.server.publish:publish", "documentTypeName"));
		IData in = rec("action", "START", "actionInput", rec("doctypeName", "d:F", "protocolType", "jms"));
		// Service.doInvoke is called directly so the input record can be read afterwards, since
		// the service writes outputMessage into it before failing. Lowercase "jms" names no enum
		// constant, so protocol names match case-sensitively.
		assertThrows(Exception.class, () -> Service.doInvoke(NSName.create(SVC), in));
		assertTrue(ValuesEmulator.getString(in, "outputMessage").contains("No enum constant"), ValuesEmulator.getString(in, "outputMessage"));
		// Still only the two sends from above: a rejected action sends nothing.
		assertEquals(2, HostServices.calls().size());
		IData none = rec("actionInput", rec("doctypeName", "d:G"));
		assertThrows(Exception.class, () -> Service.doInvoke(NSName.create(SVC), none));
		// With no action given, the message carries the MonitorException class name.
		assertEquals("The process action could not be carried out: com.wm.monitor.common.util.MonitorException", ValuesEmulator.getString(none, "outputMessage"));
		assertEquals(2, HostServices.calls().size());
	}

	@Test
	void suspendChangesTheInstancesMatchedByCustomData() throws Exception {
		IData[] eu = { field("region", "=", "EU", "String", null) };
		// region = EU selects claim-1 and claim-2 of rules/Claims from the custom-data rows of
		// examples/actions.sql.
		assertEquals("SUCCESS", act("SUSPEND", rec("processModelID", "rules/Claims", "defaultSvcInputs", eu)));
		assertEquals(List.of("ProcessInstanceID=claim-1 ProcessModelID=rules/Claims Action=SUSPEND",
				"ProcessInstanceID=claim-2 ProcessModelID=rules/Claims Action=SUSPEND"), changed());
	}

	@Test
	void resumeChangesTheInstancesACustomServiceReturns() throws Exception {
		// The instances come from the named custom service rather than from a filter: passing
		// claim-3 in its input changes claim-3 alone.
		IData custom = rec("serviceName", "sample.rules:instancesToChange", "serviceInput", rec("instanceIDs", new String[] { "claim-3" }));
		assertEquals("SUCCESS", act("RESUME", rec("processModelID", "rules/Claims", "customSvcInputs", custom)));
		assertEquals(List.of("ProcessInstanceID=claim-3 ProcessModelID=rules/Claims Action=RESUME"), changed());
	}

	@Test
	void manualQueuesATaskWithTheEngineCallbackOnlyForAPrivatePipeline() throws Exception {
		IData task = rec("taskTypeID", "TT-1", "TaskData", rec("claimID", "claim-1"), "TaskQueueInfo", rec("priority", "2"),
				"ProcessData", rec("_PRT_PRIVATE_PIPELINE_", new byte[] { 1 }));
		assertEquals("SUCCESS", act("MANUAL", rec("TaskInputs", task)));
		ValuesEmulator.put(task, "ProcessData", rec("claimID", "claim-1"));
		act("MANUAL", rec("TaskInputs", task));
		assertEquals(List.of("taskTypeID=TT-1 CallbackServiceName=wm.prt.tde:tdeCallback TaskData={claimID=claim-1} TaskQueueInfo={priority=2}",
				"taskTypeID=TT-1 CallbackServiceName=null TaskData={claimID=claim-1} TaskQueueInfo={priority=2}"),
				received("pub.task.taskclient:queueTask", "taskTypeID", "CallbackServiceName", "TaskData", "TaskQueueInfo"));
		// The second run passes its whole ProcessData as CallbackData. get(1) is the second call
		// recorded overall, so this holds only while each MANUAL run records a single call.
		assertEquals("{claimID=claim-1}", ValuesEmulator.get(HostServices.calls().get(1).input, "CallbackData").toString());
	}

	@Test
	void theFilterMatchesByTheActionsStatusesAndTheFieldsTypedValues() throws Exception {
		// Four instances of rules/Limits with statuses 1, 2048, 8 and 4, all in region EU, and
		// amounts for lim-1 to lim-3 only.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, STATUS) VALUES "
				+ "('lim-1', 1, 'rules/Limits', 1), ('lim-2', 1, 'rules/Limits', 2048), ('lim-3', 1, 'rules/Limits', 8), ('lim-4', 1, 'rules/Limits', 4);\n"
				+ "INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, FIELDNAME, STRINGVALUE, NUMBERVALUE) VALUES ('lim-1', 'region', 'EU', NULL), "
				+ "('lim-2', 'region', 'EU', NULL), ('lim-3', 'region', 'EU', NULL), ('lim-4', 'region', 'EU', NULL), "
				+ "('lim-1', 'amount', NULL, 120), ('lim-2', 'amount', NULL, 80), ('lim-3', 'amount', NULL, 300)");
		IData[] eu = { field("region", "=", "EU", "String", null) };
		act("SUSPEND", rec("processModelID", "rules/Limits", "defaultSvcInputs", eu));
		// SUSPEND takes the instances with statuses 1 and 2048, RESUME takes status 8, and status
		// 4 is taken by neither.
		assertEquals(List.of("lim-1", "lim-2"), ids(changed()));
		act("RESUME", rec("processModelID", "rules/Limits", "defaultSvcInputs", eu));
		assertEquals(List.of("lim-3"), ids(changed()));
		// joinOperator links an entry to the next one, and the last has none. Typed as Number, 100
		// is checked against the amounts 120, 80 and 300, so lim-1 and lim-3 are cancelled and
		// lim-2 is not; lim-4, which has no amount row, is not changed.
		IData[] euOver100 = { field("region", "=", "EU", "String", "AND"), field("amount", ">", "100", "Number", null) };
		act("CANCEL", rec("processModelID", "rules/Limits", "defaultSvcInputs", euOver100));
		assertEquals(List.of("lim-1", "lim-3"), ids(changed()));
		// No instance is in region XX, so nothing changes and no outputMessage is given.
		assertEquals(null, act("FAIL", rec("processModelID", "rules/Limits", "defaultSvcInputs", new IData[] { field("region", "=", "XX", "String", null) })));
		assertEquals(List.of(), ids(changed()));
	}

	/** The instance ids of the status changes made since the last call. */
	static List<String> ids(List<String> changes) {
		List<String> l = new ArrayList<>();
		for (String c : changes)
			l.add(c.substring("ProcessInstanceID=".length(), c.indexOf(' ')));
		// Clearing here resets the calls for the next action, so callers must read all they need
		// before calling ids again.
		HostServices.clearCalls();
		return l;
	}
}
