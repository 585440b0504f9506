// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a boundary timer event.
package com.wm.app.dbo.model.definition;

public class BoundaryTimerEvent extends RunnableStep {
	public BoundaryTimerEvent(String id, String label, String description) {
		super(id, label, description);
	}
}
