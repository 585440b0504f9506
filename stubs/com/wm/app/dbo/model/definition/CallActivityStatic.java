// Stand-in for the runtime repository's model definition step kind CallActivityStatic.
package com.wm.app.dbo.model.definition;

public class CallActivityStatic extends RunnableStep {
	private ModelType modelType;

	public ModelType getModelType() {
		return modelType;
	}

	public void setModelType(ModelType modelType) {
		this.modelType = modelType;
	}
}
