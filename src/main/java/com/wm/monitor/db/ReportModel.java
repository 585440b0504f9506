package com.wm.monitor.db;

/**
 * Class: ReportModel.java
 * Package: com.wm.monitor.db.ReportModel
 * A model of the data mart (a row of RPT_MODEL_DIM) as the key of its periods in an instance
 * summary; ReportModelComparator orders them.
 */
public class ReportModel {
	private final int id;
	private final String name;
	private final int stepCount;

	/**
	 * With no equals or hashCode, a map keyed by these finds an entry only through the same
	 * object. getInstanceSummarySet builds one per model row.
	 */
	public ReportModel(int id, String name, int stepCount) {
		this.id = id;
		this.name = name;
		this.stepCount = stepCount;
	}

	/** The model RID. */
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The number of steps of the model. */
	public int getStepCount() {
		return stepCount;
	}

	/** The name and RID, as the debug log of a summary shows the model. */
	public String toString() {
		return name + " (" + id + ")";
	}
}
