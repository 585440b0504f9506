package com.wm.imonitor.app;

/**
 * StepInfo
 * The key of a step row when duplicate rows of one step instance are filtered: label, step id,
 * step iteration, instance id, instance (or loop) iteration and start time.
 */
class StepInfo {

	private String stepName;
	private String stepId;
	private Integer stepIteration;
	private String instanceId;
	private Integer instanceIteration;
	private Long startTime;

	public StepInfo(String stepName, String stepId, Integer stepIteration, String instanceId,
			Integer instanceIteration, Long startTime) {
		this.stepName = stepName;
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.instanceId = instanceId;
		this.instanceIteration = instanceIteration;
		this.startTime = startTime;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		StepInfo s = (StepInfo) o;
		// Every field must be non-null, as each one is dereferenced here.
		return s.stepName.equals(stepName) && s.stepId.equals(stepId) && s.stepIteration.equals(stepIteration)
				&& s.instanceId.equals(instanceId) && s.instanceIteration.equals(instanceIteration)
				&& s.startTime.equals(startTime);
	}

	/**
	 * startTime is left out of the hash but not out of equals. Rows that differ only in start time
	 * share a hash and stay unequal, so equal keys still hash alike.
	 */
	@Override
	public int hashCode() {
		return stepName.hashCode() + stepId.hashCode() + stepIteration.hashCode() + instanceId.hashCode()
				+ instanceIteration.hashCode();
	}
}
