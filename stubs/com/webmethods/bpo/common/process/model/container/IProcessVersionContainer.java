// Stand-in for the process engine's process container: the loaded deployments of one process
// model.
package com.webmethods.bpo.common.process.model.container;

import com.webmethods.bpo.common.process.model.IProcess;
import java.util.Map;

public interface IProcessVersionContainer {
	/** The deployment with the highest deployment version. */
	IProcess getLatestVersion();

	/** Model version to the latest deployment of that model version. */
	Map<String, IProcess> getAllLatestModelVersions();
}
