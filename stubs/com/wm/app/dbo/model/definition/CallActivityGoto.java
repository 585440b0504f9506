// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a call activity that goes to a model.
package com.wm.app.dbo.model.definition;

public class CallActivityGoto extends RunnableStep {
	public CallActivityGoto(String id, String label, String description) {
		super(id, label, description);
	}
}
