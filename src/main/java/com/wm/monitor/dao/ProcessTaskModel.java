/*
 * Holds one process model's key, version, name and description, plus two growable lists of task
 * type IDs and referenced process keys. It carries data only: callers fill it through the
 * constructor, setters or the add methods and read it back through getters.
 */
package com.wm.monitor.dao;

import java.util.ArrayList;
import java.util.List;

public class ProcessTaskModel {
	private String processKey;
	private String modelVersion;
	private String processName;
	private String description;
	/**
	 * Both lists start out empty, so the add methods work on an object built with the no-argument
	 * constructor without first calling a setter.
	 */
	private List<String> taskTypeID = new ArrayList<String>();
	private List<String> referenceProcessKey = new ArrayList<String>();
	

	public ProcessTaskModel() {

	}
	/**
	 * The caller's list object itself becomes taskTypeID, so later addTaskTypeID calls append to
	 * that same list. referenceProcessKey keeps its empty default.
	 */
	public ProcessTaskModel(String processKey, String processName, String description, String modelVersion, List<String> taskTypeID ) {
		this();
		this.processKey = processKey;
		this.modelVersion = modelVersion;
		this.processName = processName;
		this.description = description;
		this.taskTypeID = taskTypeID;
	}


	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public List<String> getTaskTypeID() {
		return taskTypeID;
	}
	
	public void setTaskTypeID(List<String> taskTypeID) {
		this.taskTypeID = taskTypeID;
	}
	
	/**
	 * Appends to whatever list is current, which may be one supplied through the constructor or
	 * setTaskTypeID.
	 */
	public void addTaskTypeID(String taskTypeID) {
		this.taskTypeID.add(taskTypeID);
	}


	public List<String> getReferenceProcessKey() {
		return referenceProcessKey;
	}


	/**
	 * Replaces the whole list; addReferenceProcessKey then appends to the new one.
	 */
	public void setReferenceProcessKey(List<String> referenceProcessKey) {
		this.referenceProcessKey = referenceProcessKey;
	}
	
	
	public void addReferenceProcessKey(String referenceProcessKey) {
		this.referenceProcessKey.add(referenceProcessKey);
	}
	
}
