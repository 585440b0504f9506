// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a user task.
package com.wm.app.dbo.model.definition;

public class UserTask extends RunnableStep {
	public UserTask(String id, String label, String description) {
		super(id, label, description);
	}
}
