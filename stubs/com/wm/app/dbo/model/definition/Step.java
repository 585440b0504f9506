// Stand-in for the runtime repository's model definition step.
package com.wm.app.dbo.model.definition;

public abstract class Step extends ModelElement {
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
