// Stand-in for the runtime repository's runnable step of a model definition (every step kind below is one).
package com.wm.app.dbo.model.definition;

public abstract class RunnableStep extends Step {
	private String label;
	private String subprocessId;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** The id of the inline subprocess step that holds this step; null for a step at the model's top level. */
	public String getSubprocessId() {
		return subprocessId;
	}

	public void setSubprocessId(String subprocessId) {
		this.subprocessId = subprocessId;
	}
}
