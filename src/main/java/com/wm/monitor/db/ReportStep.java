package com.wm.monitor.db;

/**
 * Class: ReportStep.java
 * Package: com.wm.monitor.db.ReportStep
 * A step of the data mart (a row of RPT_STEP_DIM with its model) as the key of its periods in a
 * step summary; ReportStepComparator orders them.
 */
public class ReportStep {
	private final int id;
	private final String name;
	private final int modelId;
	private final String modelName;
	private final int type;
	private final String typeDesc;

	/**
	 * getStepSummarySet passes type 0 with a null typeDesc when the step has no stored type. A
	 * null typeDesc, not the 0, shows that no type was stored.
	 */
	public ReportStep(int id, String name, int modelId, String modelName, int type, String typeDesc) {
		this.id = id;
		this.name = name;
		this.modelId = modelId;
		this.modelName = modelName;
		this.type = type;
		this.typeDesc = typeDesc;
	}

	/** The step RID. */
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The model RID. */
	public int getModelId() {
		return modelId;
	}

	public String getModelName() {
		return modelName;
	}

	/** The step type code. */
	public int getType() {
		return type;
	}

	/** The text of the step type. */
	public String getTypeDesc() {
		return typeDesc;
	}

	/** The model, step name and RID, as the debug log of a summary shows the step. */
	public String toString() {
		return modelName + "/" + name + " (" + id + ")";
	}
}
