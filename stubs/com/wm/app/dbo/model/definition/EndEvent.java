// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): an end event.
package com.wm.app.dbo.model.definition;

public class EndEvent extends RunnableStep {
	public EndEvent(String id, String label, String description) {
		super(id, label, description);
	}
}
