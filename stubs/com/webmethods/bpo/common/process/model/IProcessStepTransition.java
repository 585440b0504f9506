// Stand-in for the process engine's model API: a transition from one step to another.
package com.webmethods.bpo.common.process.model;

public interface IProcessStepTransition {
	IProcessStep getSourceStep();

	IProcessStep getTargetStep();

	int getLevelChange();
}
