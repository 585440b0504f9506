package com.wm.monitor.db.querygeneration;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class: DateTime.java
 * Package: com.wm.monitor.db.querygeneration.DateTime
 * A point in time, kept as milliseconds since the epoch (getValue gives a Long) and written into
 * the SQL text as that number, as the audit tables keep times.
 */
public class DateTime extends Field {
	private static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy" };

	/** A date as the user gives it: yyyy-MM-dd (or yyyy/MM/dd, MM/dd/yyyy), optionally with a time. */
	public DateTime(String value) {
		this(parse(value));
	}

	public DateTime(long time) {
		super(Long.valueOf(time));
	}

	/** The time as the audit tables keep it: milliseconds since the epoch. */
	public String toString() {
		return getValue().toString();
	}

	static long parse(String value) {
		if (value != null) {
			String s = value.trim();
			for (int i = 0; i < FORMATS.length; i++) {
				SimpleDateFormat fmt = new SimpleDateFormat(FORMATS[i]);
				fmt.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = fmt.parse(s, pos);
				if (d != null && pos.getIndex() == s.length())
					return d.getTime();
			}
		}
		throw new QueryGenerationException("Not a date: " + value);
	}
}
