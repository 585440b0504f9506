// Stand-in for the process engine's model API: one step of a deployed process model.
package com.webmethods.bpo.common.process.model;

import com.webmethods.bpo.common.process.model.view.IProcessStepView;
import java.util.List;

public interface IProcessStep {
	String getId();

	String getName();

	String getDescription();

	ProcessStepType getType();

	String getInlineStepId();

	String getReferencedStepId();

	/** The step's icon, null when the step has none. */
	IProcessStepView getProcessStepView();

	List<IProcessStepTransition> getOutboundStepTransitions();
}
