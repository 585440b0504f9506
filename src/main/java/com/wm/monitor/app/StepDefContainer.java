package com.wm.monitor.app;

import java.util.HashMap;
import java.util.Vector;

/**
 * StepDefContainer.java
 * A container for StepDefinition objects, indexed both by stepID and by
 * inlineStepID. Several definitions may share the same inlineStepID.
 */
public class StepDefContainer {
	
	/**
	 * Keyed by stepID; a later definition with the same stepID replaces the earlier one here, but
	 * both stay in the inline lists.
	 */
	HashMap<String, StepDefinition> _stepIDDefs;
	HashMap<String, Vector<StepDefinition>> _inlineDefs;
	
	public StepDefContainer() {
		_stepIDDefs = new HashMap<String, StepDefinition>();
		_inlineDefs = new HashMap<String, Vector<StepDefinition>>();
	}
	
	/**
	 * Adds the next StepDef object
	 * 
	 * @param def
	 */
	public void addDefinition(StepDefinition def) {
		_stepIDDefs.put(def.getStepID(), def);
		addInlineDefinition(def);
	}
	
	/**
	 * Puts the inline def into the list of inlineDefs that share the same inlineStepID
	 * @param def
	 */
	public void addInlineDefinition(StepDefinition def) {
		// A null inlineStepID is a valid HashMap key, so such definitions are grouped together
		// under null.
		Vector<StepDefinition> v = _inlineDefs.get(def.getInlineStepID());
		if(v == null) {
			v = new Vector<StepDefinition>();
			v.add(def);
			_inlineDefs.put(def.getInlineStepID(), v);
		} else {
			v.add(def);
			// This put is redundant, since v is already stored under the key and is changed in
			// place.
			_inlineDefs.put(def.getInlineStepID(), v);
		}
	}
	
	/**
	 * Returns the HashMap of StepDefs keyed by stepID
	 * 
	 * @return HashMap of StepDefs
	 */
	public HashMap<String, StepDefinition> getStepIDDefs() {
		// Returns the live map, so changes by the caller alter this container.
		return _stepIDDefs;
	}
	
	/**
	 * Returns the HashMap of Vectors of inlineDefs that are in the container
	 * 
	 * @return HashMap of Vectors of StepDefs
	 */
	public HashMap<String, Vector<StepDefinition>> getInlineDefs() {
		// Returns the live map, so changes by the caller alter this container.
		return _inlineDefs;
	}

}
