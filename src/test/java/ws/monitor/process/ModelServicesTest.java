/*
 * Tests the process model services in ws.monitor.process.model against a PostgreSQL database of
 * their own, because the aggregates count every model in the database. `ownDatabase` recreates
 * that database from the schema and example scripts, points the JDBC alias properties at it and
 * refreshes the model cache. `sharedDatabase` points them back and refreshes again. The tests call
 * services directly or through `call`, which decodes an example XML input, and read Table outputs
 * with `cell` and `counts`. A test that inserts rows deletes them and calls `refreshModel`
 * afterwards, since the cached model list sees SQL changes only after a refresh.
 */
package ws.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal's process model services (ws.monitor.process.model), on the example models
 * (examples/models.sql, examples/modelInstances.sql) and a few of their own. The aggregates count
 * every model of the database, so this class has a database of its own for its run.
 */
class ModelServicesTest {
	/**
	 * W prefixes every service name; ORDER and INVOICE are the model IDs of two models in
	 * examples/models.sql.
	 */
	static final String W = "ws.monitor.process.model:", ORDER = "orders/OrderProcess", INVOICE = "billing/Invoice";
	/**
	 * The suffix keeps this database apart from the shared test database. The
	 * stringtype=unspecified parameter makes the PostgreSQL driver send string parameters untyped,
	 * so the server infers their types.
	 */
	static final String DB = TestDatabase.NAME + "_ws", URL = "jdbc:postgresql://127.0.0.1:5432/" + DB + "?stringtype=unspecified";
	/**
	 * The privilege alias the save and update services are run under.
	 */
	static final String CONFIGURE = "webm.func.priv.biz.processes.configure";

	@BeforeAll
	static void ownDatabase() throws Exception {
		TestDatabase.ensure();
		// Connects to the maintenance database, because a database cannot be dropped over a
		// connection to itself. WITH (FORCE) ends other sessions that would otherwise block the
		// drop.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + DB);
		}
		// The schema scripts must run before the example scripts, which insert into their tables.
		for (String f : new String[] { "src/main/resources/schema/ProcessAudit.sql", "src/main/resources/schema/ISCoreAudit.sql", "examples/models.sql", "examples/modelInstances.sql" })
			sql(Files.readString(Path.of(f)));
		// The aliases must point at the new database before the refresh, or the cache would hold
		// the shared database's models.
		aliases(URL);
		Services.invoke(W + "refreshModel");
	}

	@AfterAll
	static void sharedDatabase() throws Exception {
		aliases(TestDatabase.URL);
		Services.invoke(W + "refreshModel");
	}

	static void aliases(String url) {
		for (String alias : new String[] { "ProcessAudit", "ISCoreAudit", "Archiving" })
			System.setProperty("host.jdbc." + alias + ".url", url);
	}

	static void sql(String statements) throws Exception {
		// One execute call runs a whole script, including several statements separated by
		// semicolons, as the cleanup in the aggregate image test relies on.
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			s.execute(statements);
		}
	}

	static IData call(String service, String example) throws Exception {
		try (InputStream in = new FileInputStream("examples/portalModels/" + example)) {
			// The examples/portalModels files hold inputs in the IData XML encoding, so tests use
			// the same payloads as the examples.
			return Service.doInvoke(NSName.create(W + service), new IDataXMLCoder().decode(in));
		}
	}

	/** The value of a column in the row of a Table output whose key column has that value. */
	static Object cell(IData out, String table, String key, Object value, String column) {
		// Returns the first matching row's value, or null when the table is missing or no row
		// matches. Because `equals` is used, the value must have the row's type, for example the
		// String "2" against a String modelVersion.
		Table t = (Table) ValuesEmulator.get(out, table);
		for (int i = 0; t != null && i < t.getRowCount(); i++)
			if (value.equals(t.getRow(i).get(key)))
				return t.getRow(i).get(column);
		return null;
	}

	static String counts(Values v) {
		// Formats as total=running+errored+completed+other, for example "8=2+2+3+1".
		return v.get("totalInstances") + "=" + v.get("runningInstances") + "+" + v.get("erroredInstances") + "+" + v.get("completedInstances") + "+" + v.get("otherInstances");
	}

	static String counts(IData out, String table, String key, Object value) {
		// Unlike `cell`, this joins every matching row with spaces in table order, for example
		// "3=0+1+2+0 4=1+1+1+1" for two tree rows; a missing table throws here.
		Table t = (Table) ValuesEmulator.get(out, table);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getRowCount(); i++)
			if (value.equals(t.getRow(i).get(key)))
				sb.append(sb.length() > 0 ? " " : "").append(counts(t.getRow(i)));
		return sb.toString();
	}

	static void privileges(String aliases) {
		// Null removes the privilege entirely rather than setting an empty list.
		if (aliases == null)
			System.clearProperty("host.privileges.Administrator");
		else
			System.setProperty("host.privileges.Administrator", aliases);
	}

	@Test
	void listJobsGiveModelsVersionsNamesAndFields() throws Exception {
		assertEquals(Boolean.TRUE, ValuesEmulator.get(Services.invoke(W + "pingService"), "true"));
		assertEquals(4, ((Table) ValuesEmulator.get(Services.invoke(W + "getAllProcessModels"), "modelList")).getRowCount());
		// The regex reduces each "{key=Order Process, modelversion=N}" row to N, so the assertion
		// checks versions 1 and 2 in order.
		assertEquals("[1, 2]", Arrays.toString(((Table) ValuesEmulator.get(call("getEnabledProcessVersions", "versionKeys.xml"), "modelList"))
				.getValues()).replaceAll("\\{key=Order Process, modelversion=(\\d)\\}", "$1"));
		for (String list : new String[] { "getProcessModelsWithFilter", "getFilteredProcessModels", "getFilteredProcessModelsTwo" })
			assertEquals("Order Process", cell(call(list, "filter.xml"), "modelList", "modelVersion", "2", "modelName"), list);
		// Only executionEnabled 1, trackingEnabled 0 and type 0 are given, so the filter decides
		// on those three fields alone.
		IData disabledOnly = IDataFactory.create(new Object[][] { { "inputs", IDataFactory.create(new Object[][] { { "executionEnabled", 1 }, { "trackingEnabled", 0 }, { "type", 0 } }) } });
		IData out = Service.doInvoke(NSName.create(W + "getFilteredProcessModelsTwo"), disabledOnly);
		// The invoice row is returned, while the order model has no row with a name, so its cell
		// is null.
		assertEquals("Invoice null", cell(out, "modelList", "modelId", INVOICE, "modelName") + " " + cell(out, "modelList", "modelId", ORDER, "modelName"));
		Map<?, ?>[] names = (Map[]) ValuesEmulator.get(Services.invoke(W + "getModelNames"), "modelNames");
		assertEquals("Invoice", names[0].get("PROCESSLABEL"));
		assertEquals("string", cell(Services.invoke(W + "getCustomFieldDefinitions", "modelId", ORDER), "customFields", "fieldAlias", "region", "fieldType"));
		assertEquals("", ValuesEmulator.get(Services.invoke(W + "getProcessModelTasksByProcess"), "processTasks"));
		// With no central repository configured, the service fails.
		assertThrows(Exception.class, () -> Services.invoke(W + "getModelsFromCentralRepository"));
		// A subfolder holds a .process file next to a .txt file, to show that the listing looks
		// into subfolders, keeps only .process files and gives bare file names.
		Path repository = Files.createTempDirectory("repository");
		Files.createDirectories(repository.resolve("orders"));
		Files.writeString(repository.resolve("orders/Order.process"), "");
		Files.writeString(repository.resolve("notes.txt"), "");
		MonitorUtil.setMonitorProperty("wm.monitor.centralRepository", repository.toString());
		try {
			assertEquals("[Order.process]", ValuesEmulator.get(Services.invoke(W + "getModelsFromCentralRepository"), "modelList").toString());
		} finally {
			// Reset in finally, so a failed assertion cannot leave the temporary repository
			// configured.
			MonitorUtil.setMonitorProperty("wm.monitor.centralRepository", "");
		}
	}

	@Test
	void detailJobsSaveShowAndUseModels() throws Exception {
		// Expected to fail for deployment 1 of the invoice model.
		assertThrows(Exception.class, () -> Services.invoke(W + "getProcessModel", "modelId", INVOICE, "deploymentVersion", "1"));
		privileges(CONFIGURE);
		try {
			// An empty message means the save succeeded.
			assertEquals("", ValuesEmulator.get(call("saveProcessModel", "saveModel.xml"), "message"));
			assertEquals("", ValuesEmulator.get(call("modelSave", "modelSave.xml"), "message"));
			// This change is what the invoice detail below shows: executionEnabled false and
			// trackingEnabled true.
			assertEquals("Process Model Updated Successfully.", ValuesEmulator.get(Services.invoke(W + "updateExecutionTracking", "modelId", INVOICE,
					"deploymentVersion", "2", "executionEnabled", "false", "trackingEnabled", "true", "update", "false"), "message"));
		} finally {
			// Cleared in finally, so a failed save does not leak the configure privilege into
			// other tests.
			privileges(null);
		}
		IData detail = (IData) ValuesEmulator.get(Services.invoke(W + "getProcessModel", "modelId", ORDER, "deploymentVersion", "2"), "modelDetail");
		// The values come back as stored, so logTransitions reads "True" here and "False" for the
		// invoice, unlike the other booleans.
		assertEquals("20 true True true", ValuesEmulator.get(detail, "thresholdNumber") + " " + ValuesEmulator.get(detail, "instanceLogging") + " "
				+ ValuesEmulator.get(detail, "logTransitions") + " " + ValuesEmulator.get(detail, "runningInstancesExist"));
		IData[] steps = (IData[]) ValuesEmulator.get(detail, "stepQOS");
		assertEquals("Check stock false", ValuesEmulator.get(steps[1], "stepName") + " " + ValuesEmulator.get(steps[1], "enableResubmission"));
		detail = (IData) ValuesEmulator.get(Services.invoke(W + "getProcessModel", "modelId", INVOICE, "deploymentVersion", "2"), "modelDetail");
		assertEquals("false true 8 False", ValuesEmulator.get(detail, "executionEnabled") + " " + ValuesEmulator.get(detail, "trackingEnabled") + " "
				+ ValuesEmulator.get(detail, "thresholdNumber") + " " + ValuesEmulator.get(detail, "logTransitions"));

		assertEquals("<process id=\"orders/OrderProcess\" version=\"2\"/>", ValuesEmulator.get(Services.invoke(W + "getProcessModelXML", "modelId", ORDER, "deploymentVersion", "2"), "processXML"));
		IData steps2 = Services.invoke(W + "getSteps", "modelId", ORDER, "getIcon", "true");
		// With getIcon true, step S1 comes with its 80-byte icon.
		assertEquals(80, ((byte[]) cell(steps2, "stepList", "stepId", "S1", "iconByteArray")).length);
		assertEquals("Check stock", cell(steps2, "stepList", "stepId", "S4", "name"));
		// An empty modelId makes getSteps throw rather than return an empty list.
		assertThrows(Exception.class, () -> Services.invoke(W + "getSteps", "modelId", ""));
		assertEquals(Boolean.TRUE, ValuesEmulator.get(Services.invoke(W + "isUsedForModelId", "modelId", INVOICE), "used"));
		assertEquals(Boolean.FALSE, ValuesEmulator.get(Services.invoke(W + "isUsedForModelId", "modelId", "none/Such"), "used"));
		assertEquals("[true, true]", Arrays.toString((Boolean[]) ValuesEmulator.get(call("isUsedForModelIds", "usedIds.xml"), "used")));
		// The results keep the order of the given IDs: the unknown ID first, then the order model.
		assertEquals("[false, true]", Arrays.toString((Boolean[]) ValuesEmulator.get(Services.invoke(W + "isUsedForModelIds", "modelId", new String[] { "none/Such", ORDER }), "used")));
	}

	@Test
	void aModelOfTheEngineTypeShowsItsLatestDeploymentAndAFailedEnableIsNoSuccess() throws Exception {
		// Two deployments of one engine-type model under a key without a "project/" part; the tree
		// should show only the later one.
		sql("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED) VALUES"
				+ " ('Claims', '1', 1, 'Claims old', 6, 0, 0), ('Claims', '1', 2, 'Claims', 6, 0, 0)");
		privileges(CONFIGURE);
		try {
			IData tree = Services.invoke(W + "getAllModelsAggregateTree");
			assertEquals("Claims 2", cell(tree, "modelsInfo", "modelId", "Claims", "modelName") + " " + cell(tree, "modelsInfo", "modelId", "Claims", "deploymentVersion"));
			// the engine takes such a model as "project/process", which this id is not
			assertThrows(Exception.class, () -> Services.invoke(W + "updateExecutionTracking", "modelId", "Claims", "deploymentVersion", "2",
					"executionEnabled", "true", "trackingEnabled", "false", "update", "false"));
		} finally {
			privileges(null);
			// Deleted and refreshed in finally, so the Claims model never reaches the other tests'
			// counts.
			sql("DELETE FROM WMPROCESSDEFINITION WHERE PROCESSKEY = 'Claims'");
			Services.invoke(W + "refreshModel");
		}
	}

	@Test
	void aFilteredSearchWithoutAMatchAnswersNoList() throws Exception {
		call("getProcessModelsWithFilter", "filter.xml"); // cached for 5 s, under other criteria
		// A name that matches no model, asked for right after a cached result for other criteria.
		IData none = IDataFactory.create(new Object[][] { { "inputs", IDataFactory.create(new Object[][] { { "modelNameInput", "Zebra" } }) } });
		// No match yields no modelList output at all, not an empty table and not the cached list.
		assertNull(ValuesEmulator.get(Service.doInvoke(NSName.create(W + "getProcessModelsWithFilter"), none), "modelList"));
	}

	@Test
	void aggregatesListAModelWithoutAnImageWithoutImageData() throws Exception {
		String p = "pub.monitor.integrationProcessLogging:";
		// A process created through the logging services has no image row, unlike the example
		// models.
		Services.invoke(p + "createProcessMetadata", "processKey", "LOGGED", "processLabel", "Logged");
		Services.invoke(p + "createProcessInstance", "processKey", "LOGGED", "processInstanceID", "logged-1");
		try {
			IData flat = Services.invoke(W + "getAllModelsAggregate");
			// One running instance and a null imageStream for the logged process, while the order
			// model still reports an image width of 12.
			assertEquals("1=1+0+0+0 null 12", counts(flat, "processTypes", "modelId", "LOGGED") + " " + cell(flat, "processTypes", "modelId", "LOGGED", "imageStream")
					+ " " + cell(flat, "processTypes", "modelId", ORDER, "imageWidth"));
			IData versions = Services.invoke(W + "getModelVersionsAggregate", "processKey", "LOGGED");
			assertEquals("1=1+0+0+0 null", counts(versions, "processVersions", "modelId", "LOGGED") + " " + cell(versions, "processVersions", "modelId", "LOGGED", "imageWidth"));
		} finally {
			// Three tables are cleaned, because the logging services wrote the definition, the
			// process and the recent-instance row.
			sql("DELETE FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = 'LOGGED'; DELETE FROM PRA_PROCESS WHERE PROCESSKEY = 'LOGGED'; DELETE FROM WMPROCESSDEFINITION WHERE PROCESSKEY = 'LOGGED'");
		}
	}

	@Test
	void deleteAndRefreshChangeTheModelList() throws Exception {
		// Two deployments of one model, version "a" then "b", with deployment times 1 and 2.
		sql("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED, DEPLOYMENTTIME) VALUES ('gone/Old', 'a', 1, 'Old', 1, 1, 1, 1), ('gone/Old', 'b', 2, 'Old', 1, 1, 1, 2)");
		Services.invoke(W + "refreshModel");
		IData in = IDataFactory.create(new Object[][] { { "inputs", new IData[] { IDataFactory.create(new Object[][] { { "modelId", "gone/Old" }, { "modelVersion", "a" } }) } } });
		Service.doInvoke(NSName.create(W + "deleteProcessModels"), in);
		// Without the privilege, the delete has no effect, so the first matching row is still
		// version "a".
		assertEquals("a", cell(Services.invoke(W + "getAllProcessModels"), "modelList", "modelId", "gone/Old", "modelVersion"), "no privilege, nothing deleted");
		privileges("webm.func.priv.biz.processes");
		try {
			Service.doInvoke(NSName.create(W + "deleteProcessModels"), in);
		} finally {
			privileges(null);
		}
		// With the privilege, only version "a" was removed and version "b" remains.
		assertEquals("b", cell(Services.invoke(W + "getAllProcessModels"), "modelList", "modelId", "gone/Old", "modelVersion"));
		sql("UPDATE WMPROCESSDEFINITION SET PROCESSLABEL = 'Older' WHERE PROCESSKEY = 'gone/Old'");
		// The label change shows only after this refresh, because the model list is cached.
		Services.invoke(W + "refreshModel");
		assertEquals("Older", cell(Services.invoke(W + "getAllProcessModels"), "modelList", "modelId", "gone/Old", "modelName"));
		sql("DELETE FROM WMPROCESSDEFINITION WHERE PROCESSKEY = 'gone/Old'");
		Services.invoke(W + "refreshModel");
	}

	@Test
	void aggregateJobsCountInstancesPerModelAndVersion() throws Exception {
		IData flat = Services.invoke(W + "getAllModelsAggregate");
		// The flat aggregate has one row per model, counting instances of all its versions.
		assertEquals("8=2+2+3+1", counts(flat, "processTypes", "modelId", ORDER));
		assertEquals("3=1+1+1+0", counts(flat, "processTypes", "modelId", INVOICE));
		assertEquals(2, cell(flat, "processTypes", "modelId", ORDER, "deploymentVersion"));
		assertEquals(12, cell(flat, "processTypes", "modelId", ORDER, "imageWidth"));
		assertEquals(3, cell(flat, "processTypes", "modelId", ORDER, "xCoordinateStart"));
		// The tree gives one row per version, and its rows add up to 7 against the flat count of
		// 8.
		assertEquals("3=0+1+2+0 4=1+1+1+1", counts(Services.invoke(W + "getAllModelsAggregateTree"), "modelsInfo", "modelId", ORDER));
		IData versions = Services.invoke(W + "getModelVersionsAggregate", "processKey", ORDER);
		assertEquals("3=0+1+2+0 5=2+1+1+1", counts(versions, "processVersions", "modelId", ORDER));
		// A version row's id is the model ID joined to the deployment version with "_".
		assertEquals(2, cell(versions, "processVersions", "id", ORDER + "_2", "version"));
	}

	@Test
	void aggregatesBucketStatusesLeaveOutSubprocessesInTheTreeAndColourTheHealth() throws Exception {
		// Busy is enabled with tracking off, and Idle the opposite, both with a threshold of 4.
		// Both borrow the invoice's first image. Busy gets six instances, and b-6 is the only one
		// with a parent.
		sql("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED, THRESHOLD_NUMBER) VALUES"
				+ " ('count/Busy', '1', 1, 'Busy', 1, 1, 0, 4), ('count/Idle', '1', 1, 'Idle', 1, 0, 1, 4);"
				+ " INSERT INTO WMPROCESSIMAGE (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, TYPE, PROCESSIMAGE, WIDTH, HEIGHT)"
				+ " SELECT k.KEY, '1', 1, 1, i.PROCESSIMAGE, i.WIDTH, i.HEIGHT FROM WMPROCESSIMAGE i, (VALUES ('count/Busy'), ('count/Idle')) k(KEY)"
				+ " WHERE i.PROCESSKEY = 'billing/Invoice' AND i.DEPLOYMENTVERSION = 1;"
				+ " INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, HASPARENT, PARENTSTEPTYPE) VALUES"
				+ " ('b-1', 1, 'count/Busy', '1', 1, 'N', NULL), ('b-2', 1, 'count/Busy', '1', 4, 'N', NULL), ('b-3', 1, 'count/Busy', '1', 2, 'N', NULL),"
				+ " ('b-4', 1, 'count/Busy', '1', 1024, 'N', NULL), ('b-5', 1, 'count/Busy', '1', 16, 'N', NULL), ('b-6', 1, 'count/Busy', '1', 1, 'Y', 3)");
		IData flat = Services.invoke(W + "getAllModelsAggregate");
		// The six statuses fall into the four buckets as 2+1+2+1.
		assertEquals("6=2+1+2+1", counts(flat, "processTypes", "modelId", "count/Busy"));
		assertEquals("0=0+0+0+0", counts(flat, "processTypes", "modelId", "count/Idle"));
		assertEquals("false true", cell(flat, "processTypes", "modelId", "count/Idle", "executionEnabled") + " " + cell(flat, "processTypes", "modelId", "count/Idle", "trackingEnabled"));
		// The tree leaves out b-6, which has a parent, so its total drops to 5 and one bucket
		// loses an instance.
		assertEquals("5=1+1+2+1", counts(Services.invoke(W + "getAllModelsAggregateTree"), "modelsInfo", "modelId", "count/Busy"));
		assertEquals("0=0+0+0+0", counts(Services.invoke(W + "getModelVersionsAggregate", "processKey", "count/Idle"), "processVersions", "modelId", "count/Idle"));
		// 6 instances: above 3/4 of the threshold RED, above 1/4 (and below 3/4) YELLOW, else GREEN
		for (String[] t : new String[][] { { "4", "RED" }, { "12", "YELLOW" }, { "40", "GREEN" } }) {
			// Traced with 6 instances: at threshold 4, 3/4 of the threshold is 3 and 6 > 3 gives
			// RED. At 12, the bounds are 3 and 9, giving YELLOW. At 40, 1/4 is 10 and 6 < 10 gives
			// GREEN.
			sql("UPDATE WMPROCESSDEFINITION SET THRESHOLD_NUMBER = " + t[0] + " WHERE PROCESSKEY = 'count/Busy'");
			// The aggregate is called again on each pass so that it reads the updated threshold.
			String health = (String) cell(Services.invoke(W + "getAllModelsAggregate"), "processTypes", "modelId", "count/Busy", "healthIndicator");
			assertTrue(health.startsWith(t[1] + ":") && health.endsWith("have 6 instance(s) for a threshold of " + t[0] + " instances"), health);
		}
	}

	@Test
	void stageJobsSaveListAndPublishStages() throws Exception {
		// Recorded host calls are cleared, so the count below sees only this test's events.
		HostServices.clearCalls();
		call("saveStages", "stages.xml");
		IData out = Services.invoke(W + "getStages", "modelId", ORDER, "modelVersion", "2", "deploymentVersion", "2");
		assertEquals("Intake Shipping", cell(out, "stageList", "stageId", "st-intake", "stageName") + " " + cell(out, "stageList", "stageId", "st-ship", "stageName"));
		// Durations come back as Long milliseconds; 3600000 is one hour.
		assertEquals(3600000L, cell(out, "stageList", "stageId", "st-intake", "duration"));
		assertEquals("S4", cell(out, "stageList", "stageId", "st-ship", "startMilestoneStepId"));
		call("publishStageDefinitionChangeEvent", "stages.xml");
		List<HostServices.Call> sent = HostServices.calls().stream().filter(c -> c.name.equals("pub.event.routing:send")).toList();
		// Publishing the stages from stages.xml sends two routing events, each naming the order
		// model, its display name and its version.
		assertEquals(2, sent.size());
		for (HostServices.Call c : sent)
			assertTrue(c.input.toString().contains("ns:ProcessModel={ns:ID=orders/OrderProcess, ns:DisplayName=Order Process, ns:Version=2}"), c.input.toString());
		// A model version without stages gives no stageList output.
		assertNull(ValuesEmulator.get(Services.invoke(W + "getStages", "modelId", INVOICE, "modelVersion", "1", "deploymentVersion", "1"), "stageList"));
		// Only checks that getMilestones runs without throwing.
		Services.invoke(W + "getMilestones");
	}

	static IData stage(String op, String id, String name) {
		// deploymentVersion is an Integer here while modelVersion is a String, matching the types
		// the save is fed.
		return IDataFactory.create(new Object[][] { { "stageOp", op }, { "modelId", INVOICE }, { "modelVersion", "2" }, { "deploymentVersion", 2 },
			{ "stageId", id }, { "stageName", name }, { "duration", 60000L } });
	}

	@Test
	void stagesAreAddedUpdatedOrDeletedByTheirOperationAndPublishedOnce() throws Exception {
		IData in = IDataFactory.create(new Object[][] { { "stages", new IData[] { stage("ADD", "s1", "One"), stage("ADD", "s2", "Two"), stage("ADD", "s3", "Three") } } });
		Service.doInvoke(NSName.create(W + "saveStages"), in);
		// Cleared after the first save, so the assertion below counts only the second save's
		// events.
		HostServices.clearCalls();
		// An entry with no operation, which leaves stage s3 unchanged as "Three".
		IData nothing = IDataFactory.create(new Object[][] { { "stageId", "s3" } });
		in = IDataFactory.create(new Object[][] { { "stages", new IData[] { stage("UPDATE", "s1", "First"), stage("remove", "s2", null), nothing } } });
		Service.doInvoke(NSName.create(W + "saveStages"), in);
		IData out = Services.invoke(W + "getStages", "modelId", INVOICE, "modelVersion", "2", "deploymentVersion", "2");
		assertEquals("First null Three", cell(out, "stageList", "stageId", "s1", "stageName") + " " + cell(out, "stageList", "stageId", "s2", "stageName")
				+ " " + cell(out, "stageList", "stageId", "s3", "stageName"));
		// A save that updates and deletes stages sends one event in all, not one per stage.
		assertEquals("[pub.event.routing:send]", HostServices.calls().stream().map(c -> c.name).toList().toString());
		assertTrue(HostServices.calls().get(0).input.toString().contains("ns:ID=billing/Invoice, ns:DisplayName=Invoice, ns:Version=2"));
		HostServices.clearCalls();
		// An empty stage array changes nothing and sends no event.
		Services.invoke(W + "saveStages", "stages", new IData[0]);
		assertEquals("[]", HostServices.calls().toString());
	}
}
