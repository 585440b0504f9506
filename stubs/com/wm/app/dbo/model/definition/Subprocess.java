// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): an embedded subprocess.
package com.wm.app.dbo.model.definition;

public class Subprocess extends RunnableStep {
	public Subprocess(String id, String label, String description) {
		super(id, label, description);
	}
}
