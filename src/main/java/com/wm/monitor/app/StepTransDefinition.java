/*
 * Records one connector from a source step ID to a target step ID with an integer level, kept as
 * mutable fields; StepTransDefContainer gathers these under a source ID.
 */
package com.wm.monitor.app;

/**
 * StepTransDefinition
 * A storage mechanism for the connector definitions used to infer
 * transitions between steps.
 */
public class StepTransDefinition {
	
	String _sourceID;
	String _targetID;
	int _level;	
	
	/**
	 * Values are stored as given, and nothing checks them against the source ID of the container
	 * they are added to.
	 */
	public StepTransDefinition(String sourceid, String targetid, int level) {
		
		_sourceID = sourceid;
		_targetID = targetid;
		_level = level;
	}
	
	public void setSourceID(String sourceid) {
		_sourceID = sourceid;
	}
	
	public String getSourceID() {
		return _sourceID;
	}
	
	public void setTargetID(String targetid) {
		_targetID = targetid;
	}
	
	public String getTargetID() {
		return _targetID;
	}
	
	public void setLevel(int level) {
		_level = level;
	}
	
	public int getLevel() {
		return _level;
	}
	
	public String toString() {
		return "source: " + _sourceID + " target: " + _targetID + " level: " + _level;
	}

}
