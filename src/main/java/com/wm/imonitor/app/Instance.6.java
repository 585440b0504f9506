package com.wm.imonitor.app;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants,StatusConstants {
    private static RuntimeRepo _runtimeRepo = null;
    private static Map<String, RuntimeRepo.ModelInfo> cachedRepoModels = null;
    public static final Calendar gmtCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
    

   
    
    private static String WHERE_CLAUSE = " WHERE (P.PARENTSTEPTYPE IS NULL OR P.PARENTSTEPTYPE <> 3) ";
    private static String GROUP_CLAUSE = " GROUP BY P.PROCESSKEY,P.MODELVERSION) ORDER BY PROCESSKEY ASC ";

//For store of ParameterInfo that contain index, value and type.  Need for storing custom fields values.
    class ParameterInfo{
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
     * Gives Instance count for given conditions like matching, status, model id/versions, date, range, custom, 
     * over all instances/last instance. The date filter is applied to the first time of the instance or,
     * when filtering by last, to its audit timestamp.
     * 
     * @param pipeline
     * IData containing the search criteria
     * 
     * @return ModelInstancesContainer contain instance count group by process key and model version
     * 
     * 
     */
    public ModelInstancesContainer getInstanceCounts(IData pipeline) {

 
        
        PreparedStatement ps = null;
        ModelInstancesContainer mic = new ModelInstancesContainer ();
       
        try{
            String match = null;
            Map modelIdMap = null;
            int[] status = null;
            Long fromDate = null;
            Long toDate = null;
            String range = null;
            boolean filterOnLast = false;
            com.wm.util.Table customData = null;
           
            
            match = ValuesEmulator.getString(pipeline, "matchString");
            modelIdMap = (Map)ValuesEmulator.get(pipeline, "processKey");
            status = (int[])ValuesEmulator.get(pipeline, "status");
            fromDate = (Long)ValuesEmulator.get(pipeline, "fromDate");
            toDate = (Long)ValuesEmulator.get(pipeline, "toDate");
            range = ValuesEmulator.getString(pipeline, "range");
            filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterBy");          
            customData = (com.wm.util.Table)ValuesEmulator.get(pipeline, "customData");
            ValuesEmulator.getBoolean(pipeline, "isAnd");
            ValuesEmulator.getInt(pipeline,"maxRows");            
            ValuesEmulator.getInt(pipeline, "pageNumber");
            ValuesEmulator.getInt(pipeline, "pageSize");
            
            String userName = Service.getUser().getName();
            List<ParameterInfo> customFields = new LinkedList<ParameterInfo>();
            List<String> allowedProcessModelIds = null;
            boolean useDLS = Permissions.isDLSEnabled(userName);
            String customClause = "";
            String countSelect = "";
            String whereClause = "";
            
            //Need to modify query to take into account DLS sevice allowed modelids and versions
            if (useDLS) {
                allowedProcessModelIds = Permissions.getFilterSetting(userName, "modelFilter");
                if (allowedProcessModelIds.size()==0) {
                    return new ModelInstancesContainer();
                }                
            }
            
          
            List<String> whereSet = new LinkedList<String>(); 
            boolean addingCustom = false;
            int paramCount = 1;
            String wheres = "";
            StringBuffer whereString = new StringBuffer();
            String delim = "";
            
            //Add to query to allow custom field filtering and set indicator that we are adding this clause
            //This added in at the very end; if added in dynamically like rest needs, then can not use parameter indexes as
            //not known until later query parts constructed
            if ((customData != null) && (customData.getRowCount() > 0)) {
                addingCustom = true;
                
                for (int i= 0; i< customData.getRowCount(); i++){
                    Values row =  customData.getRow(i);
                    
                    String fieldAlias = (String)row.getValue("fieldAlias");
                    String fieldType = (String)row.getValue("fieldType");
                    String operator = (String)row.getValue("fieldOp");
                    String  value = (String)row.getValue("fieldValue");
                   
                    //field alias is bound as a parameter
                    wheres = " FIELDALIAS = ? ";
                    whereSet.add(wheres);
                    customFields.add(new ParameterInfo(0, String.valueOf(fieldAlias), "string"));
                    
                    
                    //if value is null set value to empty string
                    if (value == null) {
                        value = "";
                    }
                    //if fieldtype is null set it to empty string
                    if (fieldType == null) {
                        fieldType = "";
                    }
                    if (operator == null) {
                        operator = "";
                    }
                    
                    value = value.trim();
                    if (fieldType.equalsIgnoreCase("String")) {                   
                        if (operator.equalsIgnoreCase("Contains")) {
                             wheres = " UPPER(STRINGVALUE) LIKE ? ";
                             whereSet.add(wheres);
                             customFields.add(new ParameterInfo(0, "%"+value.toUpperCase()+"%","string"));
                        }
                        if (operator.equals("=")) {
                                wheres =  " UPPER(STRINGVALUE) = ? ";
                                whereSet.add(wheres);
                                customFields.add(new ParameterInfo(0,value.toUpperCase(),"string"));
                        }
                        if (operator.equalsIgnoreCase("NotContains")) {
                            wheres = " UPPER(STRINGVALUE) NOT LIKE ? ";
                            whereSet.add(wheres);
                            customFields.add(new ParameterInfo(0,"%"+value.toUpperCase()+"%","string" ));
                        }
                  }   
                    else if (fieldType.equalsIgnoreCase("Date")) {
                        //only a single date is handled, a value holding a range of dates adds no condition
                        if (value.indexOf(' ')==-1) {                       
                            if (operator.equals("=")) {
                                String betweenDate = new Range(value).toString();
                                wheres = "DATEVALUE BETWEEN " + betweenDate + " ";
                                whereSet.add(wheres);
                            }
                            else if (operator.equals("!=")) {
                                String notBetweenDate = new Range(value).toString();
                                wheres = " DATEVALUE NOT BETWEEN " + notBetweenDate + " ";
                                whereSet.add(wheres);                          
                            }
                            else {
                                String dateValue = new Range(value).toString();
                                wheres = " DATEVALUE " + comparisonOperator(operator) + dateValue + " ";
                                whereSet.add(wheres);                            
                            }
                        }
                    }
                    else if (fieldType.equalsIgnoreCase("Number")) {
                        wheres = " NUMBERVALUE " + comparisonOperator(operator) + " ? "; 
                        whereSet.add(wheres);
                        customFields.add(new ParameterInfo(0,new Double (value), "number"));
                    }
                }

                
             }
             if (addingCustom){
                 for(int i=0;i<whereSet.size();i++) {
                     whereString.append(delim).append(whereSet.get(i).toString());
                     delim = " AND ";
                 }    
                 customClause =" , " + CUSTOM_WITH_CLAUSE+ whereString + " ) ";
                 countSelect = COUNT_SELECT_CLAUSE + ", CUSTOM_FIELDS CF ";
            }
            else{
                countSelect = COUNT_SELECT_CLAUSE;
            }
             //reset values for construction of next query part
             whereSet.clear();
             whereString = new StringBuffer();
             wheres =  " P.SYSTEM = 6 ";
             whereSet.add(wheres);
             String wheres1="";
             
             if (match!=null && match.length() >0) {
                 //match could be instance id, custom id or model display name/label in which case need to find all modelids/version and call stats
                 //by modelid/version 
                 //neeed to add support for searching by model id/version
                 if (_runtimeRepo == null)  initializeRepo();
                 List<String> processKeys = _runtimeRepo.getMatchingProcessKey2s(match);
                 String processKeysStr = null;
                for (String key: processKeys) {
                    if (processKeysStr == null){
                        processKeysStr = "UPPER('" +key+"')";
                    }
                    else{
                        processKeysStr +=  ",UPPER('"+key+"')";
                    }
                }
                if (processKeysStr==null || processKeysStr.equals("")) {
                }
                else{
                    wheres1 =   "P.PROCESSKEY in (" + processKeysStr+")  or ";
                }
                if (wheres1 == null || wheres1.equals("")) {
                    wheres = " (P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?)";
                }
                else {
                    wheres =  "(" + wheres1 + " P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?)";
                }
                whereSet.add(wheres);
             }            

             //status
            if ((status!=null ) && (status.length>0)) {
                InList il = MonitorUtil.createInListAsParams(status);
                if (!il.isEmpty()) {
                    wheres  = " P.STATUS IN " + il;
                    whereSet.add(wheres);
                }               
            }
             //model id/versions
             if ((modelIdMap != null) && (modelIdMap.size()>0)) {
                 Set<String> modelIds = modelIdMap.keySet();
                 List<String> wclauses = new LinkedList<String>();
                 String wclause = "";
                 for (String s: modelIds) {
                    String[] vs = (String[])modelIdMap.get(s);
                     String w = " P.PROCESSKEY= ? ";
                     if ((vs!=null) && (vs.length > 0)) {
                         w += " AND ";
                         InList il = MonitorUtil.createInListAsParams(vs);
                         w += " P.MODELVERSION IN " + il;
                     }                   
                     wclauses.add(w);
                 }
                 wclause =" ( ";
                 for (int i=0; i<wclauses.size(); i++) {
                     if (i == wclauses.size()-1) {
                         wclause+=wclauses.get(i)+" ) ";
                     }
                     else {
                         wclause+=wclauses.get(i)+ " OR ";
                     }
                 }
                 whereSet.add(wclause);
             }
         
             //DLS
             if (useDLS) {
                 if (!allowedProcessModelIds.contains("All Processes") &&
                         !allowedProcessModelIds.contains("INCLUDEALL") &&
                         (allowedProcessModelIds.size()>0) ) {                
                     String[] modelIdArray = allowedProcessModelIds.toArray(new String[0]);
                     InList il = MonitorUtil.createInList(modelIdArray);
                     if (!il.isEmpty()) {
                         wheres = " P.PROCESSKEY IN " + il;
                         whereSet.add(wheres);
                     }
                 }
             }       

             //range , range will override fromdate and todate
             if ((range != null) && (range.length()!=0)) {
                 Range rangedt = MonitorUtil.createDateRangeString(range);
                 fromDate = (Long)rangedt.getBegin().getValue();
                 toDate = (Long)rangedt.getEnd().getValue();
             }
             
             if (!filterOnLast) {                 
                 if (fromDate > 0) {
                     wheres = " P.FIRSTTIME >  ? ";
                     whereSet.add(wheres);
                 }
                 if (toDate > 0) {
                     wheres = " P.FIRSTTIME < ? ";
                     whereSet.add(wheres);
                 }
             }
             else {
                //filter by last
                 if (fromDate > 0) {
                     wheres = " P.AUDITTIMESTAMP > ? ";
                     whereSet.add(wheres);
                 }
                 if (toDate > 0) {
                     wheres = " P.AUDITTIMESTAMP < ? ";
                     whereSet.add(wheres);
                 }
             }
             delim = " AND ";
             for(int i=0;i<whereSet.size();i++) {
                 whereString.append(delim).append(whereSet.get(i).toString());
             }
             
             whereClause = WHERE_CLAUSE+ whereString+" ";
             String fullQuery = "";
             if( addingCustom){
                 fullQuery += customClause;
                 whereClause += " AND CF.INSTANCEID = P.INSTANCEID ";
             }
             fullQuery +=  countSelect + whereClause + GROUP_CLAUSE;
             Debug.logDebugPlus(4, 0, 119, "Query is: " + fullQuery.toString() );
             //create the querycounter prepared statement
             ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), fullQuery);

             //set parameters on prepared statement

             ps.clearParameters();
             for (ParameterInfo p : customFields) {
                 String s = p.getType();
                 if (s.equalsIgnoreCase("string")) {
                     ps.setString(paramCount++, (String)p.getValue());
                 }
                 else if (s.equalsIgnoreCase("number")) {
                     ps.setDouble(paramCount++, (java.lang.Double)p.getValue() );
                 }
             }
             
             if (match!=null && match.length() >0) {
                 ps.setString(paramCount++,match.trim());
                 ps.setString(paramCount++,"%"+match.trim().toUpperCase()+"%");
             }

             
             if ((status!=null) && (status.length>0)) {
                 for (int j =0; j< status.length; j++)                     
                        ps.setInt(paramCount++, status[j]);               
             }

             if ((modelIdMap != null) && (modelIdMap.size()>0)) {
                 Set<String> keys = modelIdMap.keySet();
                 for (String k : keys) {
                     ps.setString(paramCount++, k );
                     String[] vs = (String[])modelIdMap.get(k);
                     if ((vs!=null) && (vs.length > 0)) {                        
                         for (int j= 0; j<vs.length; j++) {
                             ps.setString(paramCount++, vs[j]);
                         }
                     }
                 }
             }

             
             if (fromDate > 0) {
                 ps.setTimestamp(paramCount++,new java.sql.Timestamp(fromDate), gmtCalendar);
             }
             if (toDate > 0) {
                 ps.setTimestamp(paramCount++, new java.sql.Timestamp(toDate), gmtCalendar);
             }
             
             long start = System.currentTimeMillis();
             Debug.logDebugPlus(4,0,120, "Before counts query time millis: " + start);
             ResultSet rs = ps.executeQuery();
             long end = System.currentTimeMillis() - start;
             Debug.logDebugPlus(4,0,120, "After Counts query time millis: " + end);    
             Debug.logDebugPlus(4,0,120, "Results = " + rs);    
             int running = 0;
             int completed = 0;
             int needsAttention = 0;
             int interrupted = 0;
             int canceled = 0;
             int terminated = 0;
             int suspended = 0;
             int total=0;
             int r=0 ;
             int c=0;
             int n=0;
             int i=0;
             int cl=0;
             int t=0; 
             int s=0;
             String currentKey = null;
             String currentVersion = null;
             String currentLabel = null;
             String currentPath = null;
             
             
             //check if need to load versions/labels from repo
             if (cachedRepoModels == null) {
                 if (_runtimeRepo == null)  initializeRepo();
                 cachedRepoModels = _runtimeRepo.getAllModels();
             }
             while (rs.next()) {     
                total = rs.getInt("TOTALINSTANCES");
                running = rs.getInt("RUNNING");
                needsAttention = rs.getInt("NEEDSATTENTION");
                interrupted = rs.getInt("INTERRUPTED");
                suspended = rs.getInt("SUSPENDED");
                canceled = rs.getInt("CANCELED");
                completed = rs.getInt("COMPLETED");
                terminated = rs.getInt("TERMINATED");
                currentKey = rs.getString("PROCESSKEY");
                currentVersion = rs.getString("MODELVERSION");
                String key = currentKey + "/" + currentVersion;
                if (cachedRepoModels.get(key) != null) {
                    currentLabel = cachedRepoModels.get(key).getDisplayName();
                    currentPath = cachedRepoModels.get(key).getProjectName();
                }
                
                InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion, currentPath, total, running, completed, needsAttention, canceled, interrupted, suspended, terminated);
                InstancesContainer ic = new InstancesContainer();
                ic.setInstanceCountData(icd);
                mic.addContainer(ic);
                r+=running;
                c+=completed;
                cl+=canceled;
                t+=terminated;
                s+=suspended;
                n+=needsAttention;
                i+=interrupted;
            }
            int tl = r+c+cl+n+i+s+t;
            InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r, c, n, cl, i, s, t);
            mic.setInstanceCount(icd);
        }catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        finally{
                try {
                    if (ps != null &&  !ps.isClosed()) {
                        ps.close();
                    }
                } catch (SQLException e1) {
                    Debug.logDebugPlus(4,0,119,e1.getLocalizedMessage());
                }
                //the container collected so far is always returned
                return mic;
        }
    }
    
    
    private static String comparisonOperator(String operator) {
        String op = operator.trim();
        if (op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals("<")
                || op.equals(">") || op.equals("<=") || op.equals(">=")) {
            return op;
        }
        throw new IllegalArgumentException("Unsupported operator: " + operator);
    }

    private static String CUSTOM_WITH_CLAUSE_MYSQL = " (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE ";
    private static String END_CUSTOM_WITH_CLAUSE_MYSQL = " AS CF "; 
    private static String COUNT_SELECT_CLAUSE_MYSQL = "(SELECT DISTINCT PD.PROCESSKEY PROCESSKEY,PD.PROCESSLABEL PROCESSLABEL "
        +",P.MODELVERSION MODELVERSION, PD.PROCESSPATH PROCESSPATH,  COUNT(P.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN P.STATUS = 101 THEN 1"
        +" ELSE 0 END) RUNNING,  SUM(CASE WHEN P.STATUS = 104 THEN 1 ELSE 0 END) TERMINATE,  SUM(CASE WHEN P.STATUS = 102 THEN 1 ELSE"
        +" 0 END) COMPLETED,  SUM(CASE WHEN P.STATUS = 103 THEN 1 ELSE 0 END) CANCELED,  SUM(CASE WHEN P.STATUS = 105 THEN 1 ELSE 0 "
        +"END) SUSPENDED, SUM(CASE WHEN P.STATUS = 106 THEN 1 ELSE 0 END) NEEDSATTENTION, SUM(CASE WHEN P.STATUS = 107 THEN 1"
        +" ELSE 0 END) INTERRUPTED  FROM (SELECT DISTINCT T21.PROCESSLABEL, T21.PROCESSKEY, T21.MODELVERSION, "
        +" T21.PROCESSPATH, T21.DESCRIPTION   FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE = 6 AND T21.DEPLOYMENTVERSION"
        +" = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY"
        +" AND T21.MODELVERSION = T42.MODELVERSION )) AS PD, PRA_PROCESS_RECENT P ";
    
   


  
}
