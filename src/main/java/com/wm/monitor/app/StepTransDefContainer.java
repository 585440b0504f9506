package com.wm.monitor.app;

import java.util.Vector;

/**
 * StepTransDefContainer
 * A container holding a source step ID and the transition
 * definitions leading from it. This object is used to infer
 * transitions between steps.
 */
public class StepTransDefContainer {

	/**
	 * Holds the step that every transition in _transitions starts from; no check is made that each
	 * added definition has the same source.
	 */
	String _sourceID;
	Vector<StepTransDefinition> _transitions;
	
	public StepTransDefContainer(String sourceid) {
		
		_sourceID = sourceid;
		_transitions = new Vector<StepTransDefinition>();
	}
	
	public void setSourceID(String id) {
		_sourceID = id;
	}
	
	public String getSourceID() {
		return _sourceID;
	}
	
	public void addTransition(StepTransDefinition def) {
		_transitions.add(def);
	}
	
	public Vector<StepTransDefinition> getTransitions() {
		// Returns the live Vector, kept in insertion order.
		return _transitions;
	}

}
