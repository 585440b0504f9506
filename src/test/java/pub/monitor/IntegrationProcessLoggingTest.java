/*
 * Tests the integration process logging services against a model IPL with two steps and one logged
 * field, which @BeforeAll creates once for the whole class. Tests then start instances, add step
 * rows directly, and call the instance, step, field and error services. They check the results in
 * two ways: row reads the tables over plain JDBC, and last returns the latest record the host's
 * AuditLogManager published. fails calls a service through Service.doInvoke and keeps the
 * pipeline, so a test can check both the exception text and the result field the service left.
 * Each test uses its own instance IDs, because the model and the database rows are shared by every
 * test in the class.
 */
package pub.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IntegrationProcessLoggingTest {
	/**
	 * Namespace prefix of every service tested here.
	 */
	static final String P = "pub.monitor.integrationProcessLogging:";

	/** A model IPL with the steps S1 and S2 and the logged field S1 Doc.amount. */
	@BeforeAll
	static void model() throws Exception {
		// pub.monitor.integrationProcessLogging waits for com.wm.monitor.app.Instance to come into
		// the build (README, Not in the build yet); drop this line when it has.
		TestDatabase.ensure();
		// Starts the session the metadata services run under; CREATEDBY in the definition row is
		// taken from it.
		Services.newSession();
		// The model is created twice under the same key; the definition row afterwards still has
		// model and deployment version 1 and the second label, "Logged".
		Services.invoke(P + "createProcessMetadata", "processKey", "IPL", "processLabel", "Logged, v1");
		Services.invoke(P + "createProcessMetadata", "processKey", "IPL", "processLabel", "Logged");
		for (String step : new String[] { "S1", "S2" })
			Services.invoke(P + "createStepMetadata", "processKey", "IPL", "stepID", step, "stepLabel", "Step " + step);
		Services.invoke(P + "createLoggedFieldMetadata", "processKey", "IPL", "stepID", "S1", "documentType",
				"a.b:Doc", "fieldName", "amount", "fieldAlias", "Amount", "fieldType", "Float");
	}

	/**
	 * Joins every column of every result row into one "|"-separated string, so "" means the query
	 * found no rows. Opens its own connection on each call.
	 */
	static String row(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(sb.length() == 0 ? "" : "|").append(rs.getString(i));
			return sb.toString();
		}
	}

	/**
	 * Fails with an index error if nothing has been published yet.
	 */
	static AuditLogManager.Published last() {
		List<AuditLogManager.Published> p = AuditLogManager.published();
		return p.get(p.size() - 1);
	}

	/** Starts an instance of IPL and, as the host's audit logger would, writes its step S1 row. */
	static void instance(String id, int stepStatus) throws Exception {
		Services.invoke(P + "createProcessInstance", "processKey", "IPL", "processInstanceID", id);
		// Writes the S1 step row directly, with step iteration 1, at the status the caller gives.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS)"
				+ " VALUES ('" + id + "', 1, 'S1', 1, " + stepStatus + ")");
	}

	/**
	 * Input is taken as name, value pairs, so an odd count of arguments fails on the last name.
	 */
	static void fails(String message, String service, Object... input) {
		IData pipeline = IDataFactory.create();
		for (int i = 0; i < input.length; i += 2)
			ValuesEmulator.put(pipeline, (String) input[i], input[i + 1]);
		// Service.doInvoke is used directly so that the pipeline object stays in hand after the
		// exception.
		Exception e = assertThrows(Exception.class, () -> Service.doInvoke(NSName.create(P + service), pipeline));
		assertTrue(e.getMessage().contains(message), e.getMessage());
		// The service writes result=failure into the caller's pipeline before it throws.
		assertEquals("failure", ValuesEmulator.getString(pipeline, "result"));
	}

	@Test
	void metadataDefinesTheModelItsStepsAndLoggedFieldOnceAtDeployment1() throws Exception {
		// TYPE 4 and ENABLED and TRACKINGENABLED 0 are the values the metadata service writes for
		// such a model.
		assertEquals("1|1|Logged|4|0|0|Administrator", row("SELECT MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE,"
				+ " ENABLED, TRACKINGENABLED, CREATEDBY FROM WMPROCESSDEFINITION WHERE PROCESSKEY='IPL'"));
		assertEquals("S1|Step S1|1|S2|Step S2|1", row("SELECT STEPID, STEPLABEL, MODELVERSION FROM WMSTEPDEFINITION"
				+ " WHERE PROCESSKEY='IPL' ORDER BY STEPID"));
		// DOCUMENTNAME is the part of documentType after the colon: "a.b:Doc" gives "Doc".
		assertEquals("S1|a.b:Doc|Doc|amount|Amount|Float|1", row("SELECT STEPID, DOCUMENTTYPE, DOCUMENTNAME, FIELDNAME,"
				+ " FIELDALIAS, FIELDTYPE, DEPLOYMENTVERSION FROM WMCUSTOMFIELDDEFINITION WHERE PROCESSKEY='IPL'"));
	}

	@Test
	void generateProcessInstanceIDGivesAFreshValidId() throws Exception {
		String id = ValuesEmulator.getString(Services.invoke(P + "generateProcessInstanceID"), "processInstanceID");
		// Two calls must give different IDs.
		assertNotEquals(id, ValuesEmulator.getString(Services.invoke(P + "generateProcessInstanceID"), "processInstanceID"));
		Services.invoke(P + "createProcessInstance", "processKey", "IPL", "processInstanceID", id);
		// A new instance has no parent, and its status and first status are both 1.
		assertEquals("IPL|1|N|1|1", row("SELECT PROCESSKEY, MODELVERSION, HASPARENT, STATUS, FIRSTSTATUS"
				+ " FROM PRA_PROCESS_RECENT WHERE INSTANCEID='" + id + "'"));
	}

	@Test
	void updateProcessInstanceStatusAddsAnAuditRowAndChangesTheRecentOne() throws Exception {
		Services.invoke(P + "createProcessInstance", "processKey", "IPL", "processInstanceID", "ipl-u1");
		// "waiting" is stored as status 16.
		Services.invoke(P + "updateProcessInstanceStatus", "processKey", "IPL", "processInstanceID", "ipl-u1", "status", "waiting");
		// The update adds a second audit row, so PRA_PROCESS holds 1 and then 16.
		assertEquals("1|16", row("SELECT STATUS FROM PRA_PROCESS WHERE INSTANCEID='ipl-u1' ORDER BY AUDITTIMESTAMP, STATUS"));
		// The recent row is changed in place: status becomes 16 while the first status stays 1.
		assertEquals("16|1", row("SELECT STATUS, FIRSTSTATUS FROM PRA_PROCESS_RECENT WHERE INSTANCEID='ipl-u1'"));
	}

	@Test
	void stepInstancesArePublishedUnderTheInstanceContext() throws Exception {
		instance("ipl-s1", 1);
		// The new step is published and not written to the table; the top context of the published
		// record is the instance ID.
		Services.invoke(P + "createStepInstance", "processKey", "IPL", "processInstanceID", "ipl-s1", "stepID", "S2");
		AuditLogManager.Published p = last();
		assertEquals("ipl-s1", p.contexts[0]);
		assertEquals("S2", ValuesEmulator.getString(p.record, "StepID"));
		assertEquals(1, ValuesEmulator.get(p.record, "Status"));
		assertEquals("localhost:5555", ValuesEmulator.getString(p.record, "ServerID"));
		// "Completed" is published as status 2.
		Services.invoke(P + "updateStepInstanceStatus", "processKey", "IPL", "processInstanceID", "ipl-s1", "stepID", "S1",
				"status", "Completed");
		p = last();
		assertEquals("S1|IPL|2", ValuesEmulator.getString(p.record, "StepID") + "|"
				+ ValuesEmulator.getString(p.record, "ProcessKey") + "|" + ValuesEmulator.get(p.record, "Status"));
		// Updating a step's status publishes a record and leaves the step row unchanged.
		assertEquals(0, row("SELECT 1 FROM PRA_PROCESS_STEP WHERE INSTANCEID='ipl-s1' AND STATUS=2").length());
	}

	@Test
	void aStepRecordTheAuditRuntimeRefusesIsAFailure() throws Exception {
		instance("ipl-r1", 1);
		// The stack is held in a one-element array so that the anonymous runtime can replace it
		// and the test can read it afterwards.
		String[][] stack = { { "caller" } };
		// A runtime whose publishAudit always throws, to see how the service handles a refused
		// record.
		InvokeState.getCurrentState().setAuditRuntime(new IAuditRuntime() {
			public String generateContextId() { return "c"; }
			public void pushContext() {}
			public void pushContext(String contextId) {}
			public String[] getContextStack() { return stack[0]; }
			public void setContextStack(String[] contextIds) { stack[0] = contextIds; }
			public void publishAudit(IData record) throws AuditException { throw new AuditException("the audit store is down", "host"); }
			public void publishAudit(IData record, boolean flag) throws AuditException { publishAudit(record); }
		});
		try {
			fails("the audit store is down", "createStepInstance", "processKey", "IPL", "processInstanceID", "ipl-r1", "stepID", "S2");
			// After the failure, the caller's context stack is back in place.
			assertEquals("caller", stack[0][0]);
		} finally {
			// Removes the failing runtime so that later tests publish as usual.
			InvokeState.getCurrentState().setAuditRuntime(null);
		}
	}

	@Test
	void createLoggedFieldInstancePublishesTheFieldOfARunningStep() throws Exception {
		// The step row is written at status 16, which is the status needed before a field value
		// can be logged.
		instance("ipl-f1", 16);
		Services.invoke(P + "createLoggedFieldInstance", "processKey", "IPL", "processInstanceID", "ipl-f1", "stepID", "S1",
				"documentName", "Doc", "fieldName", "amount", "numberValue", "12.5", "dateValue", "2020-01-31");
		AuditLogManager.Published p = last();
		assertEquals("ipl-f1", p.contexts[0]);
		// FieldAlias carries the field name "amount", not the "Amount" alias given in the
		// metadata; StepIteration defaults to 1.
		assertEquals("com.wm.app.prt.audit.schema.CustomProcessDataRecordType|amount|amount|Doc|1",
				ValuesEmulator.getString(p.record, "AuditRecordType") + "|" + ValuesEmulator.getString(p.record, "FieldName")
						+ "|" + ValuesEmulator.getString(p.record, "FieldAlias") + "|"
						+ ValuesEmulator.getString(p.record, "DocumentName") + "|"
						+ ValuesEmulator.getString(p.record, "StepIteration"));
		// The value goes into the first entry of the record's Fields array.
		assertEquals("12.5", ValuesEmulator.getString(((IData[]) ValuesEmulator.get(p.record, "Fields"))[0], "NumberValue"));
	}

	@Test
	void aStepsSecondIterationIsGivenAFieldValueAndUpdated() throws Exception {
		// Iteration 1 of S1 is at status 2 and iteration 2 at status 1; stepIteration then picks
		// the second one.
		instance("ipl-i2", 2);
		TestDatabase.execute("INSERT INTO PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS)"
				+ " VALUES ('ipl-i2', 1, 'S1', 2, 1)");
		Services.invoke(P + "createLoggedFieldInstance", "processKey", "IPL", "processInstanceID", "ipl-i2", "stepID", "S1",
				"stepIteration", "2", "fieldName", "amount", "stringValue", "A-17");
		IData r = last().record;
		assertEquals("2|A-17", ValuesEmulator.getString(r, "StepIteration") + "|"
				+ ValuesEmulator.getString(((IData[]) ValuesEmulator.get(r, "Fields"))[0], "StringValue"));
		Services.invoke(P + "updateStepInstanceStatus", "processKey", "IPL", "processInstanceID", "ipl-i2", "stepID", "S1",
				"stepIteration", "2", "status", "Completed");
		r = last().record;
		assertEquals("2|2", ValuesEmulator.getString(r, "StepIteration") + "|" + ValuesEmulator.get(r, "Status"));
	}

	@Test
	void createProcessErrorWritesTheErrorOfAKnownInstance() throws Exception {
		Services.invoke(P + "createProcessInstance", "processKey", "IPL", "processInstanceID", "ipl-e1");
		// errorMsg is trimmed before it is stored: " disk full " becomes "disk full". The root
		// instance is the instance itself.
		Services.invoke(P + "createProcessError", "processInstanceID", "ipl-e1", "stepID", "S2", "serviceName", "a.b:svc",
				"errorMsg", " disk full ", "errorStackTrace", "trace");
		assertEquals("ipl-e1|S2|a.b:svc|disk full|trace", row("SELECT ROOTINSTANCEID, STEPID, SERVICENAME, ERRORMESSAGE,"
				+ " ERRORSTACKTRACE FROM PRA_ERROR WHERE INSTANCEID='ipl-e1'"));
	}

	@Test
	void logPublishesThePipelineWithTheSchemaUnderAContext() throws Exception {
		// The output pipeline is the record that was published; the schema name and version are
		// added, and the given AuditTimestamp of 5 is kept.
		IData out = Services.invoke(P + "log", "AuditRecordType", "custom", "AuditTimestamp", 5L);
		AuditLogManager.Published p = last();
		assertEquals(out, p.record);
		assertEquals("wMProcess|1|5", ValuesEmulator.getString(out, "AuditSchemaName") + "|"
				+ ValuesEmulator.get(out, "AuditSchemaVersion") + "|" + ValuesEmulator.get(out, "AuditTimestamp"));
		assertTrue(p.contexts.length > 0);
	}

	@Test
	void inputsAreRequiredFreeOfInvalidCharactersAndShortEnough() {
		// A value that is missing and one that is only blanks give the same error.
		fails("processKey is missing", "createProcessInstance", "processInstanceID", "ipl-v1");
		fails("processKey is missing", "createProcessInstance", "processKey", "  ", "processInstanceID", "ipl-v1");
		// "-" is refused in processKey, though it is accepted in processInstanceID, where "_" is
		// refused instead.
		fails("processKey:  - contains an invalid", "createProcessInstance", "processKey", "IP-L", "processInstanceID", "x");
		fails("processInstanceID:  _ contains an invalid", "createProcessInstance", "processKey", "IPL", "processInstanceID",
				"ipl_v1");
		// A step ID of 256 characters is too long.
		fails("stepID is too long", "createStepMetadata", "processKey", "IPL", "stepID", "S".repeat(256), "stepLabel", "x");
		fails("errorMsg:  . contains an invalid", "createProcessError", "processInstanceID", "ipl-v1", "stepID", "S1",
				"errorMsg", "no.");
		// The date must be in the yyyy-MM-dd form used elsewhere, so 31.01.2020 is refused.
		fails("Timestamp format", "createLoggedFieldInstance", "processKey", "IPL", "processInstanceID", "ipl-v1",
				"stepID", "S1", "fieldName", "amount", "dateValue", "31.01.2020");
	}

	@Test
	void unknownModelsStepsInstancesAndFieldsAreRefused() throws Exception {
		fails("No process model NOPE exists", "createProcessInstance", "processKey", "NOPE", "processInstanceID", "ipl-n1");
		fails("No process model NOPE exists", "createStepMetadata", "processKey", "NOPE", "stepID", "S1", "stepLabel", "x");
		fails("No step S9 is defined for process IPL", "createLoggedFieldMetadata", "processKey", "IPL", "stepID", "S9", "documentType", "D",
				"fieldName", "f", "fieldAlias", "F", "fieldType", "String");
		fails("No process instance ipl-n1 exists", "createStepInstance", "processKey", "IPL", "processInstanceID", "ipl-n1",
				"stepID", "S1");
		fails("No process instance ipl-n1 exists", "updateProcessInstanceStatus", "processKey", "IPL", "processInstanceID",
				"ipl-n1", "status", "Failed");
		fails("No process instance ipl-n1 exists", "createProcessError", "processInstanceID", "ipl-n1", "stepID", "S1",
				"errorMsg", "x");
		// S1 is at status 2, the status "Completed" maps to, and updating it then fails as if the
		// step instance did not exist.
		instance("ipl-n2", 2);
		fails("No step instance S1 of process instance ipl-n2 exists", "updateStepInstanceStatus", "processKey", "IPL", "processInstanceID",
				"ipl-n2", "stepID", "S1", "status", "Failed");
		instance("ipl-n3", 1);
		// A field name that has no logged field metadata for step S1 is refused.
		fails("No logged field other is defined for step S1 of process IPL", "createLoggedFieldInstance", "processKey", "IPL", "processInstanceID", "ipl-n3",
				"stepID", "S1", "fieldName", "other");
	}
}
