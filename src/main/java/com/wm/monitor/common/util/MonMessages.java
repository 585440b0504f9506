package com.wm.monitor.common.util;

import java.util.ListResourceBundle;

/**
 * Class: MonMessages.java
 * Package: com.wm.monitor.common.util.MonMessages
 * Texts of the errors that the public services raise, by key; {0} is the offending value or field.
 */
public class MonMessages extends ListResourceBundle {

	/**
	 * Placeholders are indexes into the arguments: pm.noFieldName needs process, step and field in
	 * that order, as {0}, {1} and {2}.
	 */
	private static final Object[][] CONTENTS = {
		{ "pm.requiredInputValueMissing", "Required input value {0} is missing." },
		{ "pm.invalidString", "Input value {0} contains an invalid character." },
		{ "pm.invalidStringLength", "Input value {0} is too long." },
		{ "pm.noFieldName", "No logged field {2} is defined for step {1} of process {0}." },
		{ "pm.noInstanceID", "No process instance {0} exists." },
		{ "pm.noProcessKey", "No process model {0} exists." },
		{ "pm.noStepID", "No step {1} is defined for process {0}." },
		{ "pm.noStepInstanceID", "No step instance {1} of process instance {0} exists." },
	};

	protected Object[][] getContents() {
		return CONTENTS;
	}
}
