// Stand-in for the runtime repository's model definition: its identifier, display name and steps.
package com.wm.app.dbo.model.definition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelDef {
	private final ModelIdentifier modelIdentifier;
	private final String displayName;
	private final List<Step> steps = new ArrayList<Step>();

	public ModelDef(ModelIdentifier modelIdentifier, String displayName) {
		this.modelIdentifier = modelIdentifier;
		this.displayName = displayName;
	}

	public void addStep(Step step) {
		steps.add(step);
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Every step, those inside inline subprocesses too, in the order added. */
	public Collection<Step> getAllSteps() {
		return new ArrayList<Step>(steps);
	}

	/** The steps at the model's top level (not inside an inline subprocess), in the order added. */
	public Collection<Step> getSteps() {
		List<Step> top = new ArrayList<Step>();
		for (Step s : steps)
			if (!(s instanceof RunnableStep) || ((RunnableStep) s).getSubprocessId() == null)
				top.add(s);
		return top;
	}

	/** The step with this id, or null. */
	public Step getStep(String id) {
		for (Step s : steps)
			if (id.equals(s.getId()))
				return s;
		return null;
	}
}
