// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a case task.
package com.wm.app.dbo.model.definition;

public class CaseTask extends RunnableStep {
	public CaseTask(String id, String label, String description) {
		super(id, label, description);
	}
}
