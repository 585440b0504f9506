// Stand-in for the process engine's model API: one deployed version of a process model, as the
// process container (container.ProcessContainer) reads it from the process audit tables.
package com.webmethods.bpo.common.process.model;

import java.util.Date;
import java.util.Map;

public interface IProcess extends IMonProcess {
	String getId();

	String getName();

	ProcessModelType getModelType();

	String getDescription();

	String getCreatedBy();

	String getProcessPath();

	/** The deployment version. */
	int getVersion();

	boolean getIsEnabled();

	boolean getTrackingEnabled();

	boolean getIsInstanceLogging();

	void setIsInstanceLogging(boolean logging);

	Date getDeploymentTime();

	int getThresholdCount();
}
