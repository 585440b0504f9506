package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ProcessTaskModel;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import com.wm.util.Values;

import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model implements Constants, TableConstants, IModel {
    public static ProcessAccess _pa = null;

    /**
     * Builds image-map rows (key, stepid, corner coordinates, modelId, deploymentVersion) for the
     * steps of one model version, filtered by the user's "modelFilter" setting. Only failure to
     * initialize is thrown; later errors are logged.
     */
    public static final Table createImageMap(String modelID, String nodeID, int version, User user) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        String cols[] = {"key", "stepid", "x", "y", "x2", "y2", "modelId", "deploymentVersion"};
        Map<String, Rectangle> boundsMap = Model.getStepBoundsMap(modelID, version);
        Table subProcTable = new Table(cols);
        Table t2 = null;

        try {
            BasicList bl = Model._pa.getImageMap(modelID, version);
            Debug.logDebugPlus(4, 107, 119, bl);
            // bl is dereferenced here before the null check below, so a null list from getImageMap
            // ends in the catch block and yields an empty table.
            bl.filter("SUBPROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

            if (bl != null && bl.getRowCount() > 0) {
                String[] t2Cols = {"STEPID", "INLINESTEPID", "SUBPROCESSKEY", "TYPE", "PROCESSKEY", "DEPLOYMENTVERSION"};
                t2 = new Table(t2Cols);

                while (bl.next()) {
                    t2.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 68, 119);
                }

                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    String inlineId = (String) v.get("INLINESTEPID");
                    String subkey = (String) v.get("SUBPROCESSKEY");
                    
                    // With no nodeID, inline steps are dropped so only the parent tree's own steps
                    // remain; i is stepped back after each delete so the row that shifts into slot
                    // i is not skipped.
                    if (nodeID == null) {
                        if (inlineId != null) {
                            t2.deleteRow(i); //got this when the key picked was an inline node, never show inlines on the parent tree
                            i--;
                        }
                    }
                    else {
                        // With a nodeID, a row stays if nodeID is "0", if its INLINESTEPID equals
                        // nodeID, or if it has a SUBPROCESSKEY; any other row is removed and i is
                        // stepped back the same way.
                        if (nodeID.equals("0") || nodeID.equals(inlineId) || subkey != null) {
                        }
                        else {
                            t2.deleteRow(i); //keep the inline steps we want to show
                            //and if the top level requires the inlines, show them
                            i--;
                        }
                    }
                }

                String key = modelID;
                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    Debug.logDebugPlus(4, 69, 119, v.toString());

                    String stepid = (String) v.get("STEPID");
                    String subKey = (String) v.get("SUBPROCESSKEY");
                    int type = ((Integer) v.get("TYPE")).intValue();
                    String modelId = (String) v.get("PROCESSKEY");
                    String deploymentVersion = (String) v.get("DEPLOYMENTVERSION");

                    // The area's key is the subprocess key when there is one, mapped through
                    // processKeyMatch for type 7 steps; otherwise it falls back to modelID, so a
                    // subprocess key from an earlier row never carries over.
                    if (subKey != null) {
                        key = subKey;
                        if (type == 7) {
                            String keyMatch = Model._pa.processKeyMatch(subKey);
                            key = keyMatch;
                        }
                    }
                    else {
                        key = modelID;
                    }

                    // Steps with no entry in boundsMap get no row, so a step without icon geometry
                    // is never clickable. The bounds come from getStepBoundsMap with this same
                    // version.
                    if (boundsMap.containsKey(stepid)) {
                        Rectangle r = (Rectangle) boundsMap.get(stepid);
                        String x = Integer.toString(r.x);
                        String y = Integer.toString(r.y);
                        // The columns hold corners, not a size: an icon at x=10, width=40 gives
                        // x=10 and x2=50.
                        String x2 = Integer.toString(r.x + r.width);
                        String y2 = Integer.toString(r.y + r.height);

                        // A subprocess area points at the subprocess as a whole, so its step id is
                        // sent as "0" rather than the parent's step id.
                        if (subKey != null)
                            stepid = "0";
                        String row[] = {key, stepid, x, y, x2, y2, modelId, deploymentVersion};
                        subProcTable.addRow(row);
                    }
                }

            }

        } catch (Exception e) {
            Debug.logError(17, 119, e.toString());
            Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
        }

        return subProcTable;
        
    }

    /**
     * Groups transitions by source step id, so each container holds every transition leaving that
     * step. An empty result gives an empty map, and any read error is rethrown as
     * MonitorException.
     */
    public static final Map<String, StepTransDefContainer> getStepTransDefinitionsForSpecificVersion(String modelID, int version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        
        HashMap<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();
        
        try {
            BasicList bl = Model._pa.getStepTransitionDefinitionsForSpecificVersion(modelID, version);
            Debug.logDebugPlus(4, 121, 119, modelID, bl);
            
            while (bl.next()) {
                Object row[] = bl.getRow();
                String sourceid = (String) row[bl.getIndex("SOURCESTEPID")];
                String targetid = (String) row[bl.getIndex("TARGETSTEPID")];
                int level = ((Integer) row[bl.getIndex("LEVELCHANGE")]).intValue();
                
                StepTransDefinition sd = new StepTransDefinition(sourceid, targetid, level);
                StepTransDefContainer c = defMap.get(sourceid);
                
                // Both branches add the transition; the put afterward is needed only for a new
                // container, and repeating it for an existing one is harmless.
                if (c == null) {
                    c = new StepTransDefContainer(sourceid);
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                defMap.put(sourceid, c);
            }
            
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }

        return defMap;
        
    }
    
    /**
     * Loads step definitions of the given version, in the order the rows come back, into one
     * container. Any read error is rethrown.
     */
    public static final StepDefContainer getStepDefinitionsForSpecificVersion(String modelID, String version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        StepDefContainer container = new StepDefContainer();
        
        try {
            BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(modelID, version);
            Debug.logDebugPlus(4, 122, 119, modelID, bl);

            while (bl.next()) {
                Object row[] = bl.getRow();
                String stepid = (String) row[bl.getIndex("STEPID")];
                int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String inlineStepid = (String) row[bl.getIndex("INLINESTEPID")];
                String refStepid = (String) row[bl.getIndex("REFSTEPID")];
                
                StepDefinition sd = new StepDefinition(stepid, type, inlineStepid, refStepid);
                container.addDefinition(sd);
                
            }
            
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }

        return container;
    }

    /**
     * Maps step id to its icon rectangle. Read errors are only logged, so the caller may get a
     * partial or empty map. The ICON_* columns are expected as Long and narrowed to int.
     */
    public static Map<String, Rectangle> getStepBoundsMapForSpecificVersion(String processKey, String version) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(processKey, version);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

    /**
     * Same as the versioned form but without a version argument to the query.
     */
    public static Map<String, Rectangle> getStepBoundsMap(String processKey) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            BasicList bl = Model._pa.getStepsInProcessNoIcon(processKey);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

    /**
     * Same mapping, selected by deployment version rather than model version.
     */
    public static Map<String, Rectangle> getStepBoundsMap(String processKey, int deployVersion) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            BasicList bl = Model._pa.getStepsInProcessNoIcon(processKey, deployVersion);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

	/**
	 * Gets all the steps in a process, like getStepBoundsMap, but it
	 * uses processKey and model version instead of processKey and
	 * deploymentversion, and maps each step id to its inline step id.
	 *
	 * @param processKey the process key
	 * @param version model version
	 * @return map of step id to inline step id
	 * @throws MonitorException if initialization fails
	 */
	public static Map<String,String> getStepIdtoInlineStepId(String processKey, String version) throws MonitorException {
		Map<String,String> stepIdToInlineStepId = new HashMap<String,String>();
		Model.initialize();

		try {
			BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(processKey, version);

			if (bl != null && bl.getRowCount() != 0) {
				while (bl.next()) {
					Object[] stepDef = bl.getRow();
					String stepKey = (String) stepDef[bl.getIndex("STEPID")];
					String inLineStepId = (String) stepDef[bl.getIndex("INLINESTEPID")];
					// A step without an inline id maps to null, which HashMap accepts.
					stepIdToInlineStepId.put(stepKey,inLineStepId);
				}
			}
		} catch (Exception e) {
			Debug.logError(38, 119);
			Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
		}
		Debug.logDebugPlus(4, 77, 119, stepIdToInlineStepId.toString());
		return stepIdToInlineStepId;
	}
    
    /**
     * Returns one row per custom field, named "DOCUMENTNAME.FIELDNAME" with its type; for example,
     * document "Order" and field "total" give "Order.total". A version of 0 or less reads the
     * custom data without a version.
     */
    public static final Table getCustomFields(String modelID, int version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        String cols[] = {"fieldName", "fieldType"};
        Table customFields = new Table(cols);
        
        try {
            BasicList bl = null;

            if (version > 0) {
                bl = Model._pa.getCustomData(modelID, version);
            } else {
                bl = Model._pa.getCustomData(modelID);
            }
            
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object custom[] = bl.getRow();
                    Object row[] = new Object[2];

                    String docName = (String) custom[bl.getIndex("DOCUMENTNAME")];
                    String fieldName = (String) custom[bl.getIndex("FIELDNAME")];
                    row[0] = docName + "." + fieldName;
                    String fieldType = (String) custom[bl.getIndex("FIELDTYPE")];
                    row[1] = fieldType;

                    customFields.addRow(row);
                    Debug.logDebugPlus(4, 60, 119, docName + "." + fieldName, fieldType);
                }
            }

            return customFields;
         
            
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }
    }
    
    /**
     * Unlike getCustomFields, this returns the raw rows with the query's own columns, and returns
     * null instead of an empty table when there are no rows.
     */
    public static final Table getCustomFieldDefinitions(String modelID, int version) throws MonitorException {
        Table customFields = null;
        
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
            BasicList bl = null;

            if (version > 0) {
                bl = Model._pa.getCustomData(modelID, version);
            } else {
                bl = Model._pa.getCustomData(modelID);
            }

            if (bl != null && bl.getRowCount() > 0) {
                customFields = new Table(bl.getFields());
                while (bl.next()) {
                    customFields.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }

        return customFields;
    }

    /**
     * Returns null when there are no rows. Each raw row is added under the two columns fieldAlias
     * and fieldType, so the query rows must match that shape.
     */
    public static final Table getWSCustomFieldDefinitions(String modelID) throws MonitorException {
        Table customFields = null;
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
            BasicList bl = Model._pa.getWSCustomDataFields(modelID);

            if (bl != null && bl.getRowCount() > 0) {
                String cols[] = {"fieldAlias", "fieldType"};
                customFields = new Table(cols);
                while (bl.next()) {
                    customFields.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }

        return customFields;
    }

    /**
     * First finds the label of the given deployment, then scans every definition with that label.
     * The first non-null key seen becomes the base; a conflict needs a later row whose key equals
     * modelId ignoring case but differs from the base. Only then is true returned, and only if
     * some other key with that label has TRACKINGENABLED set to 1.
     */
    public static boolean nameConflictWithAnalysisExists(String modelId, String deployVersion) throws MonitorException {
        if (Model._pa == null)
            Model.initialize();
        boolean modelNameConflictExists = false;
        BasicList bl = null;

        try {
            // Integer.parseInt throws NumberFormatException here for a non-numeric deployVersion,
            // and that is not caught as SQLException.
            bl = Model._pa.getProcessModelDetails(modelId, Integer.parseInt(deployVersion));
            String name = null;

            if (bl != null && bl.getRowCount() > 0 && bl.next()) {
                Object row[] = bl.getRow();
                name = (String) row[bl.getIndex("PROCESSLABEL")];
            }

            bl = Model._pa.getModelDefsByName(name, null);

            String baseId = null;
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object row[] = bl.getRow();
                    String id = (String) row[bl.getIndex("PROCESSKEY")];

                    if ((baseId == null) && id != null) {
                        baseId = id;
                    } else if (id != null && !"".equals(id.trim()) && id.equalsIgnoreCase(modelId) && !baseId.equalsIgnoreCase(id)) {
                        modelNameConflictExists = true;
                    }
                }
                if (modelNameConflictExists) {
                    // The cursor is rewound because the first pass has already consumed the list.
                    bl.beforeFirst();
                    while (bl.next()) {
                        Object row[] = bl.getRow();
                        String id = (String) row[bl.getIndex("PROCESSKEY")];
                        boolean analysisEnabled = ((Integer) row[bl.getIndex("TRACKINGENABLED")]).intValue() == 1 ? true : false;
                        if (!(modelId.equals(id)) && analysisEnabled) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            Debug.logError(30, 119, e.toString());
            throw new MonitorException(e, PkgUtil.msg(30, e.toString()));
        }
    }

    /**
     * Returns false whenever lookup fails, so false can mean either no running instances or an
     * error.
     */
    public static boolean getRunningProcessInstances(String modelId, int deploymentVersion) {
        String modelVersion;
        boolean hasRunningProcessInstances = false;
        BasicList bl = null;
        try {
            modelVersion = getProcessModelVersion(modelId, deploymentVersion);

            bl = Model._pa.getRunningProcessInstances(modelId, modelVersion);

            if (bl.getRowCount() > 0) {
                hasRunningProcessInstances = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (MonitorException e) {
        }

        return hasRunningProcessInstances;
    }
    
    

    public static void UpdateProcessModelThreshold(String modelId, int deploymentVersion, int thresholdNumber) throws MonitorException {
    	
    		StringQuery q = new StringQuery("UPDATE WMPROCESSDEFINITION SET THRESHOLD_NUMBER = ? WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?");
    		
        	Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
            PreparedStatement ps = null;
            int i;
    		try 
    		{
    			
    			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
    			ps.setInt(1,thresholdNumber);
    			ps.setString(2,modelId);
    			ps.setInt(3,deploymentVersion);
    			// Auto-commit is turned off so the update can be undone. It is committed only when
    			// exactly one row changed; zero or several matched rows are rolled back.
    			ps.getConnection().setAutoCommit(false);
    			i = ps.executeUpdate();
    			if(i == 1)
    			{
    				 if(ps.getConnection() != null)
    				 {
    					  ps.getConnection().commit(); 
    				 }
    			}
    			else
    			{
    				ps.getConnection().rollback();
    			}
    			Debug.logDebugPlus(4, 0, 120, "Update Count = " + i);
    		} 
    		catch (SQLException e) 
    		{
    			Debug.logError(910, 119, e.toString());
                Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
                throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
    		}
    		finally 
    		{
    			try 
    			{
    				if (ps != null)
    				{
    					ps.close();
    				}
    			} 
    			catch (SQLException e) 
    			{
    				Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
    			}
    		}
    }
    
    
    /**
     * Strips a "TASKID||" or "CASEID||" prefix; for example, "TASKID||abc" gives "abc". Any other
     * value gives null.
     */
    private static String getTaskOrCaseId(String comp) {
    	String taskID  = null;
  	    if(comp.startsWith("TASKID||")){
  	    	
		   taskID = comp.substring("TASKID||".length());
  	    }
  	    else if(comp.startsWith("CASEID||")){
		   
		   taskID = comp.substring("CASEID||".length());
  	    }
  	    return taskID;
    }
    
    /**
     * Maps each process key to the task or case ids of its steps. A process that has no component
     * on a row is given a fresh empty list, and that put replaces any ids already gathered for the
     * key, so the result depends on row order.
     */
    public static Map<String,List<String>>	getProcessModelTasksByProcess() throws MonitorException{
    	HashMap<String,List<String>> processMap = new HashMap<String,List<String>>();
    	StringQuery q = new StringQuery("SELECT PROCESSKEY,COMPONENT,SUBPROCESSKEY FROM WMSTEPDEFINITION WHERE (COMPONENT IS NOT NULL AND (COMPONENT LIKE 'TASKID%' OR COMPONENT LIKE 'CASEID%')) OR (COMPONENT IS NULL AND SUBPROCESSKEY IS NOT NULL) OR (PROCESSKEY  in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION )) GROUP BY PROCESSKEY,COMPONENT,SUBPROCESSKEY");
    	Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
        PreparedStatement ps = null;
        ResultSet rs = null;
    	try 
		{
    		
    		ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
    		rs = MonitorDbUtil.getResultSet(ps);
    		while(rs.next()){
    			
    			String processKey = rs.getString("PROCESSKEY");
    			String comp = rs.getString("COMPONENT");
    			if(comp != null){

    	  	    	String taskID = getTaskOrCaseId(comp);
    				if(processMap.containsKey(processKey)){
    					List<String> list = processMap.get(processKey);
    					// getTaskOrCaseId can return null here, since the LIKE patterns do not
    					// require the "||" separator, and that null is added to the list.
    					list.add(taskID);
    				}else{
    					List<String> l = new ArrayList<String>();
    					l.add(taskID);
    					processMap.put(processKey, l);
    				}	
    			}else{
    					List<String> l = new ArrayList<String>();
    					processMap.put(processKey, l);
    			}
    		}	
		}
		catch (SQLException e) 
		{
			Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
		finally 
		{
			try 
			{
				// Only the statement is closed; rs is left to whatever closing the statement does.
				if (ps != null)
				{
					ps.close();
				}
			} 
			catch (SQLException e) 
			{
				Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
			}
		}
    	return processMap;
    	
    }
    
    
    /**
     * Delegates with a null third argument to the three-argument overload.
     */
    public static HashMap<String,ProcessTaskModel> getProcessModelTasksByProcess(int startIndex,int endIndex) throws MonitorException{
    	return getProcessModelTasksByProcess(startIndex, endIndex, null);
    }
    

}
