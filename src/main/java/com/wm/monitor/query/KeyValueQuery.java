package com.wm.monitor.query;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorUtil;

/**
 * Class: KeyValueQuery.java
 * Package: com.wm.monitor.query.KeyValueQuery
 * A saved search kept as the input fields of the search form (key/value pairs). The dates of the
 * form (fromdate and todate of the process search, fromDate and toDate of the others) are kept as
 * milliseconds (a Long), 0 for one left empty.
 */
public class KeyValueQuery {
	/**
	 * Both spellings are needed: the process search uses lowercase names, the other searches camel
	 * case.
	 */
	private static final String[] DATES = { "fromdate", "todate", "fromDate", "toDate" };
	private final IData valueSet;

	public KeyValueQuery(IData valueSet) {
		// The date entries are rewritten in the IData passed in, and the query keeps that same
		// object.
		this.valueSet = valueSet;
		for (String k : DATES) {
			Object v = ValuesEmulator.get(valueSet, k);
			// Only String values are converted, so a value that is already a Long, such as one
			// decoded from a saved query, is left as it is; "" or "  " becomes 0.
			if (v instanceof String)
				ValuesEmulator.put(valueSet, k, ((String) v).trim().length() == 0 ? Long.valueOf(0) : MonitorUtil.parseDate((String) v));
		}
	}

	/** A copy of the input fields, so a caller that changes it leaves the saved query as it is. */
	public IData getValueSet() {
		IData copy = IDataFactory.create();
		// A query built on null gives an empty set.
		if (valueSet != null)
			IDataUtil.copy(valueSet, copy);
		return copy;
	}

	public String toString() {
		return "KeyValueQuery" + valueSet;
	}
}
