// Stand-in for the process engine's model API (com.webmethods.bpo.common.process.model): the
// part of a deployed process model that the monitor changes (its enabled and tracking flags).
package com.webmethods.bpo.common.process.model;

public interface IMonProcess {
	String getModelVersion();

	void setIsEnabled(boolean enabled);

	void setTrackingEnabled(boolean tracking);

	/** The steps by step id. */
	java.util.HashMap<String, IProcessStep> getProcessSteps();
}
