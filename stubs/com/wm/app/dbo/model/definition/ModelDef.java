// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): a model definition and its steps.
package com.wm.app.dbo.model.definition;

import java.util.Collection;

public class ModelDef {
	private final Collection<Step> steps;

	public ModelDef(Collection<Step> steps) {
		this.steps = steps;
	}

	public Collection<Step> getSteps() {
		return steps;
	}
}
