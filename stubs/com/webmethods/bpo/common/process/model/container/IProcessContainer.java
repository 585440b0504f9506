// Stand-in for the process engine's process container: the deployed process models, loaded from
// the process audit tables of its "audit_meta" data source.
package com.webmethods.bpo.common.process.model.container;

import com.webmethods.bpo.common.process.model.IMonProcess;
import com.webmethods.bpo.common.process.model.IProcess;
import java.util.Collection;
import java.util.List;

public interface IProcessContainer {
	DataSourceManager getDataSourceManager();

	/** Reads all deployed models again. */
	void loadProcess() throws Exception;

	/**
	 * Reads one deployment into the container; null if it is not deployed. A failure to read is
	 * an IllegalStateException.
	 */
	IProcess loadProcess(String id, int deploymentVersion);

	Collection<String> getProcessIds();

	/** The loaded deployments of a model, null if none is loaded. */
	IProcessVersionContainer getProcessById(String id);

	/** A loaded deployment, null if it is not loaded. */
	IProcess getProcessById(String id, int deploymentVersion);

	Collection<IProcess> getProcessByIdAndModelVersion(String id, String modelVersion);

	/** Writes the enabled, tracking and instance logging flags of the deployment. */
	void saveProcess(IMonProcess process) throws Exception;

	/** Deletes the deployment's definition, steps, transitions, custom fields and images. */
	void deleteProcess(IProcess process) throws Exception;

	void removeProcessesFromCache(List<IProcess> processes);
}
