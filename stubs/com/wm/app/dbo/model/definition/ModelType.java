// Stand-in for the runtime repository's reference to a called model (as a static call activity names it).
package com.wm.app.dbo.model.definition;

public class ModelType {
	private final String modelId;

	public ModelType(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}
}
