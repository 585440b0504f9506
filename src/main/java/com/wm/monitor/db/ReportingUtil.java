package com.wm.monitor.db;

import com.wm.monitor.common.util.PkgUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class: ReportingUtil.java
 * Package: com.wm.monitor.db.ReportingUtil
 * Caches of the reporting side (dimension rows looked up by key); cleared at startup so no
 * stale information survives a restart. The periods of the reports (see the AGGREGATE_* codes of
 * ReportingConstants) and the texts of model and step types.
 */
public class ReportingUtil implements ReportingConstants {
	/**
	 * Shared by all threads, hence the concurrent map; clearCaches empties it for every user at
	 * once.
	 */
	static final Map<String, Object> caches = new ConcurrentHashMap<String, Object>();

	/** The labels of the step type codes, as the model steps show them; other codes are tasks. */
	private static final Map<Integer, String> STEP_TYPE_LABELS = new HashMap<Integer, String>();
	static {
		// Pairs of code and label, read two at a time below, so the array must keep an even
		// length; 40 is stored as "pm.gateway".
		Object[] labels = { 2, "process", 3, "subprocess", 4, "group", 5, "text", 6, "note", 7, "workflow", 8, "externalTask",
				9, "startInline", 10, "stopInline", 11, "noteNode", 12, "boundaryTimerEvent", 13, "container", 14, "callActivity",
				30, "serviceTask", 31, "userTask", 32, "manualTask", 33, "ruleTask", 34, "sendTask", 35, "receiveTask",
				40, "gateway", 50, "startEvent", 80, "intEvent", 110, "endEvent" };
		for (int i = 0; i < labels.length; i += 2)
			STEP_TYPE_LABELS.put((Integer) labels[i], "pm." + labels[i + 1]);
	}

	public static void clearCaches() {
		// Cached rows are never refreshed, only dropped here, so a changed dimension row is seen
		// only after a clear.
		caches.clear();
	}

	/** The time id of the period (of that aggregation) in which a day (date RID) lies. */
	public static int getTimeId(int dateId, int aggregation) {
		// dateId is an epoch day (day 0 is a Thursday), and the +3 starts each week on a Monday:
		// days -3 to 3 are week 0, day 4 is week 1.
		if (aggregation == AGGREGATE_WEEK)
			return Math.floorDiv(dateId + 3, 7);
		if (aggregation == AGGREGATE_MONTH) {
			LocalDate day = LocalDate.ofEpochDay(dateId);
			// Months are counted from year 0, so January of year 1 is 12 and December of year 1 is
			// 23.
			return day.getYear() * 12 + day.getMonthValue() - 1;
		}
		return dateId;
	}

	/** The date RID of the first day of a period; that of the period timeId + 1 is the day after its last. */
	public static int getFirstDateId(int timeId, int aggregation) {
		if (aggregation == AGGREGATE_WEEK)
			return timeId * 7 - 3;
		if (aggregation == AGGREGATE_MONTH)
			return (int) LocalDate.of(Math.floorDiv(timeId, 12), Math.floorMod(timeId, 12) + 1, 1).toEpochDay();
		return timeId;
	}

	/** The name of a period in the locale: its day, the first day of its week, or its month and year. */
	public static String getTimePeriod(int timeId, int aggregation, Locale locale) {
		LocalDate first = LocalDate.ofEpochDay(getFirstDateId(timeId, aggregation));
		// Months use a fixed pattern with localized names; days and weeks use the locale's medium
		// date.
		DateTimeFormatter format = aggregation == AGGREGATE_MONTH ? DateTimeFormatter.ofPattern("MMMM yyyy")
				: DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
		return format.withLocale(locale == null ? Locale.getDefault() : locale).format(first);
	}

	/** The text of a step type code in the locale. */
	public static String getStepTypeDesc(int type, Locale locale) {
		String label = STEP_TYPE_LABELS.get(Integer.valueOf(type));
		// Any code without a label, including a new one, shows as a task.
		return PkgUtil.lbl(label == null ? "pm.task" : label, locale);
	}

	/** The text of a model type code in the locale: an integration process or a process. */
	public static String getModelTypeDesc(int type, Locale locale) {
		return PkgUtil.lbl(type == MODEL_TYPE_INTEGRATION ? "rpt.integrationProcess" : "pm.process", locale);
	}
}
