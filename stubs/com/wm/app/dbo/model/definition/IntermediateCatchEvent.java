// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): an intermediate catch event.
package com.wm.app.dbo.model.definition;

public class IntermediateCatchEvent extends RunnableStep {
	public IntermediateCatchEvent(String id, String label, String description) {
		super(id, label, description);
	}
}
