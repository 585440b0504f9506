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
import com.wm.monitor.db.querygeneration.Query;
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

/**
 * This class contains methods for getting instance details and getting summary counts
 * of instances based on passed in parameters
 */
public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants
{
	/**
	 * Shared by every call. Timestamps are bound as GMT, so stored times are compared in UTC
	 * whatever the server's zone.
	 */
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Every later filter is joined with a leading " AND ", so this clause must always hold a
     * condition of its own.
     */
    private static String WHERE_CLAUSE = 
    	" WHERE (P.PARENTSTEPTYPE IS NULL OR P.PARENTSTEPTYPE <> 3) ";
    
    private static String GROUP_CLAUSE = " GROUP BY P.PROCESSKEY,P.MODELVERSION) ORDER BY PROCESSKEY ASC ";
   
    
    private static String CUSTOM_WITH_CLAUSE_MYSQL = " (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE ";  

    private static String END_CUSTOM_WITH_CLAUSE_MYSQL = " AS CF ";
    
    /**
     * Holds one bound value for the custom-field subquery. Only the list order matters, because
     * the index field is always passed as 0 and never read here.
     */
    class ParameterInfo {
            
            public ParameterInfo(int i, Object val, String t)
            {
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
                    type = t;
            }
            
            int index;
            Object value;
            String type;
    }

    /**
     * Operators are pasted into the SQL text rather than bound, so only these seven are let
     * through. Surrounding spaces are removed, so " >= " becomes ">=". Anything else, including an
     * empty string, throws IllegalArgumentException.
     */
    private static String comparisonOperator(String operator)
    {
    	String op = operator.trim();
    	if (op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals("<")
    			|| op.equals(">") || op.equals("<=") || op.equals(">=")) {
    		return op;
    	}
    	throw new IllegalArgumentException("Unsupported operator: " + operator);
    }

    /**
     * Builds one grouped count query for MySQL and returns a row per process key and model
     * version, plus a grand total. Placeholders are bound in the order their clauses appear in the
     * SQL text. That order is: custom fields, match string, statuses, model keys and versions,
     * then dates. Adding or moving a filter means moving its bind code to the same position.
     */
    public ModelInstancesContainer getInstanceCountsMySQL(IData pipeline)
    {
    	int paramCount = 1;
	    PreparedStatement ps = null;
        ModelInstancesContainer mic = new ModelInstancesContainer();
		List<InstanceCountData> modelInstances = new LinkedList<InstanceCountData>();
		try{
			
	      final String match = ValuesEmulator.getString(pipeline, "matchString");    
	      final Map modelIdMap = (Map)ValuesEmulator.get(pipeline, "processKey");	 
	      final int [] status = (int[]) ValuesEmulator.get(pipeline, "status");      
	      Long fromDate = (Long) ValuesEmulator.get(pipeline, "fromDate");   
	      Long toDate  = (Long) ValuesEmulator.get(pipeline, "toDate");
      	  final String range = ValuesEmulator.getString(pipeline, "range");
      	  final boolean filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterBy");
	      final com.wm.util.Table customData = (com.wm.util.Table) ValuesEmulator.get(pipeline, "customData");  
	      final boolean isAnd = ValuesEmulator.getBoolean(pipeline, "isAnd");        
	      int maxRows = ValuesEmulator.getInt(pipeline, "maxRows");      
	      int pageNumber = ValuesEmulator.getInt(pipeline, "pageNumber");     
	      int pageSize = ValuesEmulator.getInt(pipeline, "pageSize");  
	      	
	      String userName = Service.getUser().getName();
	      List<ParameterInfo> customFields = new LinkedList<ParameterInfo>();

	      List<String> allowedProcessModelIds = null;
	     
	      // are we using DLS filters?
	      boolean useDLS = Permissions.isDLSEnabled(userName);

	      String customClause = "";
	      String countSelect = "";
	      String whereClause = "";
	      
	      // do we have an empty list? If the user doesn't have rights to anything, 
	      // they should get no data.
	      if( useDLS )
	      {
	         allowedProcessModelIds = Permissions.getFilterSetting(userName, "modelFilter");
	         // A user with DLS enabled but no allowed models gets an empty result, not an
	         // unfiltered one.
	         if( allowedProcessModelIds.size() == 0 )
	         {
	            return new ModelInstancesContainer();
	         }
	      }
	      
	      List<String> whereSet = new LinkedList<String>();
	      boolean addingCustom = false;
	   
	      String wheres = "";
	      StringBuffer whereString = new StringBuffer();
	      String delim = "";
	      
	      // Each custom row always adds a FIELDALIAS condition, then at most one value condition.
	      // All of them are ANDed inside a single DISTINCT INSTANCEID subquery.
	      if (customData != null && customData.getRowCount() > 0) {
		   	  addingCustom = true;
		      for (int i = 0; i < customData.getRowCount(); i++) {
		           final Values row = customData.getRow(i);	                               
		           final String fieldAlias = (String)row.getValue("fieldAlias");
		           String fieldType = (String)row.getValue("fieldType");
		           String operator = (String)row.getValue("fieldOp");
		           String value = (String)row.getValue("fieldValue");
		                
		           wheres = " FIELDALIAS = ? ";
		           whereSet.add(wheres);
		           customFields.add(new ParameterInfo(0, fieldAlias, "string"));
		  
		           if(value == null) {
		        	   value  = "";
		           }
		           
		           if(fieldType == null) {
		        	   fieldType = "";
		           }
		           
		           if(operator == null) {
		        	   operator = "";
		           }
		           
		           // Missing value, type and operator become empty strings, so the comparisons
		           // below never see null. An empty operator matches no String branch.
		           value = value.trim();
		               
		           if(fieldType.equalsIgnoreCase("String")) {     
		        	   if(operator.equalsIgnoreCase("Contains")) {
		        		   wheres = " UPPER(STRINGVALUE) LIKE ? ";
		        		   whereSet.add(wheres);
			               // A value of "abc" is bound as "%ABC%". STRINGVALUE is upper-cased too,
			               // so the match ignores case.
			               customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));
		        	   }
		        	   
		        	   if(operator.equals("=")) {
		        		   wheres = " UPPER(STRINGVALUE) = ? ";
		        		   whereSet.add(wheres);
			               customFields.add(new ParameterInfo(0, value.toUpperCase(), "string"));		        		
		        	   }
		        	   
			           if(operator.equalsIgnoreCase("NotContains")) {
			        	   wheres = " UPPER(STRINGVALUE) NOT LIKE ? ";
			        	   whereSet.add(wheres);
			               customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));			        	   
			           }			               
		           } 
		           else if(fieldType.equalsIgnoreCase("Date")) {
		                   
		        	   // A date value that contains a space adds no date condition at all. Only
		        	   // the alias condition is kept for that row.
		        	   if(value.indexOf(' ') == -1) {

		        		   if(operator.equals("=")) {
		                       wheres = "DATEVALUE BETWEEN " + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   } else if(operator.equals("!=")) {
		   
		                       wheres = " DATEVALUE NOT BETWEEN " + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   } else {
		                       wheres = " DATEVALUE " + comparisonOperator(operator) + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   }
		        	   }
		           } 
		           else if(fieldType.equalsIgnoreCase("Number")) {
		        	   wheres = " NUMBERVALUE " +comparisonOperator(operator)+ " ? ";
		        	   whereSet.add(wheres);
			           // A non-numeric value throws NumberFormatException here, which ends the
			           // whole query.
			           customFields.add(new ParameterInfo(0, Double.valueOf(value), "number"));
		           }
		      }
	      }

	      if (addingCustom) {
	    	  // The first condition gets no prefix and each later one is preceded by " AND ".
	    	  for(int i = 0; i < whereSet.size(); i++)
	          {
		          whereString.append(delim).append(whereSet.get(i).toString());
		          delim = " AND ";

	          }

	    	  customClause = " , " + CUSTOM_WITH_CLAUSE_MYSQL + whereString + " ) " + END_CUSTOM_WITH_CLAUSE_MYSQL + " ";
         
	      }	//end: if (addingCustom) 
	      
	      // The list and buffer are reused for the outer WHERE conditions. Custom conditions
	      // already live in customClause.
	      whereSet.clear();

	      whereString = new StringBuffer();

	      // Look for the matching string in the process label, description, instance id or custom id
	      if( match != null && match.length() > 0 )
	      {
	         // This has four placeholders, bound later in the same order. The instance id is
	         // compared exactly, while the other three use upper-cased LIKE.
	         wheres = "(UPPER(PD.PROCESSLABEL) LIKE ? or UPPER(PD.DESCRIPTION) LIKE ? or (P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?))";
	         whereSet.add(wheres);
	      }

	      // Set the status id's if we have a list
	      if( status != null && status.length > 0 )
	      {
	    	 InList il = MonitorUtil.createInListAsParams(status);
            if( !il.isEmpty() )
            {
               wheres = " P.STATUS IN " + il;
               whereSet.add(wheres);        		 
            }
	         
	      }

	      /* The ModelIdMap has the process modelId as the key and an array of 
	       * associated version ids. If the Map is emtpy, then get instance data
	       * for any process model id. If the version id list for the ModelId is empty
	       * then get all versions for the particular process.
	       */
	      if( modelIdMap != null && modelIdMap.size() > 0 )
	      {
		       Set<String> modelIds = modelIdMap.keySet();
		       List<String> wclauses = new LinkedList<String>();
		       String wclause = "";
		       for(String s:modelIds)
		       {
		             String [] vs = (String[])modelIdMap.get(s);
		             String w = " P.PROCESSKEY= ? ";           
		             if(vs != null && vs.length > 0)
		             {
		           	     w += " AND ";
                		 // inlist modelversion						
                		 InList il = MonitorUtil.createInListAsParams(vs);
                		 w += " P.MODELVERSION IN " + il;
		             }
		             wclauses.add(w);
		       }
		       //close the whereClause 
		       wclause = " ( ";
		       for(int i = 0; i < wclauses.size(); i++)
		       {
			       if(i == wclauses.size()-1) {
			           wclause += (String)wclauses.get(i) + " ) ";		    	   
			       } else {
			           wclause += (String)wclauses.get(i) + " OR ";			    	   
			       }
		       }
		       whereSet.add(wclause);		   	   
	      }

	      // If DLS is enabled, then restrict to the allowed list of ModelIds for this user. 
	      if( useDLS )
	      {
	         // if all or include all, don't restrict
	         if( !allowedProcessModelIds.contains("All Processes") &&
           		!allowedProcessModelIds.contains("INCLUDEALL") )
	         {
	            // only add the filter if we have values
           	    if( allowedProcessModelIds.size() > 0 )
	            {
            		String [] modelIdArray = allowedProcessModelIds.toArray(new String[0]);
            		InList il = MonitorUtil.createInList(modelIdArray);
            		if( !il.isEmpty() )
            		{
                		wheres = " P.PROCESSKEY IN " +  il;
                		whereSet.add(wheres);            			
            		}
	            }
	         }
	      }

	      // range specified, create the range and use those values
	      if( range != null && range.length() != 0 )
	      {
	         // A named range replaces any fromDate and toDate taken from the pipeline.
	         Range rangedt = MonitorUtil.createDateRangeString(range);

	         fromDate = (Long)rangedt.getBegin().getValue();
	         toDate = (Long)rangedt.getEnd().getValue();
	      }

	      // add starttime filter
	      if( !filterOnLast )
	      {
	         if( fromDate > 0 )
	         {
	             wheres = " P.FIRSTTIME >  ? ";
	             whereSet.add(wheres);
	         }
	         if( toDate > 0 )
	         {
	             wheres = " P.FIRSTTIME < ? ";
	             whereSet.add(wheres);
	         }
	      }
	      else
	      {
	         if( fromDate > 0 )
	         {
	            wheres = " P.AUDITTIMESTAMP > ? ";
		        whereSet.add(wheres);      
	         }
	         if( toDate > 0 )
	         {
	            wheres = " P.AUDITTIMESTAMP < ? ";
		        whereSet.add(wheres);       
	         }
	      }

	      //Build the where clause string
	      delim = " AND ";
	      // Every condition here gets a leading " AND " because WHERE_CLAUSE already has a
	      // condition.
	      for(int i = 0; i < whereSet.size(); i++)
	      {
		      whereString.append( delim).append(whereSet.get(i).toString());
	      }

	      String processWhereJoinClause;
	      //associate process with it's metadata
	      processWhereJoinClause = " AND PD.PROCESSKEY=P.PROCESSKEY AND PD.MODELVERSION=P.MODELVERSION ";
	      whereClause  = WHERE_CLAUSE + whereString +  " " + processWhereJoinClause;

	      String fullQuery = COUNT_SELECT_CLAUSE_MYSQL;
	      // The custom subquery is joined in as table CF. It must be tied to P by instance id or
	      // every process row would pair with every CF row.
	      if(addingCustom) {
		 	  // Using full custom Table, include custom clause
		 	  fullQuery += customClause;
		 	  whereClause += " AND CF.INSTANCEID = P.INSTANCEID ";
	      }

	      // Add rest of query
	      fullQuery += whereClause + GROUP_CLAUSE;
	      
	      Debug.logDebugPlus(4,0,119, "Query is: " + fullQuery.toString());
	      ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), fullQuery);
	      // paramCount starts at 1 because JDBC placeholders are numbered from 1.
	      ps.clearParameters();
	      //set the paramters for the custom fields
	      for (ParameterInfo p : customFields) {
	         String s = p.getType();
	         if(s.equalsIgnoreCase("string")) {
	         	ps.setString(paramCount++, (String)p.getValue());
	         } else if (s.equalsIgnoreCase("number")) {
	         	ps.setDouble(paramCount++, ((Double)p.getValue()).doubleValue());
	    	 }
	      }

	      if( match != null && match.length() > 0 )
	      {  
	         // These are the four match placeholders in clause order: label, description, instance
	         // id, custom id.
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");

	         ps.setString(paramCount++, match.trim());
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");
	      }
	      if( status != null && status.length > 0 )
	      {
	         for(int i = 0; i < status.length; i++)
	         {
	            ps.setInt(paramCount++, status[i]);
	         }
	      }
	      if( modelIdMap != null && modelIdMap.size() > 0 )
	      {
	         Set<String> keys = modelIdMap.keySet();

	         for(String k:keys)
	         {
	            ps.setString(paramCount++, k);
	            String [] vs = (String[])modelIdMap.get(k);
	            if(vs != null && vs.length > 0)
	            {
	    	       for(int i = 0; i < vs.length; i++)
	    	       {
	                ps.setString(paramCount++, vs[i]);
	    	       }
	            }
	         }
	      }
	      // Dates are bound last because their clauses are added last.
	      if( fromDate > 0 )
	      {
	        ps.setTimestamp(paramCount++, new Timestamp(fromDate), gmtCalendar);
	      }
	      
	      if( toDate > 0 )
	      {
	        ps.setTimestamp(paramCount++, new Timestamp(toDate), gmtCalendar);
	      }
			
		  long start = System.currentTimeMillis();
	  	  Debug.logDebugPlus(4,0,120, "Before counts query time millis: " + start);
	  	  
	  	  ResultSet rs = null;
	  	  rs = ps.executeQuery();
	  				
		  long end = System.currentTimeMillis() - start;
		  Debug.logDebugPlus(4,0,120, "After Counts query time millis: " + end);
		  
		  Debug.logDebugPlus(4,0,120, "Results = "+rs);
		  int running = 0;
		  int completed = 0;
		  int needsAttention = 0;
		  int interrupted  = 0;
		  int canceled = 0;
		  int terminated = 0;
		  int suspended = 0;
		  int total = 0;
		  int r = 0;
		  int c = 0;
		  int n = 0;
		  int i = 0;
		  int cl = 0;
		  int t = 0;
		  int s = 0;
		  String currentKey = null;
		  String currentVersion = null;
		  String currentLabel = null;
		  String currentPath = null;
					
		  // Each row is one process key and version group. The per-status counts are also added
		  // into the running totals below.
		  while(rs.next())
		  {
			  total = rs.getInt("TOTALINSTANCES");
			  running = rs.getInt("RUNNING");
			  needsAttention = rs.getInt("NEEDSATTENTION");
			  interrupted  = rs.getInt("INTERRUPTED");
			  suspended = rs.getInt("SUSPENDED");
			  canceled = rs.getInt("CANCELED");
			  completed = rs.getInt("COMPLETED");		
			  terminated = rs.getInt("TERMINATE");
			  currentKey = rs.getString("PROCESSKEY");
			  currentVersion = rs.getString("MODELVERSION");
			  currentLabel = rs.getString("PROCESSLABEL");
			  currentPath = rs.getString("PROCESSPATH");
  
			  InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion,
			    currentPath, total, running, completed, needsAttention, canceled, interrupted, suspended, terminated);

			  InstancesContainer ic = new InstancesContainer();
			  ic.setInstanceCountData(icd);
			  mic.addContainer(ic);

			  r += running;
			  c += completed;
			  cl += canceled;
			  t += terminated;
			  s += suspended;
			  n += needsAttention;
			  i += interrupted; 
		  }
		  // The grand total is the sum of the seven status counts, not a sum of TOTALINSTANCES.
		  int tl = r + c + cl + n + i + s + t;
	
		  // Null label, key, version and path mark this entry as the overall summary, not a single
		  // model.
		  InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r,c,n,cl,i, s, t);
		  mic.setInstanceCount(icd);			
	
		} catch (Exception e) {
			Debug.logError(910,119,e.toString() );
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));   
	 
			// Errors are logged and wrapped with message 910.
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));			
		} finally {
			try {
				if(ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch(SQLException e1) {
				 Debug.logDebugPlus(4,0,119, e1.getLocalizedMessage());		
			}
			// always hand back the container; errors have already been logged
			return mic;
		}	
    }
    
    /**
     * These are shared static state for every instance of the class.
     */
    static Table tblVersion = new Table("WMPROCESSDEFINITION");
    static Query queryVersion = null;
    static Query queryResubmit = null;
    private static List<Table> customDataTables = new LinkedList<Table>();

    /**
     * Status 106 is used as given here. Rows are grouped by every selected error column, so each
     * distinct error row is returned once. PROCESSKEY also fills the label and path columns.
     */
    private static final String GET_NEW_ERRORS_FOR_USER_BY_TIMESTAMP =
            "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE ,PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH,PE.STEPID AS STEPLABEL  FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";
    
    /**
     * This has the same filter and grouping as the query above but selects only the key. Its row
     * count matches that query.
     */
    private static final String GET_NEW_ERRORS_FOR_USER_BY_TIMESTAMP_COUNT =
        "SELECT PR.PROCESSKEY FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

    
    
    /**
     * This mirrors the new-errors query but selects errors before the timestamp instead of after
     * it.
     */
    private static final String GET_ERRORS_HISTORY_FOR_USER_BY_TIMESTAMP =
        "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE ,PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH,PE.STEPID AS STEPLABEL  FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP < ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";
    
}//end: class Instance
