package com.wm.monitor.dao;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;

import java.util.List;

/***************************************************************************
 *
 * This interface is using to provide information about particular process
 * instance. 
 *
 * 
 ***************************************************************************/
public interface ProcessInstanceDAO {
	
	/**
	 * Criteria for the list and for the count are passed in the same IData form.
	 */
	public List<IData> getInstanceList(IData ipData) throws MonitorException;
	/**
	 * Meant to take the same criteria as getInstanceList so the count matches the list.
	 */
	public int getInstanceListCount(IData ipData) throws MonitorException;

}
