package com.wm.imonitor.app;

import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.Step;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads monitoring data for one process instance and its nested subprocesses and turns logged
 * field rows into tables and IData records.
 */
public class Instance
implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants
{
    private static RuntimeRepo _runtimeRepo;

        /**
         * Builds the IData record for one instance row. The model lookup key is the process key
         * and model version joined by "/", so key "P1" with version "3" is looked up as "P1/3".
         */
        public static final IData rowToIData2(Object[] row, ListInfo li, Map<String, Integer> ids,
                Map<String, RuntimeRepo.ModelInfo> modelList) {
            IData data = IDataFactory.create();
            String processLabel = null;
            String projectName = null;
            String processKey = (String) row[li.getIndex("PROCESSKEY")];
            String modelVersion = (String) row[li.getIndex("MODELVERSION")];
            processKey = processKey + "/" + modelVersion;
            // When no model matches the key, the lookup throws and is caught here. processLabel
            // and processPath are then left null, and the record is still built.
            try {
                processLabel = modelList.get(processKey).getModelName();
                projectName = modelList.get(processKey).getProjectName();
            } catch (Exception e) {
                System.out.println("Model not found in repo");
            }
            IDataCursor instanceIDataCursor = data.getCursor();
            IDataUtil.put(instanceIDataCursor, "instanceId", row[li.getIndex("INSTANCEID")]);
            IDataUtil.put(instanceIDataCursor, "customId", row[li.getIndex("CUSTOMID")]);
            IDataUtil.put(instanceIDataCursor, "processLabel", processLabel);
            IDataUtil.put(instanceIDataCursor, "modelVersion", modelVersion);
            IDataUtil.put(instanceIDataCursor, "firstTime", row[li.getIndex("FIRSTTIME")]);
            IDataUtil.put(instanceIDataCursor, "lastTime", row[li.getIndex("LASTTIME")]);
            IDataUtil.put(instanceIDataCursor, "processKey", row[li.getIndex("PROCESSKEY")]);
            IDataUtil.put(instanceIDataCursor, "status", row[li.getIndex("LASTSTATUS")]);
            IDataUtil.put(instanceIDataCursor, "processPath", projectName);
            // an instance counts as manipulated when an action is recorded for it
            boolean actionExists = false;
            Integer action = ids.get((String) row[li.getIndex("INSTANCEID")]);
            if (action != null) {
                actionExists = true;
            }
            IDataUtil.put(instanceIDataCursor, "manipulated", actionExists);
            IDataUtil.put(instanceIDataCursor, "duration", "");
            return data;
        }

        /**
         * Returns the logged fields of every step in the instance's recent iteration, oldest audit
         * time first. On SQLException the trace is printed and null is returned. The return inside
         * finally also hands back whatever bl holds at that point.
         */
        public static final BasicList getRSCustomProcessData(String iid,
        String recent, String docName, String fieldName, String sortBy,
        String sort, java.util.Locale locale) {

		    String query=" SELECT DISTINCT t11.STEPID , t11.STEPITERATION , t11.INSTANCEITERATION , t11.DOCUMENTNAME , t11.FIELDNAME , "+ 
		                 "t11.FIELDALIAS , t11.STRINGVALUE , t11.NUMBERVALUE , t11.DATEVALUE , t11.AUDITTIMESTAMP , t11.AUDITTIMESTAMP AUDITTIMESTRING, "+ 
		                 "t11.INPUTFIELD , t11.SERVERID  FROM PRA_STEP_LOGGED_FIELD t11, "+ 
		                 "PRA_PROCESS_STEP t8 , PRA_PROCESS_RECENT t7 WHERE t8.INSTANCEID = t7.INSTANCEID AND t7.INSTANCEITERATION = t8.INSTANCEITERATION  AND t7.INSTANCEID = ? AND t11.INSTANCEID = t7.INSTANCEID  AND t8.INSTANCEITERATION = t11.INSTANCEITERATION  AND t11.STEPITERATION = t8.STEPITERATION AND t11.STEPID = t8.STEPID  "+
                 "GROUP BY t11.STEPID, t11.STEPITERATION, t11.INSTANCEITERATION, t11.DOCUMENTNAME, t11.FIELDNAME, t11.FIELDALIAS , t11.STRINGVALUE, "+
                 "t11.NUMBERVALUE, t11.DATEVALUE, t11.AUDITTIMESTAMP, t11.AUDITTIMESTAMP, t11.INPUTFIELD, t11.SERVERID  ORDER BY t11.AUDITTIMESTAMP ASC ";
		    
		BasicList bl = null;
		ResultSet rs = null;
		ISPreparedStatement ps = null;
 
		try {
		  ps = new ISPreparedStatement(MonitorDbUtil.
		   getISDataSource(), query);
		  
		  
		  ps.setString(1 , iid);

		  rs = ps.executeQuery();

		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
		  bl = new BasicList(rs);
		 
		 } catch (SQLException e) {
		  e.printStackTrace();
		 } finally {
		  try {
		   if (ps != null && !ps.isClosed())
		    ps.close();
		  
		  } catch (SQLException e) {
		   e.printStackTrace();
		  }
		  return bl;
		 }
		
	}

    /**
     * Returns {processKey, modelVersion} for the instance. If several rows match, the last one
     * read wins. If none match, both entries stay null.
     */
    public static final String[] getKeys(String iid){
    	
    	BasicList bl = null;
		ResultSet rs = null;
		ISPreparedStatement ps = null;
		String query =  " SELECT PROCESSKEY, MODELVERSION FROM PRA_PROCESS_RECENT WHERE INSTANCEID = ? ";
		String[]keys= new String[2];
		try {
		  ps = new ISPreparedStatement(MonitorDbUtil.
		   getISDataSource(), query);
		  
		  
		  ps.setString(1 , iid);

		  rs = ps.executeQuery();

		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
          bl = new BasicList(rs);
          if(bl != null && bl.getRowCount() != 0){
		  while (bl.next()) {
			   
                Object[] row = bl.getRow();
                keys[0]= (String) (row[bl.getIndex("PROCESSKEY")]);
                keys[1]=(String) (row[bl.getIndex("MODELVERSION")]);
		   } 
          }
		 } catch (SQLException e) {
		  e.printStackTrace();
		 } finally {
		  try {
		   if (ps != null && !ps.isClosed())
		    ps.close();
		  
		  } catch (SQLException e) {
		   e.printStackTrace();
		  }
		  return keys;
		 }
	   
    }
        /**
         * Same as getRSCustomProcessData, but reads rows from the loop table. These rows carry
         * LOOPITERATION and have no SERVERID column.
         */
        public static final BasicList getRSStepLoopCustomData(String iid,
            String recent, String sortBy, String sort,
            java.util.Locale locale) {

		    String query=" SELECT DISTINCT t12.STEPID , t12.STEPITERATION , t12.INSTANCEITERATION , t12.LOOPITERATION , t12.DOCUMENTNAME , t12.FIELDNAME , "+ 
		    			" t12.FIELDALIAS , t12.STRINGVALUE , t12.NUMBERVALUE , t12.DATEVALUE , t12.AUDITTIMESTAMP , t12.AUDITTIMESTAMP AUDITTIMESTRING, "+ 
		    			" t12.INPUTFIELD  FROM PRA_STEP_LOOP_LOGGED_FIELD t12, PRA_PROCESS_STEP t8, PRA_PROCESS_RECENT t7 "+
		                " WHERE t8.INSTANCEID = t7.INSTANCEID "+ 
        		        " AND t7.INSTANCEITERATION = t8.INSTANCEITERATION "+ 
        		        " AND t7.INSTANCEID = t12.INSTANCEID "+ 
        		        " AND t12.INSTANCEID = ? "+
        		        " AND t8.INSTANCEITERATION = t12.INSTANCEITERATION "+ 
        		        " AND t12.STEPID = t8.STEPID "+
        		        " AND t12.STEPITERATION = t8.STEPITERATION "+ 
        		        " GROUP BY t12.STEPID, t12.STEPITERATION, t12.INSTANCEITERATION, t12.LOOPITERATION, "+ 
        		        " t12.DOCUMENTNAME, t12.FIELDNAME, t12.FIELDALIAS, t12.STRINGVALUE, t12.NUMBERVALUE, "+ 
        		        " t12.DATEVALUE, t12.AUDITTIMESTAMP, t12.AUDITTIMESTAMP, t12.INPUTFIELD  ORDER BY t12.AUDITTIMESTAMP ASC";

    		com.wm.util.Table instanceBData = null;
    		BasicList bl = null;
    		ResultSet rs = null;
    		ISPreparedStatement ps = null;

    		try {
    		  ps = new ISPreparedStatement(MonitorDbUtil.
    		   getISDataSource(), query);
    		  
    		  
    		  ps.setString(1 , iid);

    		  rs = ps.executeQuery();

    		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
    		
    		  bl = new BasicList(rs);
    		 
    		 } catch (SQLException e) {
    		  e.printStackTrace();
    		 } finally {
    		  try {
    		   if (ps != null && !ps.isClosed())
    		    ps.close();
    		  
    		  } catch (SQLException e) {
    		   e.printStackTrace();
    		  }
    		  return bl;
    		 }
    		
    	}
    	
        /**
         * Builds one table of logged fields for the instance and all its nested subprocesses. Rows
         * are grouped per step run, and the newest group comes first. Any failure is logged and
         * rethrown as MonitorException.
         */
        public static final com.wm.util.Table getInstanceCustomData(
           String instanceID, String recent, String docName, String fieldName,
                String sortBy, String sort, java.util.Locale locale)
                throws MonitorException {

			initializeRepo();
			ModelDef modelDef = _runtimeRepo.getModelDef(instanceID);	
            try {
                String[] cols = {
                        "STEPID","STEPLABEL","INSTANCEITERATION", 
                        "STEPITERATION" , "LOOPITERATION" ,"DOCUMENTNAME" , "FIELDNAME" , "FIELDALIAS" , "STRINGVALUE" , 
                        "NUMBERVALUE" , "DATEVALUE" , "INPUTFIELD", "INSTANCEID" , "SERVERID"  , "AUDITTIMESTRING"  , "AUDITTIMESTAMP", "PARENTINSTANCEID"
                };
                com.wm.util.Table t = new com.wm.util.Table(cols);
                
                HashMap<String, customDataMapValue> mapSteps=new HashMap<String, customDataMapValue>(); 
                Collection<String> instances = new ArrayList<String>();
                instances.add(instanceID);
                // The collection passed in already holds the top-level instance, so its own rows
                // come before the subprocess rows.
                instances = InstanceUtil.getNestedSubProcInstances(instanceID, instances);
                // This counts the rows already added to t by earlier instances. With index it
                // gives the absolute row position that addRow records in mapSteps.
                int perInstanceRowCount = 0;
                for(String iid : instances){
            	    BasicList bl = getRSCustomProcessData(iid,recent, docName, fieldName, sortBy, sort, locale);

                    // index keeps counting from the process rows into the loop rows of the same
                    // instance. It is not reset between the two lists, so rowCount + index always
                    // equals the row's position in t.
                    int index=0;
		    Debug.logDebugPlus(4,94,119, bl);		    

                    if (bl != null) {
                    while (bl.next()) {
                        Object[] row = bl.getRow();
                        addRow(iid, instanceID, bl, row, perInstanceRowCount, index++, t, cols, mapSteps, modelDef, false);
                        
                     }//while
                    }//if    
                    // Loop rows have to be added after the process rows of the same instance.
                    // Their server id is copied from the step's process row, which must already be
                    // in t and mapSteps.
                    BasicList blstepLoop = getRSStepLoopCustomData(iid , recent , sortBy, sort, locale);
                    if (blstepLoop != null) {
                    while (blstepLoop.next()) {
                        Object[] row = blstepLoop.getRow();
                        addRow(iid, instanceID, blstepLoop, row, perInstanceRowCount, index++, t, cols, mapSteps, modelDef, true);
                        
                     }//while
                    }//if    
                    // Both lists are read here without a null check. This keeps the offset equal
                    // to the number of rows that t now holds.
                    perInstanceRowCount = perInstanceRowCount + bl.getRowCount() + blstepLoop.getRowCount();    
              }//for
                com.wm.util.Table sortedRes=sortCustomData(mapSteps, t);
                return sortedRes;
            } catch(Exception e) {
                Debug.logError(8 , 119 , e.toString());
                Debug.logDebugPlus(4,8,119,Debug.stackTraceToString(e));
                throw new MonitorException(e , PkgUtil.msg(8 , e.toString()));
            }
        }




		/**
		 * Appends one output row to t and records its position in mapSteps. rowCount + index has
		 * to be exactly the index this row gets in t, because sortCustomData copies rows back by
		 * those positions.
		 */
		public static void addRow(String iid, String pid, BasicList bl, Object[] row, int rowCount, int index, com.wm.util.Table t, String[] cols, HashMap mapSteps, ModelDef modelDef, boolean stepLoopTable) {
			String inputValue;
			String docname;
			String fldname;
			String fldalias;
			String strgval;
			String numval;
			String dateval;
			Long audittime;
			String stepName="";
			String serverid="";
			String auditstring="";
			String siter="";
			String sloopiter="";
			String iiter="";
			String stepId = (String)row[bl.getIndex("STEPID")];
	    	iiter=""+row[bl.getIndex("INSTANCEITERATION")];
	    	siter=""+row[bl.getIndex("STEPITERATION")];
	    	
	    	Collection<Step> steps = modelDef.getAllSteps();
	    		
			steps.stream().forEach(s -> System.out.println(s));
			
			// The label comes from the first model step whose id matches the row's STEPID. That
			// step is cast to RunnableStep.
			List<Step> stepNameList = steps.stream()
	                .filter(s-> s.getId().equals(stepId))
	                	.collect(Collectors.toList());
			
			stepName = ((RunnableStep) stepNameList.get(0)).getLabel();
			
	    	if (stepLoopTable)
        	    sloopiter=(String)row[bl.getIndex("LOOPITERATION")];
		        docname=(String)row[bl.getIndex("DOCUMENTNAME")];
			    fldname=(String)row[bl.getIndex("FIELDNAME")];
			    fldalias=(String)row[bl.getIndex("FIELDALIAS")];
			    strgval=(String)row[bl.getIndex("STRINGVALUE")];
			    numval=String.valueOf((Float)row[bl.getIndex("NUMBERVALUE")]);
			    dateval=(String)row[bl.getIndex("DATEVALUE")];
			    audittime=(Long)row[bl.getIndex("AUDITTIMESTAMP")];
			    auditstring=(String)row[bl.getIndex("AUDITTIMESTRING")];
			    // Only process rows carry SERVERID. A loop row takes it from the row stored under
			    // key iid:stepId:stepIteration, which has no loop part. If no such row exists, the
			    // server id stays "".
			    if (!stepLoopTable)
			        serverid=(String)row[bl.getIndex("SERVERID")];
                else{
            	    // loop rows carry no server id; take it from the step's first logged row
            	    String key=iid+":"+stepId+":"+siter;
            	    customDataMapValue val = (customDataMapValue) mapSteps.get(key);
            	    if (val != null){
            	        Values v = t.getRow(val.startIndex);
            	        serverid=(String)v.get("SERVERID");
            	    }
                }
                // The display value prefers the date, then the string, then the number text. For
                // example, with no date and no string, the number 2.5 is shown as "2.5".
                if (dateval!=null)
			       strgval= dateval;
                else if (strgval == null)
                       strgval=numval;
			    inputValue = String.valueOf((Integer)row[bl.getIndex("INPUTFIELD")]).toString();
			    
			    String tr[]=  new String[cols.length];
			    
			    tr[0] = stepId;
    	        tr[1] = stepName;
                tr[2] = iiter;
                tr[3] = siter;
                tr[4] = sloopiter;
                tr[5] = docname;
                tr[6] = fldname;
                tr[7] = fldalias;
                tr[8] = strgval;
                tr[9] = numval;
                tr[10] = dateval;
                
                // An INPUTFIELD of 1 is shown as "Input". Any other value, including null (which
                // becomes "null"), is shown as "Output".
                if (inputValue.equals("1"))
                        tr[11] = "Input";
                    else
                        tr[11] = "Output";
                
                tr[12] = iid;
                tr[13] = serverid;
                tr[14] = audittime.toString();
                tr[15] = auditstring;		
                // The parent instance id is set only for subprocess rows. The top-level instance's
                // own rows get null.
                if(iid.equals(pid))
                  tr[16] = null;
                else 
                  tr[16] = pid;
		
                t.addRow(tr); 

        	    
                // One group per instance, step and step iteration, plus the loop iteration when
                // there is one. For example, "I1:S2:1" for a process row and "I1:S2:1:3" for loop
                // iteration 3.
                String key=iid+":"+stepId+":"+siter;
                if (sloopiter != null && !sloopiter.equals(""))
                    key+=":"+sloopiter;
                customDataMapValue val = (customDataMapValue) mapSteps.get(key);
                // The first row for a key fixes startIndex and startTime. Each later row moves
                // endIndex and endTime forward.
                if (val == null){
                  val=new customDataMapValue(key);
                  val.startIndex =  rowCount + index;
                  val.endIndex   =  val.startIndex;
                  val.startTime= audittime;
                  val.endTime= audittime;
                  mapSteps.put(key, val);
                }
                else{
                  val.endIndex =  rowCount + index;
                  val.endTime= audittime;
                  mapSteps.put(key, val);
                }
		}
    	

		/**
		 * Rebuilds the table group by group. Each group copies every row of t from startIndex to
		 * endIndex inclusive, so rows of another key that were added in between are copied with
		 * it.
		 */
		private static com.wm.util.Table sortCustomData(HashMap mapSteps, com.wm.util.Table t) {
			ArrayList<customDataMapValue> list=new ArrayList<customDataMapValue>(mapSteps.values());
		    
		    // newest step groups first, by end time
		    Collections.sort(list, new Comparator<customDataMapValue>() { 
               @Override 
                  public int compare(customDataMapValue o1, customDataMapValue o2) { 
                   int result=0;
                   boolean ascending =false;
                   // This is true for every non-null pair, so the null branches below apply only
                   // when an element is null.
                   if (o1 instanceof customDataMapValue && o2 instanceof customDataMapValue) {
                	   Long l1 = o1.endTime;
                	   Long l2 = o2.endTime;
                       result = l1.compareTo(l2);
                       if (!ascending)
                           result *= -1;
                   }
                   else
                       if (o1==null){
                           if (o2==null)
                               result = 0;
                           else 
                               result=1;
                       }
                       else
                           if (o2==null)
                               result = -1;
                       else
                           result = 0;
                  return result; 
                }});
               
               com.wm.util.Table t1 = new com.wm.util.Table(t.getColumnNames());
               for (int i= 0; i < list.size(); i++){
            	   customDataMapValue item = list.get(i);
            	   int startIndex=item.startIndex;
            	   int endIndex = item.endIndex;
            	   for (int j=startIndex; j<=endIndex;j++){
            		   t1.addRow(t.getRow(j));
            	   }
               }
		    return t1;
		}
		/**
		 * Holder for the query results and table of one subprocess.
		 */
		static class SubprocessInfo {
			BasicList firstTimes=null;
			BasicList firstTimesLoop=null;
			BasicList loopIt=null;
			BasicList list=null;
			public BasicList getList() {
				return list;
			}
			public void setList(BasicList list) {
				this.list = list;
			}
			com.wm.util.Table subProcTable=null;
			public SubprocessInfo(){
				
			}
			public BasicList getFirstTimes() {
				return firstTimes;
			}
			public void setFirstTimes(BasicList firstTimes) {
				this.firstTimes = firstTimes;
			}
			public BasicList getFirstTimesLoop() {
				return firstTimesLoop;
			}
			public void setFirstTimesLoop(BasicList firstTimesLoop) {
				this.firstTimesLoop = firstTimesLoop;
			}
			public BasicList getLoopIt() {
				return loopIt;
			}
			public void setLoopIt(BasicList loopIt) {
				this.loopIt = loopIt;
			}
			public com.wm.util.Table getSubProcTable() {
				return subProcTable;
			}
			public void setSubProcTable(com.wm.util.Table subProcTable) {
				this.subProcTable = subProcTable;
			}
		}

		class ParameterInfo {
			int index;
			Object value;
			String type;
			public ParameterInfo(int i, Object val, String t){
				index = i;
				value = val;
				type = t;
			}
			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
			public Object getValue() {
				return value;
			}
			public void setValue(Object value) {
				this.value = value;
			}
			public String getType() {
				return type;
			}
			public void setType(String t) {
				this.type = t;
			}
		}
		/**
		 * Position range and audit time range of one step group in the unsorted table. startIndex
		 * and endIndex are absolute row indexes in that table, not in the sorted one.
		 */
		private static class customDataMapValue {
			int startIndex;
			int endIndex;
			Long startTime;
			Long endTime;
			String key;
			private customDataMapValue(String key) {
			    this.key=key;	
			}
			
		}
}
