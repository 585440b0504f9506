/*
 * Holds one row of counts as a plain mutable object: four identifying strings plus eight integer
 * tallies. It is filled either all at once through the twelve-argument constructor or field by
 * field through the setters after the no-argument constructor. Getters return exactly what was
 * stored, with no derivation or checking.
 */
package com.wm.imonitor.app;

public class InstanceCountData {

	/**
	 * Identifying strings; none is checked for null or emptiness.
	 */
	private String processLabel;
	private String modelId;
	private String modelVersion;
	private String processPath;

	/**
	 * No relation between all and the other tallies is enforced; the constructor and setters store
	 * any int as given, including negatives.
	 */
	private int all;
	private int running;
	private int completed;
	private int needsAttention;
	private int canceled;
	private int interrupted;
	private int suspended;
	private int terminated;

	/**
	 * Leaves every string null and every count zero until the setters are called.
	 */
	public InstanceCountData() {
	}
	
	/**
	 * Argument order must match exactly: four strings, then all, running, completed,
	 * needsAttention, canceled, interrupted, suspended and terminated; swapping two ints still
	 * compiles and silently stores the wrong tallies.
	 */
	public InstanceCountData(String processLabel, String modelId, String modelVersion, String processPath,
			int all, int running, int completed, int needsAttention, int canceled, int interrupted, int suspended, int terminated) {
		this.processLabel = processLabel;
		this.modelId = modelId;
		this.modelVersion = modelVersion;
		this.processPath = processPath;
		this.all = all;
		this.running = running;
		this.completed = completed;
		this.needsAttention = needsAttention;
		this.canceled = canceled;
		this.interrupted = interrupted;
		this.suspended = suspended;
		this.terminated = terminated;
	}

	public String getProcessLabel() {
		return processLabel;
	}

	public void setProcessLabel(String processLabel) {
		this.processLabel = processLabel;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public String getProcessPath() {
		return processPath;
	}

	public void setProcessPath(String processPath) {
		this.processPath = processPath;
	}

	public int getAll() {
		return all;
	}

	public void setAll(int all) {
		this.all = all;
	}

	public int getRunning() {
		return running;
	}

	public void setRunning(int running) {
		this.running = running;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	public int getNeedsAttention() {
		return needsAttention;
	}

	public void setNeedsAttention(int needsAttention) {
		this.needsAttention = needsAttention;
	}

	public int getCanceled() {
		return canceled;
	}

	public void setCanceled(int canceled) {
		this.canceled = canceled;
	}

	public int getInterrupted() {
		return interrupted;
	}

	public void setInterrupted(int interrupted) {
		this.interrupted = interrupted;
	}

	public int getSuspended() {
		return suspended;
	}

	public void setSuspended(int suspended) {
		this.suspended = suspended;
	}

	public int getTerminated() {
		return terminated;
	}

	public void setTerminated(int terminated) {
		this.terminated = terminated;
	}
}
