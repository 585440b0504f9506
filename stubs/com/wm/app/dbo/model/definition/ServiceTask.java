// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a service task.
package com.wm.app.dbo.model.definition;

public class ServiceTask extends RunnableStep {
	public ServiceTask(String id, String label, String description) {
		super(id, label, description);
	}
}
