package com.wm.monitor.query;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Class: KeyValueQuery.java
 * Package: com.wm.monitor.query.KeyValueQuery
 * A saved search kept as the input fields of the search form (key/value pairs).
 */
public class KeyValueQuery {
	private final IData valueSet;

	public KeyValueQuery(IData valueSet) {
		this.valueSet = valueSet;
	}

	/** A copy of the input fields, so a caller that changes it leaves the saved query as it is. */
	public IData getValueSet() {
		IData copy = IDataFactory.create();
		if (valueSet != null)
			IDataUtil.copy(valueSet, copy);
		return copy;
	}

	public String toString() {
		return "KeyValueQuery" + valueSet;
	}
}
