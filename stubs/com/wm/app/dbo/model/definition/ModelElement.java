// Stand-in for the runtime repository's model definition element (anything in a model with an id).
package com.wm.app.dbo.model.definition;

public abstract class ModelElement {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
