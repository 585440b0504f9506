package com.wm.monitor.db.querygeneration;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class: Field.java
 * Package: com.wm.monitor.db.querygeneration.Field
 * A value in a query: a PSParameter (written as ?), or a value written into the SQL text as a
 * literal (a String in quotes, a number as it is, a date as a quoted timestamp).
 */
public class Field {
	private final Object value;

	public Field(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return literal(value);
	}

	/** The SQL form of a value; a quote inside a String is doubled. */
	static String literal(Object value) {
		if (value == null)
			return "NULL";
		if (value instanceof Number || value instanceof Field || value instanceof PSParameter)
			return value.toString();
		if (value instanceof Date)
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
