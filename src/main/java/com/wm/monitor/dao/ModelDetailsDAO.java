package com.wm.monitor.dao;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;

/***************************************************************************
 *
 * This interface is using to provide information from database about particular
 * model
 *
 * 
 ***************************************************************************/

public interface ModelDetailsDAO {

	/**
	 * The implementation treats the argument as a process key and returns an empty IData when it
	 * is null or unmatched.
	 */
	public IData getModelDetails(String modelId) throws MonitorException;
}
