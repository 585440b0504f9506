// Stand-in for the runtime repository's model definition step kind RuleTask.
package com.wm.app.dbo.model.definition;

public class RuleTask extends RunnableStep {
	private String stepType;

	public String getStepType() {
		return stepType;
	}

	public void setStepType(String stepType) {
		this.stepType = stepType;
	}
}
