package com.wm.monitor.db.querygeneration;

import java.util.ArrayList;
import java.util.List;

/**
 * Class: InList.java
 * Package: com.wm.monitor.db.querygeneration.InList
 * The list of an IN criterion, written with its parentheses: ('a', 'b') or (?, ?). An empty
 * list is written (NULL), which matches no row.
 */
public class InList {
	private final List<Field> fields = new ArrayList<Field>();

	public void addField(Field field) {
		fields.add(field);
	}

	/** Adds a String value, written into the SQL text as a literal. */
	public void addField(String value) {
		fields.add(new Field(value));
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}

	/** The values of the fields, in order (to bind them to parameter markers). */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		for (Field f : fields)
			values.add(f.getValue());
		return values;
	}

	public String toString() {
		if (fields.isEmpty())
			return "(NULL)";
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(fields.get(i));
		}
		return sb.append(")").toString();
	}
}
