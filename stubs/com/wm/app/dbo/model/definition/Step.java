// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a step of a model definition.
package com.wm.app.dbo.model.definition;

public class Step {
	private final String id;
	private final String description;

	public Step(String id, String description) {
		this.id = id;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
