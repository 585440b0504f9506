/*
 * Carries a count summary and an array of instance records together as one value; both start null
 * until their setters are called.
 */
package com.wm.imonitor.app;

import com.wm.data.IData;

public class InstancesContainer {
	private InstanceCountData instanceCountData;
	private IData [] instances = null;
	public InstanceCountData getInstanceCountData() {
		return instanceCountData;
	}
	public void setInstanceCountData(InstanceCountData instanceCountData) {
		this.instanceCountData = instanceCountData;
	}
	public IData[] getInstances() {
		return instances;
	}
	public void setInstances(IData[] instances) {
		this.instances = instances;
	}
}
