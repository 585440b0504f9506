/*
 * Declares aggregate model queries: per-version and all-model results as IData arrays for the RS
 * methods, and all models as a Table for the Ws method.
 */
package com.wm.monitor;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;
import com.wm.util.Table;

import java.io.IOException;
import java.sql.SQLException;

public interface IModel {
   IData[] getModelVersionsAggregateRS(String modelName) throws MonitorException, SQLException, IOException;

   IData[] getAllModelsAggregateForRS() throws MonitorException, IOException, SQLException;

   Table getAllModelsAggregateForWs() throws MonitorException, IOException;
}
