// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a rule task.
package com.wm.app.dbo.model.definition;

public class RuleTask extends RunnableStep {
	public RuleTask(String id, String label, String description) {
		super(id, label, description);
	}
}
