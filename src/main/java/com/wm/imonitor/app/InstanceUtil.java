package com.wm.imonitor.app;

import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Helpers shared by Instance and InstanceSteps.
 */
class InstanceUtil {

	/**
	 * Created on the first call and reused by every later call.
	 */
	private static ProcessAccess _pa = null;

	/**
	 * Adds the ids of the inline subprocess instances below ppid to inputList, each followed by
	 * its own nested ones (depth first), and returns the list.
	 */
	static Collection<String> getNestedSubProcInstances(String ppid, Collection<String> inputList) throws SQLException {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
		BasicList subprocInst = _pa.getSubprocInstanceId(ppid, null);
		while (subprocInst.next()) {
			String instId = (String) subprocInst.getRow()[subprocInst.getIndex("INSTANCEID")];
			inputList.add(instId);
			// Each child's own descendants are added right after it, before its next sibling, so
			// the list reads depth first.
			inputList = getNestedSubProcInstances(instId, inputList);
		}
		return inputList;
	}
}
