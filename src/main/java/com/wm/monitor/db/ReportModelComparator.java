package com.wm.monitor.db;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Class: ReportModelComparator.java
 * Package: com.wm.monitor.db.ReportModelComparator
 * Orders the models of a summary by name in the order of the locale (no name first), models of
 * one name by their RID: no two models are equal, so a sorted map keeps each of them.
 */
public class ReportModelComparator implements Comparator<ReportModel> {
	private final Collator collator;

	public ReportModelComparator(Locale locale) {
		// A null locale falls back to the default locale.
		collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
	}

	public int compare(ReportModel a, ReportModel b) {
		int c = compareNames(collator, a.getName(), b.getName());
		return c != 0 ? c : Integer.compare(a.getId(), b.getId());
	}

	static int compareNames(Collator collator, String a, String b) {
		// Null names sort before any name. Two null names compare equal, and the RID then decides.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return collator.compare(a, b);
	}
}
