/*
 * Tests the modelRuleSteps _get service on the models of the rule steps script. Each returned rule
 * step is rendered by steps as "stepId name type project/ruleType/ruleName;" for string
 * comparison. The tests cover a lookup by model id with or without versions, no model id, and a
 * model version that is not a number.
 */
package rs.imonitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** rs.imonitor.process.modelRuleSteps:_get on the example model with rule steps (examples/ruleSteps.sql). */
class ModelRuleStepsTest {
	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		TestDatabase.execute(Files.readString(Path.of("examples/ruleSteps.sql")));
	}

	static String steps(IData out) {
		StringBuilder sb = new StringBuilder();
		// A null field prints as "null", as in "LoanRules/ruleSet/null". A missing ruleSteps array
		// would make this loop throw NullPointerException, which is why the no-model-id case is
		// checked with assertNull instead.
		for (IData s : (IData[]) ValuesEmulator.get(out, "ruleSteps"))
			sb.append(ValuesEmulator.get(s, "stepId")).append(' ').append(ValuesEmulator.get(s, "name")).append(' ')
					.append(ValuesEmulator.get(s, "type")).append(' ').append(ValuesEmulator.get(s, "ruleProject")).append('/')
					.append(ValuesEmulator.get(s, "ruleType")).append('/').append(ValuesEmulator.get(s, "ruleName")).append(';');
		return sb.toString();
	}

	@Test
	void ruleStepsOfADeploymentWithoutModelIdAndWithAVersionThatIsNoNumber() throws Exception {
		String get = "rs.imonitor.process.modelRuleSteps:_get";
		assertEquals("S2 Score applicant 33 LoanRules/decisionTable/Scoring;S3 Check limits 33 LoanRules/ruleSet/null;",
				steps(Services.invoke(get, "modelId", "loans/Approval", "modelVersion", "1", "deployVersion", "2")));
		// Deployment version 1 has only the first rule step of version 2.
		assertEquals("S2 Score applicant 33 LoanRules/decisionTable/Scoring;",
				steps(Services.invoke(get, "modelId", "loans/Approval", "modelVersion", "1", "deployVersion", "1")));
		// With only a model id, the array is present but empty, giving "".
		assertEquals("", steps(Services.invoke(get, "modelId", "loans/Approval")));
		assertNull(ValuesEmulator.get(Services.invoke(get, "modelVersion", "1", "deployVersion", "2"), "ruleSteps"));
		// The non-numeric version "v1" reaches the caller as a MonitorException whose cause is
		// NumberFormatException.
		MonitorException e = assertThrows(MonitorException.class,
				() -> Services.invoke(get, "modelId", "loans/Approval", "modelVersion", "v1", "deployVersion", "2"));
		assertEquals(NumberFormatException.class, e.getCause().getClass());
	}
}
