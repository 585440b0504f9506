// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a step that runs, with its label.
package com.wm.app.dbo.model.definition;

public class RunnableStep extends Step {
	private final String label;

	public RunnableStep(String id, String label, String description) {
		super(id, description);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
