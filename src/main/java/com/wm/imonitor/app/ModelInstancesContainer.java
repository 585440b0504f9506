/*
 * Mutable holder that groups an instance count, an array of instance records and a list of
 * InstancesContainer objects. The accessors store and return these references as they are.
 */
package com.wm.imonitor.app;

import com.wm.data.IData;

import java.util.LinkedList;
import java.util.List;

public class ModelInstancesContainer {
	private InstanceCountData instanceCount;
	private IData [] instances = null;
	/**
	 * Starts as an empty list, so addContainer works before any setContainers call.
	 */
	private List<InstancesContainer> containers = new LinkedList<InstancesContainer>();
	/**
	 * @return the containers
	 */
	public List<InstancesContainer> getContainers() {
		return containers;
	}
	/**
	 * @param containers the containers to set
	 */
	public void setContainers(List<InstancesContainer> containers) {
		// The list passed in is stored itself, so later addContainer calls also change the
		// caller's list.
		this.containers = containers;
	}
	public void addContainer(InstancesContainer c) {
		this.containers.add(c);
	}
	/**
	 * Replaces the list instead of emptying it, so a list obtained earlier from getContainers
	 * keeps its elements.
	 */
	public void clearContainer() {
		this.containers = new LinkedList<InstancesContainer>();
	}
	/**
	 * @return the instanceCount
	 */
	public InstanceCountData getInstanceCount() {
		return instanceCount;
	}
	/**
	 * @param instanceCount the instanceCount to set
	 */
	public void setInstanceCount(InstanceCountData instanceCount) {
		this.instanceCount = instanceCount;
	}
	public IData [] getInstances() {
		return this.instances;
	}
	public void setInstances(IData [] instances) {
		this.instances = instances;
	}
}
