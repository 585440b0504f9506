// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a start event.
package com.wm.app.dbo.model.definition;

public class StartEvent extends RunnableStep {
	public StartEvent(String id, String label, String description) {
		super(id, label, description);
	}
}
