package com.wm.monitor.app;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ProcessTaskModel;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Model implements Constants, TableConstants, IModel {

    /**
     * Builds one ProcessTaskModel per process key from the latest enabled deployment of each
     * model. Rows that share a key are merged, so the map holds only distinct processes.
     */
    public static HashMap<String, ProcessTaskModel> getProcessModelTasksByProcess(int startIndex, int endIndex, String keyword)
            throws MonitorException {
		
    	HashMap<String, ProcessTaskModel> processMap = new HashMap();
        StringQuery q = null;
	
		// When getDataBase() and getDataBaseVersion() both return 5, paging uses a @rownum session
		// variable instead of DENSE_RANK, and the two paths count differently. DENSE_RANK gives
		// every row of one PROCESSKEY the same number, so startIndex..endIndex counts processes.
		// @rownum numbers each row, so the same range counts process/component rows and a process
		// can be cut across pages.
		if(MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
		{
        // Without a keyword, rows are kept for steps with no component, for steps that reference a
        // subprocess, and for processes that are themselves referenced as a subprocess. With a
        // keyword, only steps whose COMPONENT starts with TASKID are kept, and SUBPROCESSKEY is
        // not selected.
        q = new StringQuery(keyword == null? 
        	"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY,(@rownum := 0) " +
        	" FROM" + 
        	" (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY, " +
        	" (@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER" +
        	" FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT, T2.SUBPROCESSKEY" + 		
        	" FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" +
        	" WHERE T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " + 
        	" AND T1.PROCESSKEY=T2.PROCESSKEY AND ((T2.COMPONENT IS NULL AND " +
        	" T2.SUBPROCESSKEY IS " +
        	" NULL ) OR(T2.COMPONENT IS NULL AND T2.SUBPROCESSKEY IS NOT NULL) OR(T2.PROCESSKEY " +
        	" in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION ))) AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
        	"ORDER BY PROCESSKEY)TRUEDATA) MAIN " + 
        	" WHERE ROWNUMBER BETWEEN ? AND ?" +
        	" ORDER BY ROWNUMBER"
        	: "SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0) " + 
        	" FROM" +
        	" (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
        	"(@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER" +
        	" FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT" + 		
        	" FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" + 	
        	" WHERE T1.PROCESSKEY LIKE ? AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
        	" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY) ORDER BY PROCESSKEY )"+
        	"TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		// DENSE_RANK over PROCESSKEY numbers processes from 1 with no gaps. A range of 1..10
		// returns every row of the first ten distinct process keys.
		q = new StringQuery(keyword == null? 
        	"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY " +
        " FROM " + 
        "(SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY," + 
        " DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER" +
        " FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT, T2.SUBPROCESSKEY" +
        " FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" + 
        " WHERE T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
        " AND T1.PROCESSKEY=T2.PROCESSKEY AND ((T2.COMPONENT IS NULL AND " +
        " T2.SUBPROCESSKEY IS " +
        " NULL ) OR(T2.COMPONENT IS NULL AND T2.SUBPROCESSKEY IS NOT NULL) OR(T2.PROCESSKEY " +
        " in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION ))) AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY))"+
        "TRUEDATA)" + 
        " MAIN" + 
        " WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER"
        : "SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION " + 
        " FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," + 
        "DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER" + 
        " FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT" + 
        " FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" +
        " WHERE T1.PROCESSKEY LIKE ? AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " + 
        " AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
        ")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
        Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());

            // Parameter positions depend on the query branch: without a keyword the range is bound
            // at 1 and 2, with a keyword the LIKE pattern comes first and the range shifts to 2
            // and 3.
            if (keyword == null) {
                ps.setInt(1, startIndex);
                ps.setInt(2, endIndex);
            } else {
                // The keyword is wrapped as %keyword% so LIKE matches it anywhere in PROCESSKEY;
                // "Order" matches "OrderEntry/Main". Any LIKE wildcard characters inside the
                // keyword are passed through unescaped.
                ps.setString(1, "%" + keyword + "%");
                ps.setInt(2, startIndex);
                ps.setInt(3, endIndex);
            }

            rs = MonitorDbUtil.getResultSet(ps);
            while (rs.next()) {
                String processKey = rs.getString("PROCESSKEY");
                String comp = rs.getString("COMPONENT");
                String modelVersion = rs.getString("MODELVERSION");
                String description = rs.getString("DESCRIPTION");
                // Only the keyword query guarantees a non-null COMPONENT, so the null check
                // protects the other query path.
                String taskID= comp == null ? null :getTaskOrCaseId(comp);
                // The keyword query does not select SUBPROCESSKEY, so reading it by name depends
                // on the result set handling an absent column.
                String referenceProcessKey=rs.getString("SUBPROCESSKEY");
                // The process name is the part after the first '/'. "folder/Proc" gives "Proc",
                // and a key with no '/' is kept whole because indexOf returns -1 and the substring
                // starts at 0.
                String processName = processKey.substring(processKey.indexOf('/') + 1);

                // Later rows for the same key only add task ids and referenced process keys.
                // Version and description always come from the first row seen.
                if (processMap.containsKey(processKey)) {
					ProcessTaskModel model = processMap.get(processKey);
                    if(taskID != null)
					   model.addTaskTypeID(taskID);
                    
				    if(referenceProcessKey != null)
						model.addReferenceProcessKey(referenceProcessKey);
                    
                } else {
					ProcessTaskModel model = new ProcessTaskModel();
                    if(taskID != null)
					   model.addTaskTypeID(taskID);
					if(referenceProcessKey != null)
						model.addReferenceProcessKey(referenceProcessKey);
					model.setProcessKey(processKey);
                    model.setProcessName(processName);
					model.setModelVersion(modelVersion);
                    model.setDescription(description);
                    processMap.put(processKey, model);
                }
            }

        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil
                    .msg(910, e.toString()));
        } finally {
            // If the ISPreparedStatement constructor throws, ps is still null when this close
            // runs.
            try {
                ps.close();
            } catch (SQLException e) {
                Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
            }
        }

        return processMap;
    }
	
    /**
     * Returns task models for the pinned keys (include = true) or for every other process (include
     * = false), paged like the unpinned query.
     */
    public static HashMap<String, ProcessTaskModel> getProcessModelTasksByProcessPinned(String[] pinnedProcessKeys, boolean include, int startIndex, int endIndex) throws MonitorException {
    	
	    HashMap<String, ProcessTaskModel> processMap = new HashMap();
		
        // One "?" is emitted per pinned key, so three keys give "?,?,?". An empty array yields "IN
        // ( )", which the database may reject.
        int parameterCount = pinnedProcessKeys.length;
        StringBuilder parameterMask = new StringBuilder();
        for (int i = 0; i < parameterCount; i++) {
            parameterMask.append("?");
            if (i + 1 < parameterCount) {
                parameterMask.append(",");
            }
        }
		
		StringQuery q=null;
        if(MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
		{
		
		if(include)
		{
		q = new StringQuery(
		" SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0)  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		" (@rownum := ifnull(@rownum, 0) + 1) AS " + 
		" ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1," +
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY IN (" + parameterMask +" ) AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " +  
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
		"ORDER BY PROCESSKEY"
		+ ")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		q = new StringQuery(
		"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0)   FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		"(@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER " +
		"FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2 " +
		"WHERE T1.PROCESSKEY NOT IN (" + parameterMask +") AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
		"ORDER BY PROCESSKEY" +
		")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		}
		else
		{
		
		if(include)
		{
		q = new StringQuery(
		" SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,"+
		"DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1,"+
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY IN (" + parameterMask +" ) AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " +  
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
		")TRUEDATA)"+
		" MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		q = new StringQuery(
		"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		"DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1," +
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY NOT IN (" + parameterMask +") AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
		")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		}
		
		Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");


        try (PreparedStatement ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString())) {
            for (int i = 0; i < parameterCount; i++) {
                ps.setString(i + 1, pinnedProcessKeys[i]);
            }

			// The range parameters follow the pinned keys, so with n keys they bind at positions
			// n+1 and n+2.
			ps.setInt(parameterCount + 1, startIndex);
            ps.setInt(parameterCount + 2, endIndex);

            try (ResultSet rs = MonitorDbUtil.getResultSet(ps)) {
				while (rs.next()) {
					String processKey = rs.getString("PROCESSKEY");
					String comp = rs.getString("COMPONENT");
					String modelVersion = rs.getString("MODELVERSION");
					String description = rs.getString("DESCRIPTION");
					// Every query here filters on COMPONENT LIKE 'TASKID%', so comp is never null
					// and no null check is needed.
					String taskID= getTaskOrCaseId(comp);
					String processName = processKey.substring(processKey.indexOf('/') + 1);

					if (processMap.containsKey(processKey)) {
						ProcessTaskModel model = processMap.get(processKey);
						model.addTaskTypeID(taskID);
					} 
					else {
						ProcessTaskModel model = new ProcessTaskModel();
						model.addTaskTypeID(taskID);
						model.setProcessKey(processKey);
						model.setModelVersion(modelVersion);
						model.setProcessName(processName);
						model.setDescription(description);
						processMap.put(processKey, model);
					}
				}
			}
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil
                    .msg(910, e.toString()));
        } 

        return processMap;
    }

    /**
     * Wraps the stage-definition document in an event with an evt:Header/evt:Body structure and
     * sends it through pub.event.routing:send. Any failure is logged and rethrown by
     * MonitorUtil.rethrow.
     */
    public static final void publishStageDefinitionChangeEvent(String modelId,
            String modelName, String modelVersion) throws ServiceException {
        try {
            IData doc = createStageDefinitionChangeDoc(modelId, modelName,
                    modelVersion);

            String eventTypeName = "{http://namespaces.softwareag.com/EDA/WebM/Process/1.0}ProcessStageDefinitionsChange";
            String documentTypeName = "EventTypes.WebM._1_0:ProcessStageDefinitionsChange";

            IData headerIData = IDataFactory.create();
            IDataCursor cursor = headerIData.getCursor();
            IDataUtil.put(cursor, "evt:Type", eventTypeName);
            // Each cursor is destroyed before the next IData is filled so that no cursor stays
            // open.
            cursor.destroy();

            IData eventIData = IDataFactory.create();
            cursor = eventIData.getCursor();
            IDataUtil.put(cursor, "evt:Header", headerIData);
            IDataUtil.put(cursor, "evt:Body", doc);
            cursor.destroy();

            IData data = IDataFactory.create();
            cursor = data.getCursor();
            IDataUtil.put(cursor, "documentTypeName", documentTypeName);
            IDataUtil.put(cursor, "event", eventIData);
            cursor.destroy();

            com.wm.app.b2b.server.Service.doInvoke("pub.event.routing", "send", data);

        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug
                    .stackTraceToString(e));
            MonitorUtil.rethrow(e, "Model", "publishStageDefinitionChangeEvent");
        }
    }

    /**
     * Reads modelId, modelVersion and deploymentVersion from the pipeline, then looks up the
     * display name of that deployment before publishing.
     */
    public static final void publishStageDefinitionChangeEvent(IData pipeline)
            throws ServiceException {
        try {

            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            String modelVersion = ValuesEmulator.getString(pipeline,
                    "modelVersion");
            int deploymentVersion = ValuesEmulator.getInt(pipeline,
                    "deploymentVersion");

            String modelName = getProcessModelName(modelId, deploymentVersion);
            publishStageDefinitionChangeEvent(modelId, modelName, modelVersion);

        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug
                    .stackTraceToString(e));
            MonitorUtil.rethrow(e, "Model", "publishStageDefinitionChangeEvent");
        }
    }

    /**
     * Builds ns:ProcessStageDefinitionsChange / ns:ProcessModel / {ID, DisplayName, Version}.
     * DisplayName is left out when the label is null.
     */
    private static IData createStageDefinitionChangeDoc(String mid,
            String modelLabel, String modelVersion) {
        IData data = IDataFactory.create();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "ns:ID", mid);

        if (modelLabel != null) {
            IDataUtil.put(dataCur, "ns:DisplayName", modelLabel);
        }

        IDataUtil.put(dataCur, "ns:Version", modelVersion);
        dataCur.destroy();
        IData processModelIData = IDataFactory.create();
        dataCur = processModelIData.getCursor();
        IDataUtil.put(dataCur, "ns:ProcessModel", data);
        dataCur.destroy();

        IData changeIData = IDataFactory.create();
        dataCur = changeIData.getCursor();
        IDataUtil.put(dataCur, "ns:ProcessStageDefinitionsChange",
                processModelIData);

        return changeIData;
    }

	/**
	 * Delegates to com.wm.imonitor.app.Model and returns null when that call returns no table. Any
	 * exception from the call is turned into a MonitorException with message 910.
	 */
	public static IData[] getStepDefFromDB(String modelId, String modelVersion, String deployVersion)
                    throws MonitorException
	{
		try {
        	Table list = com.wm.imonitor.app.Model.getStepDefFromDB(modelId,modelVersion, deployVersion);
			if (list == null) {
				return null;
			}
			return list.getItems();
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119,
					Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil
					.msg(910, e.toString()));
		}
	}
}
