/*
 * Declares one operation, getAllModels, returning an IData array or throwing MonitorException.
 */
package com.wm.imonitor;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;

public interface IModel {

	public IData[] getAllModels() throws MonitorException;
}
