package com.wm.monitor.app;

/**
 * StepTransition
 * The encapsulation of the source and target step ids and possibly an
 * inlineID used in a transition between two steps.
 */
public class StepTransition {
	
	String _sourceID;
	String _targetID;
	String _srcInlineID;
	String _tgtInlineID;
	
	public StepTransition(String sourceid, String targetid, String srcInline, String tgtInline) {
		
		_sourceID = sourceid;
		_targetID = targetid;
		_srcInlineID = srcInline;
		_tgtInlineID = tgtInline;
	}
	
	public String getSourceID() {
		return _sourceID;
	}
	
	public String getTargetID() {
		return _targetID;
	}
	
	public String getSrcInlineID() {
		return _srcInlineID;
	}
	
	public String getTgtInlineID() {
		return _tgtInlineID;
	}
	
	/**
	 * Returns the source and target IDs concatenated.
	 * 
	 * @return String
	 */
	public String concat() {
		// The two IDs are joined with no separator, so "ab"+"c" and "a"+"bc" give the same key.
		return _sourceID + _targetID;
	}
	
	/**
	 * For debug output only; no method shown here reads this string back.
	 */
	public String toString() {
		return "source: " + _sourceID + " target: " + _targetID + " srcInline: " +_srcInlineID + " tgtInline: " + _tgtInlineID;
	}

}
