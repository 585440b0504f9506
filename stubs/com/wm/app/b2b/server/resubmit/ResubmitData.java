// Stand-in for the host's ResubmitData: what the host's resubmit service (wm.server.dispatcher:resubmit)
// is given for one service to run again: its context ids, the user, the service name, the input
// pipeline and the system data of the original invocation. A plain holder.
package com.wm.app.b2b.server.resubmit;

import com.wm.data.IData;
import java.util.Arrays;

public class ResubmitData {
	public final String[] contextIDs;
	public final String user;
	public final String serviceName;
	public final IData pipeline;
	public final IData systemData;

	public ResubmitData(String[] contextIDs, String user, String serviceName, IData pipeline, IData systemData) {
		this.contextIDs = contextIDs;
		this.user = user;
		this.serviceName = serviceName;
		this.pipeline = pipeline;
		this.systemData = systemData;
	}

	public String toString() {
		return serviceName + " " + Arrays.toString(contextIDs) + " user " + user + " pipeline " + pipeline;
	}
}
