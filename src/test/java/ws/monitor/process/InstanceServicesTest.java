/*
 * Exercises the portal's process-instance services against the rows that portalInstances.sql
 * loads. It calls each service through Services.invoke and reads the output by slash-separated
 * paths. The script runs only on the first fixture call. Each test starts a new session, clears
 * the recorded host calls, and grants the stop and resubmit process privileges, which tearDown
 * removes again. Helpers supply the usual instance, iteration, model and step inputs. They also
 * turn a column of result rows into one space-separated string for single-line comparison, and
 * render the changeProcess calls received, so that controls are checked by what they sent.
 */
package ws.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The portal's instance services (ws.monitor.process.instance, instanceControl, instanceSteps) on src/test/resources/portalInstances.sql. */
class InstanceServicesTest {
	/**
	 * Prefixes of the three service folders; each call appends the service name.
	 */
	static final String I = "ws.monitor.process.instance:", C = "ws.monitor.process.instanceControl:", S = "ws.monitor.process.instanceSteps:";
	/**
	 * SHIP is the default model id; PRIV is the prefix that a privilege's final word is appended
	 * to.
	 */
	static final String SHIP = "i10/Ship", PRIV = "webm.func.priv.biz.processes.";
	/**
	 * Base timestamp in milliseconds; the date criteria and the inserted rows use it and offsets
	 * such as T + 20500 and T + 60000.
	 */
	static final long T = 1775030400000L;
	/**
	 * Static, and set after the first load, so later fixture calls skip the script instead of
	 * inserting the rows again; fixture is synchronized to keep check and set together.
	 */
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("src/test/resources/portalInstances.sql")));
		loaded = true;
	}

	@BeforeEach
	void setUp() {
		Services.newSession();
		HostServices.clearCalls();
		// Each test starts with Administrator holding stop and resubmit; the controls test clears
		// this partway through to check refusals.
		System.setProperty("host.privileges.Administrator", PRIV + "stop," + PRIV + "resubmit");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("host.privileges.Administrator");
	}

	/** The values of a column of the rows (a Table or an array of records) at that path of the output, joined by spaces. */
	static String col(IData out, String path, String column) {
		Object v = get(out, path);
		// A Table yields its value rows, an absent value yields no rows (an empty string), and
		// anything else is cast to an array of records; String.valueOf turns a missing column into
		// "null".
		Object[] rows = v instanceof Table ? ((Table) v).getValues() : v == null ? new Object[0] : (Object[]) v;
		List<String> l = new ArrayList<>();
		for (Object r : rows)
			l.add(String.valueOf(ValuesEmulator.get((IData) r, column)));
		return String.join(" ", l);
	}

	static Object get(IData out, String path) {
		Object v = out;
		// Once a key is missing, every later key also yields null instead of failing; for example,
		// details/modelId on an unknown instance gives null.
		for (String k : path.split("/"))
			v = v == null ? null : ValuesEmulator.get((IData) v, k);
		return v;
	}

	/** The ids searchInstances finds in model i10/Ship (unless the input names other models) with the inputs given. */
	static String search(Object... kv) throws Exception {
		List<Object> in = new ArrayList<>(List.of("modelId", new String[] { SHIP }, "isAnd", "true"));
		// The caller's pairs are inserted ahead of the defaults, so a caller's modelId or isAnd
		// comes first in the input.
		in.addAll(0, List.of(kv));
		return col(Services.invoke(I + "searchInstances", in.toArray()), "searchProcessInstanceResult/processInstances", "instanceId");
	}

	static IData step(String service, Object... more) throws Exception {
		// The defaults address iteration 1 of instance i10-a in deployment 1 of SHIP; extra pairs
		// follow them.
		List<Object> in = new ArrayList<>(List.of("instanceId", "i10-a", "instanceIteration", "1", "modelId", SHIP, "deployVersion", "1"));
		in.addAll(List.of(more));
		return Services.invoke(service, in.toArray());
	}

	static IData control(String service, Object... more) throws Exception {
		// The control folder spells its keys instanceID and stepID and defaults to step B,
		// iteration 1.
		List<Object> in = new ArrayList<>(List.of("instanceID", "i10-a", "instanceIteration", "1", "stepID", "B", "stepIteration", "1"));
		in.addAll(List.of(more));
		return Services.invoke(C + service, in.toArray());
	}

	/** The requests the engine stand-in received: instance, action and the restarted step. */
	static List<String> engine() {
		List<String> l = new ArrayList<>();
		// Each changeProcess call becomes the instance and action, then the priority and the
		// restart target step when present; for example "i10-a RESTART B", or "i10-d null high"
		// for a priority change with no action.
		for (HostServices.Call c : HostServices.calls())
			if (c.name.startsWith("wm.prt.monitor:changeProcess"))
				l.add(ValuesEmulator.get(c.input, "ProcessInstanceID") + " " + ValuesEmulator.get(c.input, "Action")
						+ (ValuesEmulator.get(c.input, "Priority") != null ? " " + ValuesEmulator.get(c.input, "Priority") : "")
						+ (get(c.input, "RestartParameters/TargetStepID") != null ? " " + get(c.input, "RestartParameters/TargetStepID") : ""));
		return l;
	}

	@Test
	void listsAndSearchesFindTheInstancesOfAModel() throws Exception {
		// Statuses 4 and 8 keep i10-b and i10-a, in that order; getList reports analysisEnabled as
		// 1, while searchInstances reports true.
		IData list = Services.invoke(I + "getList", "modelId", new String[] { SHIP }, "status", new Integer[] { 4, 8 }, "isAnd", "true");
		assertEquals("i10-b i10-a", col(list, "thumbnails", "instanceId"));
		assertEquals("1 1", col(list, "thumbnails", "analysisEnabled"));
		IData found = Services.invoke(I + "searchInstances", "modelId", new String[] { SHIP }, "customId", "I10-C");
		assertEquals("i10-c true 1", col(found, "searchProcessInstanceResult/processInstances", "instanceId") + " "
				+ col(found, "searchProcessInstanceResult/processInstances", "analysisEnabled") + " " + get(found, "searchProcessInstanceResult/totalBPMSearchItems"));
		// The one-minute window starting at T holds only i10-c.
		IData ids = Services.invoke(I + "getInstanceIDList", "modelId", SHIP, "fromDate", T, "toDate", T + 60000);
		assertEquals("i10-c", col(ids, "instanceIDs", "instanceId"));
	}

	@Test
	void anInstanceShowsItsStepsLoopsHistoryTransitionsAndImage() throws Exception {
		IData d = step(I + "getDetails");
		assertEquals("Ship i10 Failed I10-A", get(d, "details/modelName") + " " + get(d, "details/lastStatusDecode") + " " + get(d, "details/customId"));
		IData steps = step(I + "getSteps");
		// Step B appears once for each loop iteration 0, 1 and 2.
		assertEquals("A C B B B", col(steps, "stepList", "stepId"));
		assertEquals("0 0 0 1 2", col(steps, "stepList", "loopIteration"));
		// substring(28) skips two 13-digit times and their spaces (13+1+13+1 = 28), so only B's
		// three times are compared.
		assertEquals("1775030402100 1775030402100 1775030402600", col(steps, "stepList", "startTime").substring(28));
		assertEquals("1775030403000 1775030402500 1775030403000", col(steps, "stepList", "endTime").substring(28));
		// Only step C started a subprocess, i10-a1.
		assertEquals("null i10-a1 null null null", col(steps, "stepList", "subprocessInstanceId"));
		IData details = step(I + "getStepDetails", "stepId", "B", "stepIteration", "1");
		assertEquals("Bill 4 1775030402100 i10.bill:run", get(details, "details/stepName") + " " + get(details, "details/status") + " "
				+ get(details, "details/startTime") + " " + get(details, "details/component"));
		IData accept = step(I + "getStepDetails", "stepId", "A", "stepIteration", "1");
		assertEquals("ctx-i10 i10.accept:check", get(accept, "details/contextId") + " " + get(accept, "details/serviceName"));
		// B's history lists Failed before Started.
		assertEquals("Failed Started", col(step(I + "getStepHistory", "stepId", "B", "stepIteration", "1"), "stepList", "statusDecode"));
		IData transitions = Services.invoke(I + "getInstanceTransitions", "instanceID", "i10-a");
		// The two columns pair by position: A to C, and C to B.
		assertEquals("A C > C B", col(transitions, "transitions", "SOURCESTEPID") + " > " + col(transitions, "transitions", "TARGETSTEPID"));
		// An instance without transitions has no transitions key at all.
		assertNull(ValuesEmulator.get(Services.invoke(I + "getInstanceTransitions", "instanceID", "i10-d"), "transitions"));
		IData image = step(I + "getImageInfo");
		assertEquals("A C B B B", col(image, "imageData/stepStatusArray", "stepId"));
		assertEquals("i10-a1", col(image, "imageData/imageMap", "instanceId"));
	}

	@Test
	void anInstanceShowsItsActionsBusinessDataErrorsAndActivityLogs() throws Exception {
		// Without a step, the list covers the instance's actions, one of them with no step id; for
		// step B it is a single Resubmit.
		assertEquals("B null", col(step(I + "getActions"), "actionList", "STEPID"));
		assertEquals("Resubmit", col(step(I + "getActions", "stepId", "B", "stepIteration", "1"), "actionList", "ACTIONDECODE"));
		assertEquals("UPS 7.25", col(step(I + "getCustomData"), "customFieldList", "fieldValue"));
		assertEquals("carrier weight", col(step(I + "getCustomData", "stepId", "A", "stepIteration", "1"), "customFieldList", "fieldName"));
		IData errors = step(I + "getErrors");
		// Instance-wide errors name their step; asked per step, the single row has no stepName.
		assertEquals("Bill rejected|Bill", col(errors, "errorList", "errorMessage") + "|" + col(errors, "errorList", "stepName"));
		assertEquals("null", col(step(I + "getErrors", "stepId", "B", "stepIteration", "1"), "errorList", "stepName"));
		assertEquals("Order checked", col(step(I + "getActivityLogs"), "activityLogList", "BRIEFMESSAGE"));
		assertEquals("Order checked", col(step(I + "getActivityLogs", "stepId", "A", "stepIteration", "1"), "activityLogList", "BRIEFMESSAGE"));
	}

	@Test
	void aStepsStoredPipelineIsShownWithoutTheEnginesEntries() throws Exception {
		String xml = (String) ValuesEmulator.get(step(I + "getStepPipeline", "stepId", "B", "stepIteration", "1"), "pipeXML");
		// Step B's stored pipeline keeps its own b1 value but no ProcessData entry; the
		// instanceSteps folder returns identical XML, and step C has nothing stored.
		assertTrue(xml.contains("b1") && !xml.contains("ProcessData"), xml);
		assertEquals(xml, ValuesEmulator.get(step(S + "getStepPipeline", "stepId", "B", "stepIteration", "1"), "pipeXML"));
		assertEquals("<warning>No data returned.</warning>", ValuesEmulator.get(step(I + "getStepPipeline", "stepId", "C", "stepIteration", "1"), "pipeXML"));
		// getPipelineSet returns B's pipeline and no global data, matching getPipeline and
		// getGlobalData called separately.
		IData details = control("getPipelineSet");
		assertEquals("b1 null", get(details, "pipeline/order") + " " + get(details, "globalData"));
		assertEquals("b1", get(control("getPipeline"), "pipeline/order"));
		assertNull(get(control("getGlobalData"), "globalData"));
		// This variant also takes a status and reports the step label, user and pipeNull for step
		// A.
		IData stepData = Services.invoke(S + "getStepDetails", "instanceID", "i10-a", "instanceIteration", "1", "stepID", "A", "stepIteration", "1", "status", "2");
		assertEquals("Accept eve false", get(stepData, "stepData/stepLabel") + " " + get(stepData, "stepData/user") + " " + get(stepData, "stepData/pipeNull"));
	}

	@Test
	void controlsReachTheEngineAndResubmitTheClosestEarliestOrAllFailedSteps() throws Exception {
		// setPriority echoes the priority and setStatus answers success; these become the first
		// two engine calls.
		assertEquals("high", ValuesEmulator.get(Services.invoke(C + "setPriority", "instanceID", "i10-d", "priority", "high"), "success"));
		assertEquals("success", ValuesEmulator.get(Services.invoke(C + "setStatus", "instanceID", "i10-d", "controlAction", "SUSPEND"), "success"));
		assertEquals(true, ValuesEmulator.get(control("resubmitStep"), "success"));
		// Enables resubmission for steps A and B of deployment 1 before the bulk resubmits run.
		IData qos = IDataFactory.create(new Object[][] { { "ModelID", SHIP }, { "ModelVersion", "1" }, { "EnableResubmission", new IData[] {
				IDataFactory.create(new Object[][] { { "StepID", "A" }, { "EnableResubmissionValue", "true" } }),
				IDataFactory.create(new Object[][] { { "StepID", "B" }, { "EnableResubmissionValue", "true" } }) } } });
		Services.invoke("wm.prt.monitor:changeModelQoS", "wm.prt.model:QoSChange", qos);
		// The unknown id nope is left out of the resubmitted list without failing the call.
		String[] ids = { "i10-a", "i10-b", "nope" };
		// Type 1 restarts i10-a at B and resumes i10-b; type 2 restarts i10-a at A; type 3
		// restarts it at B again, each time also resuming i10-b.
		IData closest = Services.invoke(C + "resubmitAllFailedEarliestAndClosest", "instanceId", ids, "resubmitType", "1");
		assertEquals(List.of("i10-a", "i10-b"), List.of((String[]) ValuesEmulator.get(closest, "resubmitted")));
		Services.invoke(C + "resubmitAllFailed", "instanceId", ids, "resubmitType", "2");
		Services.invoke(C + "resubmitAllFailed", "instanceId", ids, "resubmitType", "3");
		assertEquals(List.of("i10-d null high", "i10-d SUSPEND", "i10-a RESTART B", "i10-a RESTART B", "i10-b RESUME", "i10-a RESTART A", "i10-b RESUME",
				"i10-a RESTART B", "i10-b RESUME"), engine());

		System.clearProperty("host.privileges.Administrator");
		// Clears the earlier calls so the final check sees only calls made after the privileges
		// are removed.
		HostServices.clearCalls();
		// Without privileges, setStatus returns refusal text as its success value, the resubmits
		// return nothing, and no call reaches the engine.
		assertEquals("User does not have permission to perform this operation",
				ValuesEmulator.get(Services.invoke(C + "setStatus", "instanceID", "i10-d", "controlAction", "SUSPEND"), "success"));
		assertNull(ValuesEmulator.get(control("resubmitStep"), "success"));
		assertNull(ValuesEmulator.get(Services.invoke(C + "resubmitAllFailed", "instanceId", ids, "resubmitType", "3"), "resubmitted"));
		assertEquals(List.of(), engine());
	}

	@Test
	void anUnknownInstanceHasNothingToShowAndCannotBeControlled() throws Exception {
		// One input set serves every instance-folder service called for the unknown instance.
		Object[] nope = { "instanceId", "nope", "instanceIteration", "1", "stepId", "B", "stepIteration", "1", "modelId", SHIP, "deployVersion", "1" };
		assertNull(get(Services.invoke(I + "getDetails", nope), "details/modelId"));
		assertNull(ValuesEmulator.get(Services.invoke(I + "getSteps", nope), "stepList"));
		// getErrors yields no rows, which col renders as an empty string.
		assertEquals("", col(Services.invoke(I + "getErrors", nope), "errorList", "stepId"));
		assertEquals("<warning>No data returned.</warning>", ValuesEmulator.get(Services.invoke(I + "getStepPipeline", nope), "pipeXML"));
		assertNull(ValuesEmulator.get(Services.invoke(C + "getPipeline", "instanceID", "nope", "instanceIteration", "1", "stepID", "B", "stepIteration", "1"), "pipeline"));
		// Step details with a status, setStatus and resubmitStep throw instead of returning empty
		// output.
		assertThrows(Exception.class, () -> Services.invoke(S + "getStepDetails", "instanceID", "nope", "instanceIteration", "1", "stepID", "B", "stepIteration", "1", "status", "4"));
		assertThrows(Exception.class, () -> Services.invoke(C + "setStatus", "instanceID", "nope", "controlAction", "SUSPEND"));
		assertThrows(Exception.class, () -> Services.invoke(C + "resubmitStep", "instanceID", "nope", "instanceIteration", "1", "stepID", "B", "stepIteration", "1"));
		assertEquals(List.of(), engine());
	}

	/**
	 * Builds a single customData criterion record.
	 */
	static IData field(String name, String type, String op, String value) {
		return IDataFactory.create(new Object[][] { { "fieldName", name }, { "fieldType", type }, { "fieldOp", op }, { "value", value } });
	}

	@Test
	void searchCriteriaCombineStatusesKeywordChildrenBusinessDataDatesStepsAndErrors() throws Exception {
		// Statuses {4, 8} keep i10-b and i10-a, {-1, 4} returns all four instances, and {8, -1}
		// only i10-b.
		assertEquals("i10-b i10-a", search("status", new Integer[] { 4, 8 }));
		assertEquals("i10-d i10-c i10-b i10-a", search("status", new Integer[] { -1, 4 }));
		assertEquals("i10-b", search("status", new Integer[] { 8, -1 }));
		// With isAnd false, i10-c matches status 2 and i10-b matches the keyword; with the default
		// isAnd true, no instance matches both.
		assertEquals("i10-c i10-b", search("keyword", "i10-b", "isAnd", "false", "status", new Integer[] { 2 }));
		assertEquals("", search("keyword", "i10-b", "status", new Integer[] { 2 }));
		String[] sub = { "i10/Sub" };
		assertEquals("i10-a1", search("modelId", sub));
		// The #top10# keyword gives neither a total nor any rows.
		IData top = Services.invoke(I + "searchInstances", "modelId", sub, "keyword", "#top10#");
		assertEquals("null", String.valueOf(get(top, "searchProcessInstanceResult/totalBPMSearchItems")));
		assertEquals("", col(top, "searchProcessInstanceResult/processInstances", "instanceId"));
		// The parent filters find i10-a1 only under parent step iteration 1.
		assertEquals("i10-a1", search("modelId", sub, "parentInstanceId", "i10-a", "parentStepIter", "1"));
		assertEquals("", search("modelId", sub, "parentInstanceId", "i10-a", "parentStepIter", "2"));
		// "up" matches i10-a's UPS despite the case difference, and an empty Contains value
		// matches both i10-c and i10-a.
		assertEquals("i10-a", search("customData", new IData[] { field("carrier", "String", "Contains", "up") }));
		assertEquals("i10-c i10-a", search("customData", new IData[] { field("carrier", "String", "Contains", "") }));
		// From T + 20500, filterOnLast true keeps i10-d and i10-c, and the default keeps only
		// i10-d.
		assertEquals("i10-d i10-c", search("fromDate", T + 20500, "filterOnLast", "true"));
		assertEquals("i10-d", search("fromDate", T + 20500));
		// Step A with a user filter, and a role with an error text, each narrow the search to one
		// instance.
		assertEquals("i10-c", search("stepId", "A", "user", "an"));
		assertEquals("i10-a", search("role", "clerk", "error", "REJECTED"));

		// add puts its pairs in front of these, so add(dates, "toDate", T + 1) shrinks the window
		// to one millisecond and no ids come back.
		Object[] dates = { "modelId", SHIP, "fromDate", T, "toDate", T + 60000 };
		assertEquals("i10-c", col(Services.invoke(I + "getInstanceIDList", add(dates, "status", "-3")), "instanceIDs", "instanceId"));
		assertEquals("i10-d", col(Services.invoke(I + "getInstanceIDList", add(dates, "status", "1")), "instanceIDs", "instanceId"));
		assertNull(ValuesEmulator.get(Services.invoke(I + "getInstanceIDList", add(dates, "toDate", T + 1)), "instanceIDs"));
		// Without a modelId the call throws, and without toDate the error message names that
		// field.
		assertThrows(Exception.class, () -> Services.invoke(I + "getInstanceIDList", "fromDate", T, "toDate", T + 60000));
		assertTrue(assertThrows(Exception.class, () -> Services.invoke(I + "getInstanceIDList", "modelId", SHIP, "fromDate", T)).getMessage().contains("toDate"));
	}

	/**
	 * The pairs in more are placed ahead of those in a.
	 */
	static Object[] add(Object[] a, Object... more) {
		List<Object> l = new ArrayList<>(List.of(more));
		l.addAll(List.of(a));
		return l.toArray();
	}

	@Test
	void resultsAreTheNewestMaxRowsAndTheSearchCountsAllMatches() throws Exception {
		// maxRows 2 returns the newest two, i10-d and i10-c, while totalBPMSearchItems still
		// counts all 4 matches.
		IData page = Services.invoke(I + "searchInstances", "modelId", new String[] { SHIP }, "maxRows", 2);
		assertEquals("i10-d i10-c 4", col(page, "searchProcessInstanceResult/processInstances", "instanceId") + " "
				+ get(page, "searchProcessInstanceResult/totalBPMSearchItems"));
		assertEquals("i10-d", col(Services.invoke(I + "getList", "modelId", new String[] { SHIP }, "maxRows", 1), "thumbnails", "instanceId"));
		assertEquals("i10-d i10-c i10-b i10-a", col(Services.invoke(I + "getList", "modelId", new String[] { SHIP }), "thumbnails", "instanceId"));
		// An unmatched getList has no thumbnails key, while searchInstances returns an empty array
		// and a count of 0.
		assertNull(ValuesEmulator.get(Services.invoke(I + "getList", "modelId", new String[] { SHIP }, "instanceId", "nope"), "thumbnails"));
		IData none = Services.invoke(I + "searchInstances", "modelId", new String[] { SHIP }, "instanceId", "nope");
		assertEquals("0 0", ((Object[]) get(none, "searchProcessInstanceResult/processInstances")).length + " " + get(none, "searchProcessInstanceResult/totalBPMSearchItems"));
	}

	@Test
	void aStepLoggedTwiceInOneMillisecondKeepsOneStatusWithItsText() throws Exception {
		// Two audit rows for step B of i10-z share timestamp T, with status 2 and status 4.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, AUDITTIMESTAMP) VALUES "
				+ "('i10-z', 1, 'B', 1, 2, " + T + "), ('i10-z', 1, 'B', 1, 4, " + T + ")");
		IData d = Services.invoke(I + "getStepDetails", "instanceId", "i10-z", "instanceIteration", "1", "stepId", "B", "stepIteration", "1", "modelId", SHIP, "deployVersion", "1");
		// The details keep a single status, 2, together with its text Completed.
		assertEquals("2 Completed", get(d, "details/status") + " " + get(d, "details/statusDecode"));
	}
}
