// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a gateway.
package com.wm.app.dbo.model.definition;

public class Gateway extends RunnableStep {
	public Gateway(String id, String label, String description) {
		super(id, label, description);
	}
}
