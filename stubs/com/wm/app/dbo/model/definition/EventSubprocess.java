// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): an event subprocess.
package com.wm.app.dbo.model.definition;

public class EventSubprocess extends RunnableStep {
	public EventSubprocess(String id, String label, String description) {
		super(id, label, description);
	}
}
