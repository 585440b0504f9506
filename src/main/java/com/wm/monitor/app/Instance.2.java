package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.util.Table;
import com.wm.util.Values;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class Instance implements Constants, TableConstants
{
    /** this is our gateway to the DB */
    public static ProcessAccess _pa = null;
    /////////////////////////////////////////////////////////////////////////////////
    // generate search SQL.
    public static final BasicList generateListSQL(
            IData pipeline,
            String[] modelIDList,
            String nameInput,
            int[] statusList,
            String instanceID,
            String parentID,
            String customID,
            String dateCreated,
            Long fromdate, //TODO Use java sql Timestamp
            Long todate, //TODO Use java sql Timestamp
            String stepid,
            String userName,
            String role,
            boolean isAnd,//criteria set op in sql
            int maxRows,
            Locale locale

            )
                    throws MonitorException
    {
        // Each map records the 1-based JDBC parameter position assigned to a filter. Positions are
        // handed out from index in the order the criteria are built, so the generated SQL must
        // list its placeholders in that same order, or values will bind to the wrong columns.
        Map<String,Integer> params = new HashMap<String,Integer>();
        Map<Integer,Integer> statusInList = new HashMap<Integer,Integer>();
        Map<String,Integer> modelInList = new HashMap<String,Integer>();
        Map<Integer,String> customStringParams = new HashMap<Integer,String>();
        Map<Integer,Float> customNumberParams = new HashMap<Integer,Float>();
        // The next free parameter position. It is bumped once for every PSParameter or IN-list
        // entry added below.
        int index=1;
        initialize();
        CriteriaSet cs = new CriteriaSet();
        // When isAnd is false, the top-level criteria set is switched from its default operator so
        // that the filters are combined with OR.
        if(!isAnd)
            cs.setOperator(2);
        Query q = new Query(ProcessAccess.PROCR_SELECT_COLS);
        q.addSelectColumn(ProcessAccess.PROCRECENT_COL_AUDSTRING);
        q.addSelectColumn(ProcessAccess.PROC_COL_STATDECD);
        q.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEYDECD);
        q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
        q.addSelectColumn(ProcessAccess.PROC_COL_IITER);
        q.addSelectColumn(PROCDEF_COL_PROCLABEL);
        q.setQueryDistinct();
        // These join conditions carry no parameters and apply whatever isAnd says. They tie the
        // recent-audit row to its process row and its process definition.
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_IID, "=", ProcessAccess.PROC_COL_IID);
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "=", ProcessAccess.PROC_COL_AUDTIME);
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", PROCDEF_COL_PROCKEY);
        // Newest audit time first.
        q.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);
        //END creating FROM tables and common WHERE clause

        PreparedStatement ps = null;
        try
        {
            ////////////////////////////////////////////////////////////////////////////////////
            // Apply search filters
            ////////////////////////////////////////////////////////////////////////////////////
            if(nameInput != null && !(nameInput.equals("")))
            {
                cs.addCriterion(new Function("UPPER", PROCDEF_COL_PROCLABEL), "LIKE", new PSParameter());
                // Wrap the value for a case-insensitive substring match against UPPER(label). For
                // example, "  abc " becomes "%ABC%".
                nameInput = "%"+nameInput.trim().toUpperCase()+"%";
                params.put("nameInput", index);
                index++;
            }
            if(statusList != null && statusList.length > 0)
            {
                // One placeholder per status value, so positions index through index+length-1 are
                // consumed here.
                InList il = MonitorUtil.createInListAsParams(statusList);
                cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", il);
                for (int i = 0; i < statusList.length; i++) {
                    statusInList.put(statusList[i], index);
                    index++;
                }
            }

            if(instanceID != null && !(instanceID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_IID), "LIKE", new PSParameter());
                instanceID = "%"+instanceID.trim().toUpperCase()+"%";
                params.put("instanceID", index);
                index++;
            }
            if(parentID != null && !(parentID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROC_COL_PIID), "LIKE", new PSParameter());
                parentID = "%"+parentID.trim().toUpperCase()+"%";
                params.put("parentID", index);
                index++;
            }
            if(customID != null && !(customID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID), "LIKE", new PSParameter());
                customID = "%"+customID.trim().toUpperCase()+"%";
                params.put("customID", index);
                index++;
            }
            if(dateCreated != null && !(dateCreated.equals("")))
            {
            	 // A dateCreated value replaces any fromdate and todate passed in.
            	 Range rangedt = MonitorUtil.createDateRangeString(dateCreated);
            	 fromdate = (Long)rangedt.getBegin().getValue();
                 todate = (Long)rangedt.getEnd().getValue();
            }
            // Both date bounds sit in their own set, so they stay paired even when the outer set
            // uses OR.
            CriteriaSet dateCS = new CriteriaSet();

             // A value of 0 or less means no lower bound. The value is then shifted by
             // MonitorUtil.getLocalTime before binding.
             if(fromdate > 0) {
             fromdate = MonitorUtil.getLocalTime(fromdate);
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, ">=", new PSParameter());
                params.put("fromDate", index);
                index++;
            }

            if(todate > 0) {
             todate = MonitorUtil.getLocalTime(todate);
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "<=", new PSParameter());
                params.put("toDate", index);
                index++;
            }
            if(dateCS.getCriteriaSize() > 0) {
                cs.addCriteria(dateCS);
            }

            // Custom data, step, user and role filters apply only when exactly one model is given
            boolean custTableAdded = false;
            // Custom-field, step, user and role filters need one specific model, so they apply
            // only when exactly one model ID is given.
            if((modelIDList != null) && (modelIDList.length == 1))
            {
                String modelID = modelIDList[0];
                String[] cols = {"docName","fldName","fldType"};
                Table customTable = new Table(cols);
                try {
                    // If the custom-field definitions cannot be loaded, the error is logged and
                    // the search goes on without custom-field filters.
                    BasicList bl2 = _pa.getCustomData(modelID);
                    if((bl2 != null) && (bl2.getRowCount() > 0)) {
                        while(bl2.next()) {
                            Object[] custom = bl2.getRow();
                            String docName = (String) custom[bl2.getIndex("DOCUMENTNAME")];
                            String fieldName = (String) custom[bl2.getIndex("FIELDNAME")];
                            String fieldType = (String) custom[bl2.getIndex("FIELDTYPE")];
                            String[] row = new String[3];
                            row[0] = docName;
                            row[1] = fieldName;
                            row[2] = fieldType;
                            customTable.addRow(row);
                        }
                    }
                } catch (QueryGenerationException qge) {
                    Debug.logError(27, 119, qge.toString());
                } catch (Exception sqle) {
                    Debug.logError(27, 119, sqle.toString());
                }

                //first loop get field name and get its value
                IDataCursor pc = pipeline.getCursor();
                com.wm.monitor.db.querygeneration.Table custDataTable=null;
                ProcessAccess access = _pa;
                List<com.wm.monitor.db.querygeneration.Table> customDataTables = ProcessAccess.getCustomDataTables();
                // Make sure there is at least the default custom-data table, then pad the list so
                // it holds one table per custom-field definition.
                if(customDataTables.size()==0)
                	customDataTables.add(ProcessAccess.TBL_PROCDATA);
                if(customDataTables.size() < customTable.getRowCount()){
                	int n=customTable.getRowCount()-customDataTables.size();
                	for (int m=0;m<n ;m++){
                		 com.wm.monitor.db.querygeneration.Table custTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                		customDataTables.add(custTable);
                	}
                }
                // j counts the custom fields that actually have a search type. With AND, each one
                // gets its own PRA_STEP_LOGGED_FIELD alias, so several fields can match on the
                // same instance. With OR, all of them share the first alias.
                int j=0;//with AND, each custom criterion gets its own joined table
                for(int i=0; i < customTable.getRowCount(); i++) {
                    CriteriaSet cs2 = new CriteriaSet();
                    Values row = customTable.getRow(i);
                    String docName = (String) row.getValue("docName");
                    String fieldName = (String) row.getValue("fldName");
                    // The pipeline carries, for each field, "<doc>.<field>Select" as the search
                    // type and "<doc>.<field>Input" as the value.
                    if(pc.first(docName+"."+fieldName+"Select"))
                    {
                    	String searchType = (String) pc.getValue();
                     if (searchType!=null && !(searchType.equals("")))
                   {	
                       if (j > 0 && isAnd )
                       {           
                           custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                           q.addFromTable(custDataTable);
                       }    
                       if (j == 0)
                       {
                    	 custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                         q.addFromTable(custDataTable);
                       }
                    	pc.first(docName+"."+fieldName+"Input");
                    	String val = (String) pc.getValue();
                    	custTableAdded = true;
                    	String fieldType = (String) row.getValue("fldType");
                    	Column colFldName = new Column(custDataTable, "FIELDNAME");
                    	Column colDocName = new Column(custDataTable, "DOCUMENTNAME");
                    	Column colInstanceID = new Column(custDataTable, "INSTANCEID");
                    	// With OR, the instance join for the shared alias goes into the main WHERE
                    	// once, so it is not OR-ed away. With AND, each alias joins inside its own
                    	// criteria set.
                    	if (!isAnd && j == 0) {
                            q.addWhereCriterion(colInstanceID,
                                    "=",
                                    ProcessAccess.PROCRECENT_COL_IID);
                        } else if (isAnd) {
                            cs2.addCriterion(
                                    colInstanceID,
                                    "=",
                                    ProcessAccess.PROCRECENT_COL_IID);
                        }
                    	
                        j++;
                    	cs2.addCriterion(colFldName, "=", fieldName);
                    	cs2.addCriterion(colDocName, "=", docName);
                    	Column colFldType = null;
                    	if(fieldType.equals("String")) {
                    		colFldType = (new Column(custDataTable, "STRINGVALUE"));
                    		  if(searchType.equals("Contains")) {
                    		  cs2.addCriterion(new Function("UPPER", colFldType), "LIKE",
                        	  new PSParameter());
                    		  // Contains and NotContains compare in upper case with wildcards. The
                    		  // "=" case keeps the original case and only trims.
                    		  customStringParams.put(index, "%"+val.trim().toUpperCase()+"%");
                    		  index++;
                    		  }
                    		  if(searchType.equals("=")){
                    		  cs2.addCriterion(colFldType, "=", new PSParameter());
                    		  customStringParams.put(index, val.trim());
                    		  index++;
                    		  }
                    		  if(searchType.equals("NotContains")) {
                    		  cs2.addCriterion(new Function("UPPER", colFldType), "NOT LIKE",
                               	  new PSParameter());
                    		  customStringParams.put(index, "%"+val.trim().toUpperCase()+"%");
                    		  index++;
                    		  }
                    	}
                    	    else if (fieldType.equals("Date")){
                    		    
                    		    colFldType = (new Column(custDataTable, "DATEVALUE"));
                    		    val=val.trim();
                    		    // only date values without a time part are used
                    		    if(val.indexOf(' ') == -1){
                    			    // For "=", the value is turned into a Range and matched with
                    			    // BETWEEN. For "!=", NOT BETWEEN is used. Other comparison
                    			    // operators compare against a single DateTime. Date values are
                    			    // put inline rather than bound, so they use no index.
                    			    if(searchType.equals("="))
                    			    cs2.addCriterion(colFldType,"BETWEEN",new Range(val.trim()));
                    			    else if(searchType.equals("!="))
                    				cs2.addCriterion(colFldType,"NOT BETWEEN",new Range(val.trim()));
                    			    else if(isComparisonOperator(searchType))
                    			    cs2.addCriterion(colFldType,searchType,new DateTime(val.trim()));
                    		    }
                    	}
                    	else if(fieldType.equals("Number")) {
                    		colFldType = (new Column(custDataTable, "NUMBERVALUE"));
                    		    // A value that is not a number throws here. The outer catch
                    		    // reports it as a MonitorException.
                    		    Float numberValue = new Float(val.trim());
                    		    if(isComparisonOperator(searchType)) {
                    		        cs2.addCriterion(colFldType,searchType,new PSParameter());
                    		        customNumberParams.put(index, numberValue);
                    		        index++;
                    		    }
                    	}
                    	// Fields whose search type matched no branch add an empty set, which is
                    	// skipped.
                    	if(cs2.getCriteriaSize() > 0) {
                            cs.addCriteria(cs2);
                        }
                        }
                    }
                }
                boolean addTable = false;
                if(stepid != null  && !(stepid.equals("")) )
                {
                    cs.addCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=", new PSParameter());
                    stepid = stepid.trim();
                    params.put("stepId", index);
                    index++;
                    addTable = true;
                }
                if(userName != null && !(userName.equals("")))
                {
                    cs.addCriterion(new Function("UPPER", ProcessAccess.PROCSTEP_COL_USERNM), "LIKE", new PSParameter());
                    userName = "%"+userName.trim().toUpperCase()+"%";
                    params.put("userName", index);
                    index++;
                    addTable = true;
                }
                if(role != null && !(role.equals("")))
                {
                    cs.addCriterion(new Function("UPPER", ProcessAccess.PROCSTEP_COL_ROLENM), "LIKE", new PSParameter());
                    role = "%"+role.trim().toUpperCase()+"%";
                    params.put("role", index);
                    index++;
                    addTable = true;
                }
                // The step table is joined only when a step, user or role filter is actually used.
                if(addTable) {
                    q.addFromTable(ProcessAccess.TBL_PROCSTEP);
                    q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                        ProcessAccess.PROCRECENT_COL_IID);
                }
            }
            if(modelIDList != null && modelIDList.length > 0)
            {
                InList il = MonitorUtil.createInListAsParams(modelIDList);
                // If custom tables were joined, the model IN list goes into the main WHERE, so an
                // OR search cannot bypass the model restriction.
                if(!il.isEmpty()) {
                	if(!(custTableAdded)){
                		cs.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
                		}
                    else{
                    	q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
                    }

		        // One position per model ID, in array order, matching the IN-list placeholders.
		        for (int i = 0; i < modelIDList.length; i++) {
                    modelInList.put(modelIDList[i], index);
                    index++;
        	}
                }

            }

            if(cs.getCriteriaSize() > 0)
            {
                q.addWhereCriteria(cs);
            }
            Debug.logDebugPlus(4, 43, 119, q.toString());
            DataSource ds = _pa.getDataSource();
            ps = new ISPreparedStatement(ds,q.toString());
            
            // Binding follows. Each filter binds only if it was given a position above.
            ps.clearParameters();
           Integer num = params.get("nameInput");
           if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), nameInput);
            Set<Integer> skeys = statusInList.keySet();
        	for(Integer k : skeys) {
        		// The map key is the status value and the map value is its position.
        		ps.setInt(statusInList.get(k), k);
            }
            num = params.get("instanceID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), instanceID);
            num = params.get("parentID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), parentID);
            num = params.get("customID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), customID);
            num = params.get("fromDate");
            if((num != null) && (num.intValue() > 0))
            	ps.setTimestamp(num.intValue(), new Timestamp(fromdate));
            num = params.get("toDate");
            if((num != null) && (num.intValue() > 0))
              	ps.setTimestamp(num.intValue(), new Timestamp(todate));
            num = params.get("stepId");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), stepid);
            num = params.get("userName");
            if((num != null) && (num.intValue() > 0))
              	ps.setString(num.intValue(), userName);
            num = params.get("role");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), role);
        Set<String> mkeys = modelInList.keySet();
        	for(String k : mkeys) {
        		ps.setString(modelInList.get(k),k);
            }
        	for(Map.Entry<Integer,String> e : customStringParams.entrySet()) {
        		ps.setString(e.getKey().intValue(), e.getValue());
        	}
        	for(Map.Entry<Integer,Float> e : customNumberParams.entrySet()) {
        		ps.setFloat(e.getKey().intValue(), e.getValue().floatValue());
        	}
        	
        	ListInfo li = null;
           // The statement is closed in finally once this returns, so getList must finish reading
           // the rows before returning.
           BasicList bl = _pa.getList(ps, li, maxRows,locale);
                return bl;
        }
        catch(Exception e)
        {
            Debug.logError(28, 119, e.toString());
            Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
            // Any failure, including bad numeric input, is logged and rethrown as a
            // MonitorException.
            throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
        }
        finally
        {
            if(ps != null) try{ps.close();}catch(SQLException se){se.printStackTrace();}
        }
    }

    /**
     * This is the set of operators accepted for Number fields and for non-range Date comparisons.
     * Any other search type adds no criterion.
     */
    private static boolean isComparisonOperator(String op)
    {
        return op.equals("=") || op.equals("!=") || op.equals("<>")
                || op.equals("<") || op.equals(">")
                || op.equals("<=") || op.equals(">=");
    }
}
