// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a manual task.
package com.wm.app.dbo.model.definition;

public class ManualTask extends RunnableStep {
	public ManualTask(String id, String label, String description) {
		super(id, label, description);
	}
}
