// Stand-in for the process engine's model view API: how a step is drawn (its icon).
package com.webmethods.bpo.common.process.model.view;

public interface IProcessStepView {
	ProcessStepIcon getProcessStepIcon();
}
