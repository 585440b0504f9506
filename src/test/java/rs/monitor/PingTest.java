/*
 * Checks that the ping service returns its input pipeline untouched: only key "a", still "1".
 */
package rs.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import org.junit.jupiter.api.Test;

class PingTest {
	@Test
	void pingAnswersWithThePipelineUnchanged() throws Exception {
		IData out = Services.invoke("rs.monitor.ping:_get", "a", "1");
		assertEquals(1, ValuesEmulator.getKeys(out).length);
		assertEquals("1", ValuesEmulator.getString(out, "a"));
	}
}
