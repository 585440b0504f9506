// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a call activity of a model chosen at run time.
package com.wm.app.dbo.model.definition;

public class CallActivityDynamic extends RunnableStep {
	public CallActivityDynamic(String id, String label, String description) {
		super(id, label, description);
	}
}
