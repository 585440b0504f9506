package com.wm.monitor.app;

import com.wm.data.IData;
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
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Range;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import javax.sql.DataSource;

public class Instance implements Constants, TableConstants {

	public static ProcessAccess _pa = null;
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Builds a process-instance list query from the supplied filters, binds the collected
     * parameters and returns one page of rows. Empty or null filter strings are skipped. fromDate
     * and toDate must be non-null unless dateCreated is given, because they are unboxed below. Any
     * failure, including a malformed filter, is logged and rethrown as a MonitorException.
     */
    public final static BasicList generateListSQLWithFilter(IData pipeline, String [] procModelIDArray, 
		String procLabel, int [] procStates, String instanceID, String parentID, String customID, 
		String dateCreated, Long fromDate, Long toDate, String stepid,String userName,
		String role,boolean isAnd, String criteriaFilter, String modelCriteriaFilter,boolean isCustomIDExact, int maxRowsPerPage,Locale locale)
		throws MonitorException {

		// this map is used to store the parameter indexes of each field
		Map<String, Integer> params = new HashMap<String, Integer>();
		// The maps below store bind positions by key: the status code, model id, field name or
		// value. They are read back after the SQL is generated.
		Map<Integer, Integer> statusInList = new HashMap<Integer, Integer>();
		Map<String, Integer> modelInList = new HashMap<String, Integer>();
		Map<String, Integer> fields = new HashMap<String, Integer>();
		Map<String, Integer> values = new HashMap<String, Integer>();
		Map<String, Integer> mfields = new HashMap<String, Integer>();
		Map<String, Integer> mvalues = new HashMap<String, Integer>();
		int index = 1;
		
		// Each PSParameter added below takes the next value of index, so each index++ must sit
		// beside the criterion it belongs to. A criterion added without its index, or an index
		// taken without a criterion, shifts every later bind position by one.
		initialize();

        // helper object that contains where clause info
        final CriteriaSet cs = new CriteriaSet();
		// Operator 2 joins the top-level criteria with OR instead of the default AND.
		if (!isAnd)
        	cs.setOperator(2);

        // query object to run Proc Summary
        final Query q = new Query(_pa.PROCR_SELECT_COLS);
		q.addSelectColumn(_pa.PROCRECENT_COL_AUDSTRING);
		q.addSelectColumn(_pa.PROCRECENT_COL_STATDECD);
		q.addSelectColumn(_pa.PROCRECENT_COL_PROCKEYDECD);
        q.addSelectColumn(_pa.TBL_PROC, "PARENTINSTANCEITERATION");
		q.addSelectColumn(_pa.TBL_PROCDEF, "PROCESSLABEL");

        q.setQueryDistinct(); // select distinct

		// join ProcRecent with Proc and ProcDef
		q.addWhereCriterion(_pa.PROCRECENT_COL_IID, "=", _pa.PROC_COL_IID);
		q.addWhereCriterion(_pa.PROCRECENT_COL_AUDTIME, "=", _pa.PROC_COL_AUDTIME);
		q.addWhereCriterion(_pa.PROCRECENT_COL_PROCKEY, "=", PROCDEF_COL_PROCKEY);
        q.addOrderByColumn(_pa.PROCRECENT_COL_AUDTIME, 1);
         
		// define where clause to check for procName if specified
		PreparedStatement ps = null;
        try {
			if (procLabel != null && !procLabel.equals("")) {

				cs.addCriterion(new Function("UPPER", PROCDEF_COL_PROCLABEL), "LIKE", new PSParameter());
				// The column is wrapped in UPPER and the value is upper-cased, so the match
				// ignores case and can occur anywhere in the label. For example, " abc " becomes
				// "%ABC%".
				procLabel = "%" + procLabel.trim().toUpperCase() + "%";
				params.put("procLabel", index++);
	        }
			if (procStates != null && procStates.length > 0) {
				final InList il = MonitorUtil.createInListAsParams(procStates);
				cs.addCriterion(_pa.PROCRECENT_COL_STATUS, "IN", il);
				for(int i = 0; i < procStates.length; i++) 
					statusInList.put(procStates[i], index++);
			}
			if (instanceID != null && !instanceID.equals("")) {
	            cs.addCriterion(new Function("UPPER", _pa.PROCRECENT_COL_IID), "LIKE", new PSParameter());
				instanceID = "%" + instanceID.trim().toUpperCase() + "%";
				params.put("instanceID", index++);
			}
			if (parentID != null && !parentID.equals("")) {
	            cs.addCriterion(new Function("UPPER", _pa.PROC_COL_PIID), "LIKE", new PSParameter());
				parentID = "%" + parentID.trim().toUpperCase() + "%";
				params.put("parentID", index++);
			}
			if (customID != null && !customID.equals("")) {
				if (isCustomIDExact) {
	                // An exact custom id is bound as given, without trimming or case folding.
	                cs.addCriterion(_pa.PROCRECENT_COL_EID, "=", new PSParameter());
					params.put("customID", index++);
				}
				else {
	                cs.addCriterion(new Function("UPPER", _pa.PROCRECENT_COL_EID), "LIKE", new PSParameter());
					customID = "%" + customID.trim().toUpperCase() + "%";
					params.put("customID", index++);
				}
			}
			// A dateCreated value replaces any fromDate and toDate passed in.
			if (dateCreated != null && !dateCreated.equals("")) {
				final Range rangedt = MonitorUtil.createDateRangeString(dateCreated);
				fromDate = (Long)rangedt.getBegin().getValue();
				toDate = (Long)rangedt.getEnd().getValue();
			}
			// initializing the criteria set for dates
			final CriteriaSet dateCS = new CriteriaSet();
			// A bound of 0 or less means that side of the range is open.
			if(fromDate.longValue() > 0) {
				dateCS.addCriterion(_pa.PROCRECENT_COL_AUDTIME, ">=", new PSParameter());
				// The bound is converted with getLocalTime before it is bound with the GMT
				// calendar at the end.
				fromDate = MonitorUtil.getLocalTime(fromDate);
				params.put("fromDate", index++);
			}

			if(toDate.longValue() > 0) {
				dateCS.addCriterion(_pa.PROCRECENT_COL_AUDTIME, "<=", new PSParameter());
				toDate = MonitorUtil.getLocalTime(toDate);
				params.put("toDate", index++);
			}
			
			// adding the date criteria set into the main criteria set
			if(dateCS.getCriteriaSize() > 0)
				cs.addCriteria(dateCS);
			// get the step info
			boolean custTableAdded = false;
			// PROCSTEP is joined only when a step, user or role filter is present, so rows are not
			// multiplied by steps when the join is not needed.
			boolean addTable = false;
			// step criteria are only applied when exactly one model id is supplied
			if(procModelIDArray != null && procModelIDArray.length == 1 
				&& procModelIDArray[0] != null) {
				if (stepid != null && !stepid.equals("")) {
					cs.addCriterion(_pa.PROCSTEP_COL_STEPID, "=", new PSParameter());
					stepid = stepid.trim();
					params.put("stepID", index++);
					addTable = true;
				}
				if (userName != null && !userName.equals("")) {
					cs.addCriterion(new Function("UPPER", _pa.PROCSTEP_COL_USERNM), "LIKE", new PSParameter());
					userName = "%" +  userName.trim().toUpperCase() + "%";
					params.put("userName", index++);
					addTable = true;
				}
				if (role != null && !role.equals("")) {
					cs.addCriterion(new Function("UPPER", _pa.PROCSTEP_COL_ROLENM), "LIKE", new PSParameter());
					role = "%" + role.trim().toUpperCase() + "%";
					params.put("role", index++);
					addTable = true;
				}
				if(addTable) {
						q.addFromTable(_pa.TBL_PROCSTEP);
                        q.addWhereCriterion(_pa.PROCSTEP_COL_IID,
                                            "=",
                                            _pa.PROCRECENT_COL_IID);
				}
					
			}
			if (procModelIDArray != null && procModelIDArray.length > 0) {
				final InList il = MonitorUtil.createInListAsParams(procModelIDArray);
		        // If the in-list comes back empty, no model criterion and no bind positions are
		        // added.
		        if(!il.isEmpty()) {
					cs.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", il);
					for(int i = 0; i < procModelIDArray.length; i++)
						modelInList.put(procModelIDArray[i], index++);
		        }
			}
			// adding the operational data criterias (ProcData)
			if(criteriaFilter != null && criteriaFilter.length() > 0) {

					// The ProcData table is joined here, but the field and value matching happens
					// in the IN subqueries built below.
					q.addFromTable(_pa.TBL_PROCDATA);
        	        q.addWhereCriterion(_pa.PROCDATA_COL_IID, "=", _pa.PROCRECENT_COL_IID);
					final CriteriaSet csReturn = new CriteriaSet();
					String fieldName = null;
					String stringValue = null;
	
					// the client sent criteriaFilter as Field=Value. The below lines
					// pick each such pair and create crieterias

					criteriaFilter = criteriaFilter.replace(" and "," AND ");
					// Lowercase " and " is normalised first, so either case splits pairs. A match
					// at position 0 is not counted as a separator. For example, "a='x,y' AND b=z"
					// yields two IN subqueries on instance id.
					if(criteriaFilter.indexOf(" AND ") > 0) 
					{
						Scanner scannerAnd = new Scanner(criteriaFilter);
						scannerAnd.useDelimiter(" AND ");
	
						while(scannerAnd.hasNext()) {
							final CriteriaSet csKeyValue = new CriteriaSet();
							Scanner scannerEquals = new Scanner(scannerAnd.next());
							scannerEquals.useDelimiter("=");
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCDATA_COL_FLDALIAS, "=", new PSParameter());
							// Position of the alias parameter, which must come before the value
							// parameters of the same pair.
							fields.put(fieldName, index++);
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							// A comma at position 0 does not start a list, so the whole string is
							// bound as a single value.
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								// The listed values are ORed, so any one of them matches the
								// field.
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
									values.put(stringListValue, index++);
									csKeyValue.addCriteria(csValueList);
								}
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
							 	values.put(stringValue, index++);
							}
							// get all the instance ids of all the processes with paremeters matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCDATA);
							critQuery.addSelectColumn(_pa.PROCDATA_COL_IID);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							// Each pair becomes its own IN subquery, so all pairs must match when
							// csReturn keeps its default operator.
							csReturn.addCriterion(PROCRECENT_COL_IID, "IN", critQuery);
						}
					}
					else { // a single Field=Value pair

							// This is the same parsing as the AND branch, for one pair. Here the
							// index is reserved before the alias criterion, which is the same
							// order in practice because nothing is added in between.
							Scanner scannerEquals = new Scanner(criteriaFilter);
							scannerEquals.useDelimiter("=");
							final CriteriaSet csKeyValue = new CriteriaSet();
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							fields.put(fieldName, index++);
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCDATA_COL_FLDALIAS, "=", new PSParameter());
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
									values.put(stringListValue, index++);
									csKeyValue.addCriteria(csValueList);
								}
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
							 	values.put(stringValue, index++);
							}
							// get all the instance ids of all the processes with paremeters matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCDATA);
							critQuery.addSelectColumn(_pa.PROCDATA_COL_IID);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							csReturn.addCriterion(_pa.PROCRECENT_COL_IID, "IN", critQuery);
					}
					cs.addCriteria(csReturn);

			}

			// adding the business data criterias (ProcFilter)
			if(modelCriteriaFilter != null && modelCriteriaFilter.length() > 0) {

					// ProcFilter is matched by process key through ProcDef, not by instance id as
					// ProcData is.
					q.addFromTable(_pa.TBL_PROCFILTER);
        	        q.addWhereCriterion(_pa.PROCFILTER_COL_PROCKEY, "=", _pa.PROCDEF_COL_PROCKEY);
					final CriteriaSet csReturn = new CriteriaSet();
					String fieldName = null;
					String stringValue = null;
	
					// the client sent modelCriteriaFilter as Field=Value. The below lines
					// pick each such pair and create crieterias

					modelCriteriaFilter = modelCriteriaFilter.replace(" and "," AND ");
					// Model filters use the same "Field=Value AND ..." syntax and quote stripping
					// as operational filters, but bind into mfields and mvalues.
					if(modelCriteriaFilter.indexOf(" AND ") > 0) 
					{
						Scanner scannerAnd = new Scanner(modelCriteriaFilter);
						scannerAnd.useDelimiter(" AND ");
	
						while(scannerAnd.hasNext()) {
							final CriteriaSet csKeyValue = new CriteriaSet();
							Scanner scannerEquals = new Scanner(scannerAnd.next());
							scannerEquals.useDelimiter("=");
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCFILTER_COL_FLDNM, "=", new PSParameter());
							mfields.put(fieldName, index++);
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
									mvalues.put(stringListValue, index++);
									csKeyValue.addCriteria(csValueList);
								}
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
							 	mvalues.put(stringValue, index++);
							}
							// get the process keys of all the models with filter values matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCFILTER);
							critQuery.addSelectColumn(_pa.PROCFILTER_COL_PROCKEY);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							// The matching process keys restrict the ProcRecent rows to the models
							// whose filter values match.
							csReturn.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", critQuery);
						}
					}
					else { // a single Field=Value pair

							Scanner scannerEquals = new Scanner(modelCriteriaFilter);
							scannerEquals.useDelimiter("=");
							final CriteriaSet csKeyValue = new CriteriaSet();
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							mfields.put(fieldName, index++);
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCFILTER_COL_FLDNM, "=", new PSParameter());
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
									mvalues.put(stringListValue, index++);
									csKeyValue.addCriteria(csValueList);
								}
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
							 	mvalues.put(stringValue, index++);
							}
							// get the process keys of all the models with filter values matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCFILTER);
							critQuery.addSelectColumn(_pa.PROCFILTER_COL_PROCKEY);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							csReturn.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", critQuery);
					}
					cs.addCriteria(csReturn);

			}


			// finally adding the main criteria set into the query
			if(cs.getCriteriaSize() > 0)
			q.addWhereCriteria(cs);
		
			Debug.logDebugPlus(4, 43, 119, q.toString());

			final DataSource ds = _pa.getDataSource();
			// The parameters below are bound from the maps, not in SQL order. Their correctness
			// rests entirely on the indexes recorded while the criteria were built.
			ps = new ISPreparedStatement(ds, q.toString());
			ps.clearParameters();
			Integer num = params.get("procLabel");
			// A missing entry means that filter was not applied, so nothing is bound at that
			// position.
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), procLabel);
			Set<Integer> skeys = statusInList.keySet();
			for (Integer k: skeys) {
				ps.setInt(statusInList.get(k), k.intValue());
			}
			num = params.get("instanceID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), instanceID);
			num = params.get("parentID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), parentID);
			num = params.get("customID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), customID);
			num = params.get("fromDate");
			// Timestamps are bound with the shared GMT calendar, so the driver does not apply the
			// JVM default zone.
			if(num != null && num.intValue() > 0)	ps.setTimestamp(num.intValue(), new Timestamp(fromDate.longValue()), gmtCalendar);
			num = params.get("toDate");
			if(num != null && num.intValue() > 0)	ps.setTimestamp(num.intValue(), new Timestamp(toDate.longValue()), gmtCalendar);
			num = params.get("stepID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), stepid);
			num = params.get("userName");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), userName);
			num = params.get("role");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), role);
			Set<String> mkeys = modelInList.keySet();
			for (String k: mkeys) {
				ps.setString(modelInList.get(k), k);
			}
			Set<String> keys = fields.keySet();
			for (String k: keys) {
				ps.setString(fields.get(k), k);
			}
			keys = values.keySet();
			for (String k: keys) {
				ps.setString(values.get(k), k);
			}
			keys = mfields.keySet();
			for (String k: keys) {
				ps.setString(mfields.get(k), k);
			}
			keys = mvalues.keySet();
			for (String k: keys) {
				ps.setString(mvalues.get(k), k);
			}

			// A null ListInfo is passed to getList.
			ListInfo li = null;
			BasicList bl = _pa.getList(ps, li, maxRowsPerPage, locale);
			return(bl);
		}
		catch (final Exception e){
			Debug.logError(28, 119, e.toString());
			Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
		finally {
			if (ps != null) {
				// The statement is closed on every path. A failure on close is ignored so that it
				// does not hide the result or the original exception.
				try { ps.close(); } catch (final SQLException ignore) {}
			}
		}
	}
}
