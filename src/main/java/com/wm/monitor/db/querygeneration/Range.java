package com.wm.monitor.db.querygeneration;

import java.util.Calendar;

/**
 * Class: Range.java
 * Package: com.wm.monitor.db.querygeneration.Range
 * A range of time for BETWEEN, written as "begin AND end".
 */
public class Range {
	private final DateTime begin;
	private final DateTime end;

	/** The whole day of a date (see DateTime): from 00:00:00.000 to 23:59:59.999. */
	public Range(String date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateTime.parse(date));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		begin = new DateTime(cal.getTimeInMillis());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		end = new DateTime(cal.getTimeInMillis() - 1);
	}

	public Range(DateTime begin, DateTime end) {
		this.begin = begin;
		this.end = end;
	}

	public DateTime getBegin() {
		return begin;
	}

	public DateTime getEnd() {
		return end;
	}

	public String toString() {
		return begin + " AND " + end;
	}
}
