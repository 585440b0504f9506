/*
 * Runs the instance query calls against fixture data that is loaded once before any test: the
 * database is ensured and filled from the SQL script, and two models, Orders with six steps and
 * Shipping with one, are put in the runtime repository. Helpers build a search input for
 * i19/Orders, format count data, and flatten one column of result rows into a list string, so that
 * each assertion compares a single string. Some tests insert their own rows or register another
 * model, and none of these are removed afterwards. Tests that change static flags or system
 * properties restore them in a finally block.
 */
package com.wm.imonitor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.builtin.RuntimeRepositoryBuiltins;
import com.wm.app.dbo.model.definition.CallActivityStatic;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.ModelIdentifier;
import com.wm.app.dbo.model.definition.ModelType;
import com.wm.app.dbo.model.definition.RuleTask;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.ServiceTask;
import com.wm.app.dbo.model.definition.StartEvent;
import com.wm.app.dbo.model.definition.Subprocess;
import com.wm.app.dbo.model.definition.UserTask;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.daoimpl.ProcessInstanceDAOImpl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import com.wm.util.Values;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The library calls of the newer instance layer (Instance, InstanceSteps, InstanceStepsUtil,
 * daoimpl.ProcessInstanceDAOImpl) on the instances of src/test/resources/imonitor.sql, with their
 * models kept in the runtime repository stand-in.
 */
class InstanceLibraryTest {
	/**
	 * Every call that takes a locale gets this one, so results do not depend on the machine's
	 * default locale.
	 */
	static final Locale L = Locale.US;

	/**
	 * Sets the id, the label and the id of the enclosing Subprocess step (null for a top-level
	 * step), then adds the step to the model. It returns the step with its own type so the caller
	 * can chain a setter such as setModelType or setTaskTypeId.
	 */
	static <T extends RunnableStep> T step(ModelDef m, T s, String id, String label, String inline) {
		s.setId(id);
		s.setLabel(label);
		s.setSubprocessId(inline);
		m.addStep(s);
		return s;
	}

	@BeforeAll
	static void fixture() throws Exception {
		// The database must exist before the script runs. The script path is relative, so tests
		// must run from the project root.
		TestDatabase.ensure();
		TestDatabase.execute(Files.readString(Path.of("src/test/resources/imonitor.sql")));
		// S3 calls model i19/Shipping, and P1 lies inside Subprocess S5. The tests on subprocess
		// info and inline step ids depend on this layout.
		ModelDef orders = new ModelDef(new ModelIdentifier("i19", "Orders", "1"), "Order intake");
		step(orders, new StartEvent(), "S1", "Receive", null);
		step(orders, new RuleTask(), "S2", "Check credit", null);
		step(orders, new CallActivityStatic(), "S3", "Ship", null).setModelType(new ModelType("i19/Shipping"));
		step(orders, new UserTask(), "S4", "Approve", null).setTaskTypeId("approve");
		step(orders, new Subprocess(), "S5", "Pack", null);
		step(orders, new ServiceTask(), "P1", "Pick", "S5");
		// Registered under the same group, name and version as its identifier, so lookups of
		// i19/Orders version 1 find it.
		RuntimeRepositoryBuiltins.putModel("i19", "Orders", "1", orders);
		ModelDef shipping = new ModelDef(new ModelIdentifier("i19", "Shipping", "1"), "Shipping");
		step(shipping, new ServiceTask(), "T1", "Send", null);
		RuntimeRepositoryBuiltins.putModel("i19", "Shipping", "1", shipping);
	}

	/** A search or count input for the model i19/Orders (all its versions), first page of 10, with these entries. */
	static IData input(Object... keyValues) {
		Map<String, String[]> keys = new HashMap<>();
		keys.put("i19/Orders", new String[0]);
		// With both dates 0, instanceCountsByModel still counts both instances, so 0 here does not
		// bound the search.
		IData in = IDataFactory.create(new Object[][] { { "processKey", keys }, { "fromDate", 0L }, { "toDate", 0L },
				{ "pageNumber", 1 }, { "pageSize", 10 }, { "isAnd", Boolean.TRUE } });
		// keyValues alternates key and value, and the pairs are put after the defaults so they
		// override them. For example, input("pageSize", 1) replaces 10. An odd count fails at
		// keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2)
			ValuesEmulator.put(in, (String) keyValues[i], keyValues[i + 1]);
		return in;
	}

	/**
	 * Folds every count of one model into a single line, for example "i19/Orders Order intake i19
	 * all 2 ...", so one assertEquals checks them all.
	 */
	static String counts(InstanceCountData d) {
		return d.getModelId() + " " + d.getProcessLabel() + " " + d.getProcessPath() + " all " + d.getAll() + " running "
				+ d.getRunning() + " completed " + d.getCompleted() + " attention " + d.getNeedsAttention();
	}

	/**
	 * Keeps row order, so the asserted string also checks the order in which the call returned its
	 * rows.
	 */
	static String column(IData[] rows, String key) {
		List<Object> l = new ArrayList<>();
		for (IData r : rows)
			l.add(ValuesEmulator.get(r, key));
		return l.toString();
	}

	static String column(Table t, String key) {
		List<Object> l = new ArrayList<>();
		for (Values v : t.getValues())
			l.add(v.get(key));
		return l.toString();
	}

	/**
	 * Returns the first row whose value equals the one given, and value must not be null. It fails
	 * with the whole table in the message, so the test report shows what was found.
	 */
	static Values row(Table t, String key, Object value) {
		for (Values v : t.getValues())
			if (value.equals(v.get(key)))
				return v;
		throw new AssertionError("no row with " + key + "=" + value + " in " + t);
	}

	/**
	 * Returns the instance ids of one page of a parameter search, in the order the search returned
	 * them.
	 */
	static String search(Object... keyValues) throws Exception {
		return column(new Instance().getInstanceParameterSearch(input(keyValues)).getInstances(), "instanceId");
	}

	/** Custom field criteria {alias, type, operator, value} as searches and counts take them. */
	static Table custom(String[]... criteria) {
		// Each criteria array must hold exactly alias, type, operator and value in that order,
		// since it becomes one row of these four columns.
		Table t = new Table(new String[] { "fieldAlias", "fieldType", "fieldOp", "fieldValue" });
		for (String[] c : criteria)
			t.addRow(c);
		return t;
	}

	/** A parameter search with these custom field criteria. */
	static String searchCustom(String[]... criteria) throws Exception {
		return search("customData", custom(criteria));
	}

	@Test
	void instanceCountsByModel() {
		// Only i19/Orders is asked for, so exactly one container comes back.
		ModelInstancesContainer mic = new Instance().getCounts(input());
		assertEquals(1, mic.getContainers().size());
		// all 2 is the sum of completed 1 and attention 1; no instance is running.
		assertEquals("i19/Orders Order intake i19 all 2 running 0 completed 1 attention 1",
				counts(mic.getContainers().get(0).getInstanceCountData()));
		// The top-level count covers every container, which here is the one model.
		assertEquals(2, mic.getInstanceCount().getAll());
	}

	@Test
	void parameterSearch() throws Exception {
		IData[] found = new Instance().getInstanceParameterSearch(input()).getInstances();
		// i19-B started later than i19-A and comes first, so results are newest first.
		assertEquals("[i19-B, i19-A]", column(found, "instanceId"));
		assertEquals("[order-18, order-17][Orders, Orders][i19, i19][102, 106][false, true]", column(found, "customId")
				+ column(found, "processLabel") + column(found, "processPath") + column(found, "status") + column(found, "manipulated"));
		// "ORDER-17" finds customId "order-17", so matchString ignores case.
		assertEquals("[i19-A]", search("matchString", "ORDER-17"));
	}

	@Test
	void subprocessInfo() throws Exception {
		// One row per child: i19-C runs Shipping through the call step S3, and i19-D is the inline
		// Subprocess S5 of Orders.
		Table t = Instance.getSubprocessInstanceInfo("i19-A");
		assertEquals("[i19-C, i19-D][Shipping, Orders][S3, S5][1, 1]", column(t, "instanceId") + column(t, "modelName")
				+ column(t, "stepId") + column(t, "deployVersion"));
		// A TreeMap sorts the ids, so the string does not depend on the order of the map the call
		// returns.
		assertEquals("{i19-C=102, i19-D=105}",
				new TreeMap<>(new InstanceStepsUtil().getSubProcessStatuses(Arrays.asList("i19-C", "i19-D"))).toString());
		BasicList children = new InstanceStepsUtil().getSubprocessInstanceInfoiPERepo("i19-A");
		List<Object> ids = new ArrayList<>();
		// next() must be called before getRow, and getIndex looks columns up by their upper-case
		// name.
		while (children.next())
			ids.add(children.getRow()[children.getIndex("INSTANCEID")]);
		assertEquals("[i19-C, i19-D]", ids.toString());
	}

	@Test
	void stepData() throws Exception {
		Table steps = Instance.getInstanceStepsDELETE("i19-A", "i19/Orders", 1, L);
		// P1 comes right after its enclosing S5. Its row carries the inline child's instance id,
		// i19-D, which is checked below.
		assertEquals("[S4, S3, S5, P1, S2, S1]", column(steps, "stepId"));
		Values ship = row(steps, "stepId", "S3");
		assertEquals("Ship 1700000050000 1700000300000 i19-C Shipping", ship.get("stepName") + " " + ship.get("startTime") + " "
				+ ship.get("endTime") + " " + ship.get("subprocessInstanceId") + " " + ship.get("subprocessModelName"));
		assertEquals("task-9 true i19-D", row(steps, "stepId", "S4").get("externalId") + " "
				+ row(steps, "stepId", "S2").get("hasMessage") + " " + row(steps, "stepId", "P1").get("instanceId"));
		BasicList repo = Instance.getAllStepsRepo("i19-A", "i19/Orders", "1", L);
		// Keyed by STEPID so the checks do not depend on the row order of the repository list.
		Map<Object, String> byStep = new HashMap<>();
		while (repo.next()) {
			Object[] r = repo.getRow();
			byStep.put(r[repo.getIndex("STEPID")], r[repo.getIndex("STEPLABEL")] + " " + r[repo.getIndex("TYPE")] + " "
					+ r[repo.getIndex("INLINESTEPID")]);
			if ("S3".equals(r[repo.getIndex("STEPID")]))
				assertEquals("i19/Shipping", r[repo.getIndex("SUBPROCESSKEY")]);
		}
		// P1's INLINESTEPID is S5, the Subprocess set as its parent in the fixture, while the
		// top-level steps have null.
		assertEquals("Check credit 33 null|Ship 14 null|Pick 30 S5", byStep.get("S2") + "|" + byStep.get("S3") + "|" + byStep.get("P1"));
		assertEquals("[102, 101]", column(Instance.getStepHistory("i19-A", "S1", 1), "status"));
		// Six rows for i19-A, the same count as the steps of its model.
		assertEquals(6, new InstanceStepsUtil().getStepsFirstTime("i19-A", L).getRowCount());
		assertEquals("Approve", Instance.getInstanceErrors("i19-A").getRow(0).get("STEPLABEL"));
		assertEquals("Order intake", ValuesEmulator.get(Instance.getInstance("i19-A"), "processName"));
	}

	@Test
	void parentsAndChildren() {
		// Both children lead back to the same parent, i19-A.
		assertEquals("[i19-A]", column(Instance.getParentInstances("i19-D"), "instanceId"));
		assertEquals("[Orders]", column(Instance.getParentInstances("i19-C"), "processName"));
		assertEquals("[i19-A, i19-D]", Instance.getChildInstances("i19-A").toString());
	}

	@Test
	void customData() throws Exception {
		Table t = Instance.getInstanceCustomData("i19-A", null, null, null, null, null, L);
		// Rows come with the newest audit time first: Total at 1700000004000 before Customer at
		// 1700000002000.
		assertEquals("[Total, Customer][Check credit, Receive][250.0, ACME][Output, Input][1700000004000, 1700000002000]",
				column(t, "FIELDALIAS") + column(t, "STEPLABEL") + column(t, "STRINGVALUE") + column(t, "INPUTFIELD")
						+ column(t, "AUDITTIMESTAMP"));
		// Customer was logged by S1 (Receive), so only its row comes back for that step.
		assertEquals("[ACME]", column(InstanceSteps.getStepCustomData("i19-A", 1, "S1", 1), "STRINGVALUE"));
	}

	@Test
	void instanceCountOfTheDao() throws Exception {
		ProcessInstanceDAOImpl dao = new ProcessInstanceDAOImpl();
		// The DAO counts three i19/Orders instances where getCounts reports all 2. The extra one
		// matches i19-D, the inline child whose model is Orders.
		assertEquals(3, dao.getInstanceListCount(IDataFactory.create(new Object[][] { { "processKey", "i19/Orders" } })));
		// Here status is a comma-separated string, not the int[] that getCounts takes.
		assertEquals(2, dao.getInstanceListCount(IDataFactory.create(new Object[][] { { "processKey", "i19/Orders" }, { "status", "102,105" } })));
		// "i19-a" with an exact match still finds i19-A, so the exact id match ignores case.
		assertEquals(1, dao.getInstanceListCount(IDataFactory.create(new Object[][] { { "processKey", "i19/Orders" },
				{ "instanceId", "i19-a" }, { "isInstanceIdExact", "true" } })));
	}

	@Test
	void pagingOfTheParameterSearchNewestFirst() throws Exception {
		// Page 1 of size 1 holds the newest instance, page 2 the next one, and page 3 lies past
		// the end, giving an empty list rather than an error.
		assertEquals("[i19-B]", search("pageSize", 1));
		assertEquals("[i19-A]", search("pageSize", 1, "pageNumber", 2));
		assertEquals("[]", search("pageSize", 1, "pageNumber", 3));
	}

	@Test
	void countsByStatusWithoutInlineChildrenAndAggregatedByModelVersion() throws Exception {
		// The status filter leaves one instance, the completed one, so all drops from 2 to 1.
		ModelInstancesContainer mic = new Instance().getCounts(input("status", new int[] { 102, 105 }));
		assertEquals("i19/Orders Order intake i19 all 1 running 0 completed 1 attention 0",
				counts(mic.getContainers().get(0).getInstanceCountData()));
		// Hand-built rows with the same label and path, so only key, version and status vary
		// between them.
		BasicList bl = new BasicList(new String[] { "PROCESSKEY", "MODELVERSION", "LASTSTATUS", "PROCESSLABEL", "PROCESSPATH" },
				new int[] { Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR }, L);
		for (Object[] r : new Object[][] { { "a/X", "1", 101 }, { "a/X", "1", 102 }, { "a/X", "1", 108 }, { "a/X", "2", 106 }, { "a/Y", "1", 101 } })
			bl.addRow(new Object[] { r[0], r[1], r[2], "X", "a" });
		mic = Instance.aggregateAndCountInstances(bl);
		List<String> l = new ArrayList<>();
		for (InstancesContainer c : mic.getContainers())
			l.add(c.getInstanceCountData().getModelId() + ":" + c.getInstanceCountData().getModelVersion() + ":" + c.getInstanceCountData().getAll());
		// One container per key and version, in the order first seen. Five rows give 4: a/X
		// version 1 has three rows but counts 2, so one of its statuses is not counted as an
		// instance.
		assertEquals("[a/X:1:2, a/X:2:1, a/Y:1:1] 4", l + " " + mic.getInstanceCount().getAll());
	}

	@Test
	void customFieldCriteriaOfTheParameterSearch() throws Exception {
		// Contains and "=" ignore case: "acm" matches ACME and "globex" matches Globex. Only i19-A
		// logged a Total (250), so ">" 100 finds it and ">" 300 finds nothing. With isAnd true,
		// the two criteria in the last search must both hold.
		assertEquals("[i19-A]", searchCustom(new String[] { "Customer", "String", "Contains", "acm" }));
		assertEquals("[i19-B]", searchCustom(new String[] { "Customer", "String", "NotContains", "acm" }));
		assertEquals("[i19-B]", searchCustom(new String[] { "Customer", "String", "=", "globex" }));
		assertEquals("[i19-A]", searchCustom(new String[] { "Total", "Number", ">", "100" }));
		assertEquals("[]", searchCustom(new String[] { "Total", "Number", ">", "300" }));
		assertEquals("[i19-A]", searchCustom(new String[] { "Customer", "String", "Contains", "c" }, new String[] { "Total", "Number", "<=", "250" }));
	}

	@Test
	void alertsByTimestamp() throws Exception {
		// i19-A needs attention; its one error was logged at 1700000400000 (other tests may log their own)
		Values alert = row(Instance.getNewAlertsForUserByTimestamp(1700000399999L, 1, 100), "instanceId", "i19-A");
		assertEquals("1700000400000 Approve Order intake", alert.get("auditTimestamp") + " " + alert.get("stepName") + " " + alert.get("processLabel"));
		assertEquals(false, column(Instance.getNewAlertsForUserByTimestamp(1700000400000L, 1, 100), "instanceId").contains("i19-A"));
		// History needs a time strictly before the bound: 1700000400001 includes the error and
		// 1700000400000 leaves it out. Its processLabel is the model key, while new alerts give
		// the display name.
		alert = row(Instance.getAlertsHistoryForUserByTimestamp(1700000400001L, 1, 100), "instanceId", "i19-A");
		assertEquals("1700000400000 Approve i19/Orders", alert.get("auditTimestamp") + " " + alert.get("stepName") + " " + alert.get("processLabel"));
		assertEquals(false, column(Instance.getAlertsHistoryForUserByTimestamp(1700000400000L, 1, 100), "instanceId").contains("i19-A"));
		// The difference isolates rows logged at exactly 1700000400000, so rows that other tests
		// add at other times do not change it.
		assertEquals(1, Instance.getTotalNewAlertsForUserByTimestamp(1700000399999L) - Instance.getTotalNewAlertsForUserByTimestamp(1700000400000L));
	}

	@Test
	void countsAndSearchWithinDates() throws Exception {
		// first times: i19-A 1700000000000, i19-B 1700001000000 (both on 2023-11-14); last times 1700000500000, 1700001200000
		assertEquals("all 1 running 0 completed 0 attention 1", counts(new Instance().getCounts(input("fromDate", 1699999999999L,
				"toDate", 1700000500000L)).getContainers().get(0).getInstanceCountData()).replaceAll(".* all", "all"));
		// Only i19-B has times after 1700000600000, and it is the instance counted as completed.
		assertEquals(1, new Instance().getCounts(input("fromDate", 1700000600000L, "filterBy", true)).getInstanceCount().getCompleted());
		// A range of one day matches both instances, whose first times fall on that day. The
		// following day matches none, so no container comes back.
		assertEquals(2, new Instance().getCounts(input("range", "2023-11-14")).getInstanceCount().getAll());
		assertEquals(0, new Instance().getCounts(input("range", "2023-11-15")).getContainers().size());
		assertEquals("[i19-A]", search("fromDate", 1699999999999L, "toDate", 1700000500000L));
		assertEquals("[i19-B, i19-A]", search("range", "2023-11-14"));
		assertEquals("[]", search("range", "2023-11-13"));
	}

	@Test
	void instanceListOfTheDaoWithinDates() throws Exception {
		ProcessInstanceDAOImpl dao = new ProcessInstanceDAOImpl();
		// i19-A started before fromDate yet is listed, because its last time, 1700000500000, lies
		// within the range. A toDate equal to i19-B's last time still includes it, so the bound is
		// inclusive.
		Object[][] lastFrom = { { "processKey", "i19/Orders" }, { "fromDate", 1700000400000L }, { "toDate", 1700001200000L } };
		List<IData> l = dao.getInstanceList(IDataFactory.create(lastFrom));
		assertEquals("[i19-B, i19-A]", column(l.toArray(new IData[0]), "instanceId"));
		assertEquals("[1700001000000, 1700000000000][1700001200000, 1700000500000][Order intake, Order intake]", column(l.toArray(new IData[0]),
				"firstTime") + column(l.toArray(new IData[0]), "lastTime") + column(l.toArray(new IData[0]), "processName"));
		assertEquals(2, dao.getInstanceListCount(IDataFactory.create(lastFrom)));
		// Neither i19-A nor i19-B has a first time in this range, so the single match is another
		// i19/Orders row.
		assertEquals(1, dao.getInstanceListCount(IDataFactory.create(new Object[][] { { "processKey", "i19/Orders" },
				{ "startedTimeFrom", 1700000010000L }, { "startedTimeTo", 1700000900000L } })));
	}

	@Test
	void customDateCriteriaOfTheParameterSearch() throws Exception {
		// i19-B logged Due 2023-11-20 12:00 UTC
		assertEquals("[i19-B]", searchCustom(new String[] { "Due", "Date", "=", "2023-11-20" }));
		assertEquals("[]", searchCustom(new String[] { "Due", "Date", "=", "2023-11-21" }));
		assertEquals("[i19-B]", searchCustom(new String[] { "Due", "Date", ">", "2023-11-20" }));
		assertEquals("[]", searchCustom(new String[] { "Due", "Date", "<", "2023-11-20" }));
	}

	@Test
	void loopRowsOfTheStepsAndDateFieldsOfTheCustomData() throws Exception {
		// i19-B's Approve (S4) looped: loop 1 completed, loop 2 waits on task-B2; a row for each loop follows the step's own
		Table steps = new Instance().getInstanceStepsNewRepo("i19-B", "i19/Orders", "1", L);
		// The step's own row (loop 0) comes before its loop rows, and the loop rows run newest
		// first: loop 2 at 1700001140000, then loop 1.
		assertEquals("[S4, S4, S4, S1][0, 2, 1, 0][101, 111, 102, 102][null, task-B2, null, null][1700001110000, 1700001140000, 1700001120000, 1700001100000]",
				column(steps, "stepId") + column(steps, "loopIteration") + column(steps, "status") + column(steps, "externalId") + column(steps, "startTime"));
		steps = Instance.getInstanceStepsDELETE("i19-B", "i19/Orders", 1, L);
		// The older step call keeps loop rows in ascending start time, 0, 1, 2, before S1.
		assertEquals("[0, 1, 2, 0][1700001110000, 1700001120000, 1700001140000, 1700001100000]", column(steps, "loopIteration") + column(steps, "startTime"));
		Table t = Instance.getInstanceCustomData("i19-B", null, null, null, null, null, L);
		// Formatted in the default time zone, the same way DATEVALUE is rendered, so the assertion
		// holds in any zone.
		String due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700481600000L));
		assertEquals("[Approver, Customer, Due][1, , ][ann, Globex, " + due + "][null, null, " + due + "]",
				column(t, "FIELDALIAS") + column(t, "LOOPITERATION") + column(t, "STRINGVALUE") + column(t, "DATEVALUE"));
	}

	@Test
	void countsWithCustomCriteria() {
		assertEquals("i19/Orders Order intake i19 all 1 running 0 completed 0 attention 1", counts(new Instance().getCounts(
				input("customData", custom(new String[] { "Customer", "String", "Contains", "acm" }))).getContainers().get(0).getInstanceCountData()));
		assertEquals(1, new Instance().getCounts(input("customData", custom(new String[] { "Due", "Date", "=", "2023-11-20" }))).getInstanceCount().getCompleted());
		assertEquals(0, new Instance().getCounts(input("customData", custom(new String[] { "Total", "Number", ">", "300" }))).getContainers().size());
	}

	@Test
	void orSearchKeepsTheModelFilterAndMatchesAnyCustomCriterion() throws Exception {
		assertEquals("[i19-B, i19-A]", search("isAnd", false));
		assertEquals("[i19-B]", search("isAnd", false, "customData", custom(new String[] { "Customer", "String", "=", "globex" },
				new String[] { "Total", "Number", ">", "300" })));
	}

	@Test
	void subprocessRowsOfAParentOfAnotherModelVersion() {
		assertEquals("[Shipping, Order intake]", column(Instance.getSubprocessInstanceInfoNewRepo("i19-A", "2"), "modelName"));
	}

	@Test
	void customDataAndMessagesOfInterleavedStepIterations() throws Exception {
		// Adds instance i19-F whose step T1 ran twice. Field A was logged in both iterations and
		// field B only in iteration 1, at audit times 1, 2 and 3. The one message row belongs to
		// iteration 2.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, SYSTEM) VALUES "
				+ "('i19-F', 1, 'i19/Shipping', '1', 102, 6); INSERT INTO PRA_STEP_MESSAGE VALUES ('i19-F', 'T1', 2);"
				+ "INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES ('i19-F', 1, 'i19/Shipping', '1', 102, 3);"
				+ "INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, "
				+ "PIPELINEFLAG, AUDITTIMESTAMP) VALUES ('i19-F', 'i19-F', 1, 'T1', 1, '1', 102, 0, 1), ('i19-F', 'i19-F', 1, 'T1', 2, '1', 102, 0, 2);"
				+ "INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, FIELDALIAS, STRINGVALUE, NUMBERVALUE, "
				+ "INPUTFIELD, AUDITTIMESTAMP) VALUES ('i19-F', 1, 'T1', 1, 'A', 'a1', 0, 1, 1), ('i19-F', 1, 'T1', 2, 'A', 'a2', 0, 1, 2), "
				+ "('i19-F', 1, 'T1', 1, 'B', 'b1', 0, 1, 3)");
		// a1 and b1 (iteration 1) come before a2 even though a2 was logged earlier than b1, so
		// rows are grouped by step iteration before audit time.
		assertEquals("[a1, b1, a2]", column(Instance.getInstanceCustomData("i19-F", null, null, null, null, null, L), "STRINGVALUE"));
		Table steps = new Instance().getInstanceStepsNewRepo("i19-F", "i19/Shipping", "1", L);
		// Iteration 2 is listed first, and only it has hasMessage true, matching the message row
		// inserted for it.
		assertEquals("[2, 1][true, null]", column(steps, "stepIteration") + column(steps, "hasMessage"));
	}

	@Test
	void stepCustomDataOfALoopWithAFieldThatHoldsNoNumber() throws Exception {
		// The loop field row sets no NUMBERVALUE, and the call must still return its string value.
		TestDatabase.execute("INSERT INTO PRA_STEP_LOOP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, FIELDNAME, STRINGVALUE, INPUTFIELD) VALUES ('i19-L', 1, 'S4', 1, 1, 'approver', 'bob', 0)");
		assertEquals("[bob]", column(InstanceSteps.getStepCustomData("i19-L", 1, "S4", 1, 1, L), "STRINGVALUE"));
	}

	@Test
	void modelListUnderDataLevelSecurity() throws Exception {
		// The static flags are saved here and restored in finally, so a failing assertion does not
		// leave data level security on for the other tests.
		boolean dls = Permissions.dlsEnabled;
		String superUser = Permissions.dlsSuperUser;
		Permissions.dlsEnabled = true;
		Permissions.dlsSuperUser = null;
		System.setProperty("host.dls.modelFilter.Everybody", "i19/Shipping");
		try {
			// The property for group Everybody lists the model keys that may be seen, so only
			// i19/Shipping is returned.
			assertEquals("[i19/Shipping]", column(new Model().getAllModels(), "modelId"));
			System.clearProperty("host.dls.modelFilter.Everybody");
			// With the property cleared while security is on, no model is allowed and the list is
			// empty.
			assertEquals("[]", column(new Model().getAllModels(), "modelId"));
		} finally {
			Permissions.dlsEnabled = dls;
			Permissions.dlsSuperUser = superUser;
			System.clearProperty("host.dls.modelFilter.Everybody");
		}
	}

	@Test
	void matchStringSearchWithAModelWithoutDisplayName() throws Exception {
		// A model with a null display name is registered, and it stays in the repository for any
		// later test. A match-string search must still work with it present.
		RuntimeRepositoryBuiltins.putModel("i19", "Unnamed", "1", new ModelDef(new ModelIdentifier("i19", "Unnamed", "1"), null));
		assertEquals("[i19-A]", search("matchString", "ORDER-17"));
	}
}
