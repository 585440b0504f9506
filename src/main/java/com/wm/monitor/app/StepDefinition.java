/*
 * Holds a step's ID, integer type, inline step ID and reference step ID as plain mutable fields,
 * set by the constructor, changed by setters and all printed by toString.
 */
package com.wm.monitor.app;

/**
 * StepDefinition
 * This is a class used to represent steps and possible
 * connector steps between actual steps.
 */
public class StepDefinition {
	
	String _stepID;
	int _type;
	
	String _inlineStepID;
	String _refStepID;
	
	public StepDefinition(String stepid, int type, String inlineStepid, String refStepid) {
		_stepID = stepid;
		_type = type;
		_inlineStepID = inlineStepid;
		_refStepID = refStepid;
	}

	public void setStepID(String stepid) {
		_stepID = stepid;
	}
	
	public String getStepID() {
		return _stepID;
	}
	
	public void setType(int type) {
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	/**
	 * StepDefContainer files each definition under its inline step ID when it is added, so
	 * changing the ID afterwards leaves the entry under the old key.
	 */
	public void setInlineStepID(String inlineStepid) {
		_inlineStepID = inlineStepid;
	}
	
	public String getInlineStepID() {
		return _inlineStepID;
	}
	
 	public void setRefStepID(String refStepid) {
		_refStepID = refStepid;
	}
	
	public String getRefStepID() {
		return _refStepID;
	}
 	
	public String toString() {
		return "stepID: " + _stepID + " type: " + _type + " _inlineStepID: " + _inlineStepID + " refStepID: " + _refStepID;
	}
}
