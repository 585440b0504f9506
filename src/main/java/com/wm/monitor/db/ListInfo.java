package com.wm.monitor.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class: ListInfo.java
 * Package: com.wm.monitor.db.ListInfo
 * The columns of a BasicList: their labels and java.sql.Types codes, and the index of each label.
 * Labels are kept as given (BasicList gives those of a query in upper case, as databases such as
 * PostgreSQL give them in lower case), and getIndex finds a label in any case; where two columns
 * have one label the first counts.
 */
public class ListInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] labels;
	private final int[] types;
	private final Map<String, Integer> index = new HashMap<String, Integer>();

	public ListInfo(String[] labels, int[] types) {
		// Both arrays take the length of labels: extra type codes are dropped and missing ones
		// become Types.OTHER, so a label and its type always share an index.
		this.labels = new String[labels.length];
		this.types = new int[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// A null label is kept as "" so the upper-casing below cannot throw; several null
			// labels then share the key "".
			this.labels[i] = labels[i] == null ? "" : labels[i];
			this.types[i] = types != null && i < types.length ? types[i] : java.sql.Types.OTHER;
			// Locale.ROOT keeps the key the same whatever the default locale, whose case rules for
			// letters such as i can differ.
			String key = this.labels[i].toUpperCase(Locale.ROOT);
			// Only the first column with a key is indexed, so duplicate labels resolve to the
			// lowest index.
			if (!index.containsKey(key))
				index.put(key, Integer.valueOf(i));
		}
	}

	/** The index of the column with that label (any case), -1 if there is none. */
	public int getIndex(String label) {
		if (label == null)
			return -1;
		Integer i = index.get(label.toUpperCase(Locale.ROOT));
		return i == null ? -1 : i.intValue();
	}

	public String[] getFieldLabels() {
		// A copy, so a caller changing the array cannot change the stored labels.
		return labels.clone();
	}

	public int[] getFieldTypes() {
		return types.clone();
	}

	int getFieldCount() {
		return labels.length;
	}
}
