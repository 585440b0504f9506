// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a call activity of a fixed model.
package com.wm.app.dbo.model.definition;

public class CallActivityStatic extends RunnableStep {
	public CallActivityStatic(String id, String label, String description) {
		super(id, label, description);
	}
}
