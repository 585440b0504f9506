package com.wm.monitor.db;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Class: ReportStepComparator.java
 * Package: com.wm.monitor.db.ReportStepComparator
 * Orders the steps of a summary by name in the order of the locale (no name first), steps of one
 * name by their RID: no two steps are equal, so a sorted map keeps each of them.
 */
public class ReportStepComparator implements Comparator<ReportStep> {
	private final Collator collator;

	public ReportStepComparator(Locale locale) {
		collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
	}

	public int compare(ReportStep a, ReportStep b) {
		// Only the step name is compared, not the model, so same-named steps of several models sit
		// together, ordered by RID.
		int c = ReportModelComparator.compareNames(collator, a.getName(), b.getName());
		return c != 0 ? c : Integer.compare(a.getId(), b.getId());
	}
}
