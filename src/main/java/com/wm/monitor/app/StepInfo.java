/*
 * Describes one run of a step by its name, ID, iteration, instance ID, instance iteration and
 * start time, plus a status that can be set later, and compares by value.
 */
package com.wm.monitor.app;

/**
 * StepInfo
 *
 */

class StepInfo {
	
	private String stepName;
	private String stepId;
	private Integer stepIteration;	
	private String instanceId;
	private Integer instanceIteration;
	private Long startTime;	
	private Integer status;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public StepInfo(String stepName, String stepId, Integer stepIteration, String instanceId,
			Integer instanceIteration, Long startTime) {
		this.stepName = stepName;
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.instanceId = instanceId;
		this.instanceIteration = instanceIteration;
		this.startTime = startTime;
	}

	/**
	 * True only when all six constructor fields match; status is ignored, and a null field in the
	 * argument throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o == this) {
			return true;
		}
		
		if(o == null || o.getClass() != this.getClass()) {
			return false;
		}
		
		if(((StepInfo)o).stepName.equals(this.stepName) && ((StepInfo)o).stepId.equals(this.stepId) 
				&& ((StepInfo)o).stepIteration.equals(this.stepIteration) && ((StepInfo)o).instanceId.equals(this.instanceId)
				&& ((StepInfo)o).instanceIteration.equals(this.instanceIteration) && ((StepInfo)o).startTime.equals(this.startTime)) {
			return true;
		}
		
		return false;
		
	}

	private static final int INITIAL_HASH = 1000003;
	@Override
	public int hashCode() {
        // Because result starts at 0 the multiply adds nothing, so the hash is the plain sum of
        // five field hashes; leaving out startTime still gives equal objects equal hashes.
        int result = 0;
        result = INITIAL_HASH * result + stepName.hashCode() + stepId.hashCode() + stepIteration.hashCode()
        		+ instanceId.hashCode() + instanceIteration.hashCode();
        
        return result;
	}
	
}
