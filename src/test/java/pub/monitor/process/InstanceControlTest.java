/*
 * Runs the instance control services against instances of model i8/Flow inserted once: status
 * changes, step resubmission, user task priority, the model enable response and resubmit logging.
 * HostServices records the calls that reach engine and remote services. The helpers received and
 * restarts turn those recorded calls into strings that the tests compare. Each test starts with a
 * new session, an empty call record, local resubmission and the stop and resubmit privileges.
 * tearDown clears the privileges and the remote and cluster properties and reloads the package
 * settings, so one test's changes do not reach the next.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HostServices;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.InstanceControl;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.net.HttpInputStream;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayInputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Instance control on instances of its own (model i8/Flow): i8-f failed at step C after A and B completed (each
 * step's start stored a pipeline, C's failure one too), i8-n completed without failure, i8-p runs with the
 * subprocess instances i8-pa (running) and i8-pb (completed).
 */
class InstanceControlTest {
	/**
	 * setUp grants ALL + "stop" and ALL + "resubmit"; tests swap in "modify" or other privileges.
	 */
	static final String P = "pub.monitor.process.instanceControl:", W = "wm.monitor.instanceControl:", ALL = "webm.func.priv.biz.processes.";
	/**
	 * The rows live in the shared database, so this flag keeps them from being inserted a second
	 * time in one run.
	 */
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, ENABLED, DEPLOYMENTTIME) VALUES ('i8/Flow', '1', 1, 'Flow i8', 1, 1);\n"
					+ "INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, SERVER, TYPE) VALUES ('i8/Flow', '1', 1, 'A', 'ls1', 1), ('i8/Flow', '1', 1, 'B', 'ls2', 1), ('i8/Flow', '1', 1, 'C', NULL, 1);\n"
					+ "INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES"
					+ " ('i8-f', 1, 'i8/Flow', '1', 4, 60), ('i8-n', 1, 'i8/Flow', '1', 2, 60), ('i8-p', 1, 'i8/Flow', '1', 1, 60),"
					+ " ('i8-pa', 1, 'i8/Flow', '1', 1, 60), ('i8-pb', 1, 'i8/Flow', '1', 2, 60);\n"
					+ "INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, PARENTINSTANCEITERATION, STATUS, AUDITTIMESTAMP) VALUES"
					+ " ('i8-f', 1, 'i8/Flow', '1', NULL, NULL, 4, 60), ('i8-n', 1, 'i8/Flow', '1', NULL, NULL, 2, 60), ('i8-p', 1, 'i8/Flow', '1', NULL, NULL, 1, 60),"
					+ " ('i8-pa', 1, 'i8/Flow', '1', 'i8-p', 1, 1, 60), ('i8-pb', 1, 'i8/Flow', '1', 'i8-p', 1, 2, 60);\n"
					+ "INSERT INTO PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, SERVERID, PIPELINE, AUDITTIMESTAMP) VALUES"
					+ step("i8-f", "A", 1, "a1", 10) + "," + step("i8-f", "A", 2, null, 20) + "," + step("i8-f", "B", 1, "b1", 30) + ","
					+ step("i8-f", "B", 2, null, 40) + "," + step("i8-f", "C", 1, "c1", 50) + "," + step("i8-f", "C", 4, "c2", 60) + ","
					+ step("i8-n", "A", 1, "n1", 10) + "," + step("i8-n", "A", 2, null, 20));
		loaded = true;
	}

	/**
	 * Builds one VALUES tuple; a pipeline is stored as the UTF-8 bytes of a one-value XML record,
	 * so restarts decodes "c1" to {p=c1}, and a null pipe becomes SQL NULL.
	 */
	static String step(String id, String step, int status, String pipe, int time) {
		return " ('" + id + "', 1, '" + step + "', 1, " + status + ", '127.0.1.7:5555', "
				+ (pipe == null ? "NULL" : "convert_to('<record><value name=\"p\">" + pipe + "</value></record>', 'UTF8')") + ", " + time + ")";
	}

	/** Steps are resubmitted on this server unless a test says otherwise. */
	@BeforeEach
	void setUp() {
		Properties local = new Properties();
		// Resubmitting locally sends restarts straight to wm.prt.monitor:changeProcessStatus; with
		// false they go through pub.remote:invoke.
		local.setProperty("wm.monitor.resubmitOnLocalIS", "true");
		MonitorUtil.initMonitorProperties(local);
		Services.newSession();
		// Empties the call record so that received and restarts see only this test's calls.
		HostServices.clearCalls();
		System.setProperty("host.privileges.Administrator", ALL + "stop," + ALL + "resubmit");
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty("host.privileges.Administrator");
		System.clearProperty("host.remote.servers");
		System.clearProperty("watt.server.cluster.aware");
		// Reloads the package settings, replacing the properties a test passed to
		// initMonitorProperties.
		Services.invoke("wm.monitor.admin:getConfigProperties");
	}

	/** What the stand-in service of that name received, call by call, as the values of the keys asked. */
	static List<String> received(String service, String... keys) {
		// Each matching call becomes a List.toString of the asked values, such as "[i8-f, i8/Flow,
		// 1, SUSPEND, 1]"; a missing key shows as null.
		List<String> l = new ArrayList<>();
		for (HostServices.Call c : HostServices.calls())
			if (c.name.equals(service)) {
				List<Object> v = new ArrayList<>();
				for (String k : keys)
					v.add(ValuesEmulator.get(c.input, k));
				l.add(v.toString());
			}
		return l;
	}

	/** The restarts the engine received: instance, step, the pipeline it was given. */
	static List<String> restarts() throws Exception {
		// Only changeProcessStatus calls that carry RestartParameters count, so suspend, resume
		// and cancel are left out; the Pipeline bytes are decoded into a record printed like
		// {p=c1}.
		List<String> l = new ArrayList<>();
		for (HostServices.Call c : HostServices.calls()) {
			IData r = (IData) ValuesEmulator.get(c.input, "RestartParameters");
			if (c.name.equals("wm.prt.monitor:changeProcessStatus") && r != null)
				l.add(ValuesEmulator.get(c.input, "ProcessInstanceID") + " " + ValuesEmulator.get(r, "TargetStepID") + " "
						+ new IDataXMLCoder().decodeFromBytes((byte[]) ValuesEmulator.get(r, "Pipeline")));
		}
		return l;
	}

	/**
	 * Takes alternating keys and values; an odd number of arguments fails on the missing value.
	 */
	static IData rec(Object... kv) {
		IData d = IDataFactory.create();
		for (int i = 0; i < kv.length; i += 2)
			ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
		return d;
	}

	/**
	 * Gives controlMessage, which is null when the user lacks the privilege.
	 */
	static Object status(String id, String action) throws Exception {
		return ValuesEmulator.get(Services.invoke(P + "changeInstanceStatus", "instanceID", id, "controlAction", action, "modelID", "i8/Flow",
				"modelVersion", "1", "instanceIteration", "1"), "controlMessage");
	}

	static IData resubmitStep(String svc, Object... more) throws Exception {
		// By default targets step C, iteration 1, of i8-f; the extra inputs are appended after
		// these, for example stepPipeline.
		List<Object> in = new ArrayList<>(List.of("instanceID", "i8-f", "instanceIteration", "1", "stepID", "C", "stepIteration", "1"));
		in.addAll(List.of(more));
		return Services.invoke(svc + "resubmitInstanceStep", in.toArray());
	}

	/** Lets the engine's quality of service enable resubmission of these steps of i8/Flow (none: no resubmission settings). */
	static void enable(String... steps) throws Exception {
		IData qos = rec("ModelID", "i8/Flow", "ModelVersion", "1");
		IData[] list = new IData[steps.length];
		for (int i = 0; i < steps.length; i++)
			list[i] = rec("StepID", steps[i], "EnableResubmissionValue", "true");
		// With no steps the EnableResubmission key is left out entirely, so the model has no
		// resubmission settings at all.
		if (steps.length > 0)
			ValuesEmulator.put(qos, "EnableResubmission", list);
		Services.invoke("wm.prt.monitor:changeModelQoS", "wm.prt.model:QoSChange", qos);
		// Clears the record so the QoS change itself is not counted among the restarts.
		HostServices.clearCalls();
	}

	@Test
	void statusChangesReachTheEngineAndAStopReachesTheRunningChildren() throws Exception {
		assertEquals("The control request was sent to the process engine.", status("i8-f", "SUSPEND"));
		status("i8-f", "RESUME");
		status("i8-p", "CANCEL");
		// Cancelling i8-p also cancels its running child i8-pa; the completed child i8-pb gets no
		// call.
		assertEquals(List.of("[i8-f, i8/Flow, 1, SUSPEND, 1]", "[i8-f, i8/Flow, 1, RESUME, 1]", "[i8-p, i8/Flow, 1, CANCEL, 1]", "[i8-pa, i8/Flow, 1, CANCEL, 1]"),
				received("wm.prt.monitor:changeProcessStatus", "ProcessInstanceID", "ProcessModelID", "ProcessModelVersion", "Action", "ProcessIteration"));
	}

	@Test
	void resubmissionsRestartTheFailedStepWithItsStoredPipeline() throws Exception {
		assertEquals("The pipeline was resubmitted at step C.", ValuesEmulator.get(resubmitStep(P), "controlMessage"));
		resubmitStep(W);
		Services.invoke(P + "resubmitAllFailed", "modelID", "i8/Flow", "dateCreated", "2020-01-01");
		assertEquals("The control request was sent to the process engine.",
				ValuesEmulator.get(Services.invoke(P + "resubmitAllFailed", "modelID", "i8/Flow"), "controlMessage"));
		Services.invoke("wm.monitor.instance:getInstanceList", "listID", "searchInstances", "modelIDList", new String[] { "i8/Flow" });
		// The wm variant takes no inputs; it runs right after getInstanceList searched i8/Flow in
		// the same session and reports i8-f, the one failed instance.
		assertEquals("The failed steps of these instances were resubmitted:<br>&nbsp;&nbsp;i8-f:1<br>",
				ValuesEmulator.get(Services.invoke(W + "resubmitAllFailed"), "controlMessage"));
		// All four resubmissions restart i8-f at C with c1, the pipeline stored with C's first
		// row.
		assertEquals(List.of("i8-f C {p=c1}", "i8-f C {p=c1}", "i8-f C {p=c1}", "i8-f C {p=c1}"), restarts());
		assertEquals(List.of("[Administrator, RESTART, 1]"), received("wm.prt.monitor:changeProcessStatus", "UserName", "Action", "ProcessIteration").subList(0, 1));
	}

	@Test
	void userTaskPriorityGoesToTheEngineFromAPipelineOrAJsonBody() throws Exception {
		// Three input forms reach the engine alike: plain pipeline fields, a JSON body in
		// contentStream, and a userTaskPriorityData record.
		Services.invoke(P + "changeUserTaskPriority", "ProcessInstanceID", "i8-p", "Priority", "high");
		String json = "{\"userTaskPriorityData\": {\"ProcessInstanceID\": \"i8-pa\", \"Priority\": \"low\"}}";
		Services.invoke("rs.monitor.process.changeUserTaskPriority:_post", "contentStream", new HttpInputStream(new ByteArrayInputStream(json.getBytes())));
		Services.invoke("rs.monitor.process.changeUserTaskPriority:_post", "userTaskPriorityData", rec("ProcessInstanceID", "i8-pb", "Priority", "medium"));
		assertEquals(List.of("[i8-p, high]", "[i8-pa, low]", "[i8-pb, medium]"), received("wm.prt.monitor:changeProcessPriority", "ProcessInstanceID", "Priority"));
	}

	@Test
	void pmControlChangesTheModelWhenAllItsServersReportedAndLogsResubmissions() throws Exception {
		System.setProperty("host.privileges.Administrator", "webm.apps.config.process.list");
		IData event = rec("DisableModelID", "i8/Flow", "Timestamp", "5", "DisableServers", new String[] { "ls1" });
		Services.invoke("wm.monitor.pmControl:handleResponseEvent", "wm.prt.model:EnableResponse", event);
		// Only ls1 has reported so far, and the model's steps also run on ls2, so the model stays
		// enabled (1).
		assertEquals(1, enabled());
		ValuesEmulator.put(event, "DisableServers", new String[] { "ls2" });
		Services.invoke("wm.monitor.pmControl:handleResponseEvent", "wm.prt.model:EnableResponse", event);
		// Once ls2 reports as well, every server of the model has answered and ENABLED becomes 0.
		assertEquals(0, enabled());

		TestDatabase.execute("INSERT INTO WMSERVICE (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVICENAME, CUSTOMCONTEXTID) VALUES ('i8-r', 'i8-r', 'i8-c', 'i8.svc:run', 'C-8')");
		Services.invoke("wm.monitor.pmControl:logServiceResubmit", "contextID", "i8-c", "serverID", "lsX");
		List<AuditLogManager.Published> published = AuditLogManager.published();
		AuditLogManager.Published last = published.get(published.size() - 1);
		// The published record carries the root and own context of the WMSERVICE row and its
		// service name and custom context id.
		assertEquals("[i8-r, i8-c] i8.svc:run 32768 C-8", List.of(last.contexts) + " " + ValuesEmulator.get(last.record, "ServiceName") + " "
				+ ValuesEmulator.get(last.record, "Status") + " " + ValuesEmulator.get(last.record, "CustomContextID"));
		// A context id with no WMSERVICE row makes the service throw.
		assertThrows(Exception.class, () -> Services.invoke("wm.monitor.pmControl:logServiceResubmit", "contextID", "i8-none"));

		Services.invoke("wm.monitor.pmControl:logProcessResubmit", "processKey", "i8/Flow", "modelVersion", "1", "instanceId", "i8-pa", "instanceIter", "1",
				"parInstanceId", "i8-p", "parInstanceIter", "1");
		// A parent instance id without its iteration is rejected, and the error names
		// parInstanceIter.
		assertTrue(assertThrows(Exception.class, () -> Services.invoke("wm.monitor.pmControl:logProcessResubmit", "processKey", "i8/Flow", "modelVersion", "1",
				"instanceId", "i8-pa", "instanceIter", "1", "parInstanceId", "i8-p")).getMessage().contains("parInstanceIter"));
	}

	static int enabled() throws Exception {
		try (java.sql.Connection c = DriverManager.getConnection(TestDatabase.URL, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT ENABLED FROM WMPROCESSDEFINITION WHERE PROCESSKEY = 'i8/Flow'")) {
			// Assumes the row exists; rs.next is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void eachControlNeedsItsPrivilegeAndOnlyTheModifyPrivilegeResubmitsAnEditedPipeline() throws Exception {
		System.clearProperty("host.privileges.Administrator");
		assertNull(status("i8-f", "SUSPEND"));
		assertEquals("Unable to identify the permission for the current user or user doesnt have permission to resubmit.",
				ValuesEmulator.get(resubmitStep(P), "controlMessage"));
		assertNull(ValuesEmulator.get(resubmitStep(W), "controlMessage"));
		assertNull(ValuesEmulator.get(Services.invoke(P + "resubmitAllFailed", "modelID", "i8/Flow"), "controlMessage"));
		assertNull(ValuesEmulator.get(Services.invoke(W + "resubmitAllFailed"), "controlMessage"));
		// With no privilege none of these calls reaches the engine.
		assertEquals(List.of(), HostServices.calls());

		IData edited = rec("p", "edited");
		System.setProperty("host.privileges.Administrator", ALL + "resubmit");
		// With only the resubmit privilege the edited pipeline is ignored and the stored c1 is
		// sent.
		resubmitStep(P, "stepPipeline", edited);
		System.setProperty("host.privileges.Administrator", ALL + "modify");
		// With the modify privilege the edited pipeline replaces the stored one.
		resubmitStep(P, "stepPipeline", edited);
		// The wm service reads the edited pipeline from the session's "pipeline" value.
		Services.newSession().put("pipeline", edited);
		resubmitStep(W);
		assertEquals(List.of("i8-f C {p=c1}", "i8-f C {p=edited}", "i8-f C {p=edited}"), restarts());
	}

	@Test
	void aFailedInstanceRestartsAtTheClosestOrTheEarliestStepEnabledForResubmission() throws Exception {
		enable("A", "B");
		// With A and B enabled and C failed, the restart goes to B, the nearest enabled step, and
		// the instance id is returned.
		assertEquals("i8-f", InstanceControl.resubmitFailedInstance("i8-f", 1, 4));
		InstanceControl.resubmitFailedInstance("i8-f", 2, 4);
		InstanceControl.resubmitFailedInstance("i8-f", 1, 2);
		// i8-n with these arguments gives null and restarts nothing; with 2 as the second argument
		// it restarts at A.
		assertNull(InstanceControl.resubmitFailedInstance("i8-n", 1, 4));
		InstanceControl.resubmitFailedInstance("i8-n", 2, 4);
		// Trace: B for (i8-f,1,4); A for (i8-f,2,4) and (i8-f,1,2); A with n1 for (i8-n,2,4).
		assertEquals(List.of("i8-f B {p=b1}", "i8-f A {p=a1}", "i8-f A {p=a1}", "i8-n A {p=n1}"), restarts());

		enable("C");
		InstanceControl.resubmitFailedInstance("i8-f", 1, 4);
		InstanceControl.resubmitAllFailedSteps("i8-f", 1, 4);
		// With C enabled, the failed-instance restart sends c2, stored on C's later row, while the
		// all-failed-steps restart sends c1.
		assertEquals(List.of("i8-f C {p=c2}", "i8-f C {p=c1}"), restarts());
		enable();
		// Without any resubmission settings the failed-instance restart throws, but the
		// all-failed-steps restart still restarts C of i8-f and nothing for i8-n.
		assertThrows(MonitorException.class, () -> InstanceControl.resubmitFailedInstance("i8-f", 1, 4));
		InstanceControl.resubmitAllFailedSteps("i8-f", 1, 4);
		InstanceControl.resubmitAllFailedSteps("i8-n", 1, 4);
		assertEquals(List.of("i8-f C {p=c2}"), restarts());
	}

	@Test
	void theStepsServerTakesTheRestartUnlessResubmittingLocallyOrInACluster() throws Exception {
		// Maps the alias east to the server address stored on the steps, so the restart goes to
		// that server.
		System.setProperty("host.remote.servers", "east=127.0.1.7:5555");
		Properties remote = new Properties();
		remote.setProperty("wm.monitor.resubmitOnLocalIS", "false");
		MonitorUtil.initMonitorProperties(remote);
		resubmitStep(P);
		// The remote path first pings east, then sends the RESTART there.
		assertEquals(List.of("[east, wm.server:ping, null]", "[east, wm.prt.monitor:changeProcessStatus, RESTART]"), received("pub.remote:invoke", "$alias", "$service", "Action"));
		// Changing the same Properties object takes effect without calling initMonitorProperties
		// again.
		remote.setProperty("wm.monitor.resubmit.GDEnabled", "true");
		resubmitStep(P);
		String tid = (String) ValuesEmulator.get(HostServices.calls().stream().filter(c -> c.name.equals("pub.remote.gd:start")).findFirst().get().input, "tid");
		assertEquals(List.of("[east]"), received("pub.remote.gd:start", "alias"));
		// With guaranteed delivery, start, invoke and end all use the same transaction id.
		assertEquals(List.of("[" + tid + ", wm.prt.monitor:changeProcessStatus]"), received("pub.remote.gd:invoke", "tid", "service"));
		assertEquals(List.of("[" + tid + "]"), received("pub.remote.gd:end", "tid"));
		System.setProperty("watt.server.cluster.aware", "true");
		HostServices.clearCalls();
		resubmitStep(P);
		assertEquals(List.of("i8-f C {p=c1}"), restarts());
		// In a cluster the restart goes to the local engine as the only call, even though
		// resubmitOnLocalIS is false.
		assertEquals(1, HostServices.calls().size());
	}
}
