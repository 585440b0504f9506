package com.wm.monitor.app;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ReportAccess;
import com.wm.monitor.db.ReportModelComparator;
import com.wm.monitor.db.ReportStepComparator;
import com.wm.monitor.db.querygeneration.InList;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class delegates the processing of report requests to the monitor db layer,
 * converting id strings to InLists and report date strings to epoch values.
 */
public class Report {
	
	/**
	 * Stays null if the constructor below throws, so every report method then fails with a
	 * NullPointerException, which it wraps in a MonitorException.
	 */
	private static ReportAccess _ra = null;
	
	static { 
			// Runs once when the class loads. A failure is only logged, so the class still loads
			// and the error shows up later at the first report call.
			try {
				_ra = new ReportAccess();
			} 
			catch (Exception e) {
				Debug.logCritical(842, 120, e);
				Debug.logDebugPlus(4, 842, 120, Debug.stackTraceToString(e));
			}
	}
	
/**
 * This API returns Model details for a rule_id
 * @param modelID rule_id
 * @param locale locale for the report
 * @return BasicList
 * @throws MonitorException
 */
	public static BasicList getModelDetail(int modelID, Locale locale) throws MonitorException {
		// Every checked or runtime failure from the access layer comes back to the caller as a
		// MonitorException.
		BasicList bl = null;
		try {
			bl = _ra.getModelDetail(modelID, locale);
			Debug.logDebugPlus(4, 843, 120, bl);
		} catch (Exception e) {
			throw new MonitorException(e);
		}
		return bl;
	} // getModelDetail
	
	/**
	 * This API returns Step details for a rule_id
	 * @param modelID rule_id
	 * @param locale locale for the report
	 * @return BasicList
	 * @throws MonitorException
	 */
		public static BasicList getStepDetail(int modelID, Locale locale) throws MonitorException {
			BasicList bl = null;
			try {
				bl = _ra.getStepDetail(modelID, locale);
				Debug.logDebugPlus(4, 844, 120, bl);
			} catch (Exception e) {
				throw new MonitorException(e);
			}
			return bl;
		} // getStepDetail

	/**
	 * Get log model summary
	 * @param modelids accepts a single id or an underscore delimited string (e.g "48_67_12").
	 * @return BasicList
	 * @throws MonitorException
	 */
		public static BasicList getModelSummary(String modelids, Locale locale) throws MonitorException {			
			BasicList bl = null;
			try {
				// A non-numeric id such as "48_x" or "abc" throws in createInList and comes back
				// as a MonitorException. A null or empty string passes a null InList on.
				InList modelIDList = createInList(modelids);
				bl = _ra.getModelSummary(modelIDList, locale);
				Debug.logDebugPlus(4, 845, 120, bl);
			} catch(Exception e){
				throw new MonitorException(e);
			}
			return bl;
		} // getModelSummary
/**
 * Get a Report Model Summary
 * @param modelids accepts an integer array.
 * @return BasicList
 * @throws MonitorException
 */
	public static BasicList getModelSummary(Integer[] modelids, Locale locale) throws MonitorException {			
		BasicList bl = null;
		try {
			InList modelIDList = MonitorUtil.createInList(modelids);
			bl = _ra.getModelSummary(modelIDList, locale);
			Debug.logDebugPlus(4, 845, 120, bl);
		} catch(Exception e){
			throw new MonitorException(e);
		}
		return bl;
	} // getModelSummary

	/**
	 * Gets the model list; duplicated model names get their deployment epoch appended.
	 * @return BasicList
	 * @throws MonitorException
	 */
	public static BasicList getModelList() throws MonitorException {		
		// Duplicate names are labelled with their deployment epoch so each entry can be told
		// apart. Every row that shares a name is relabelled, including the first one, not only the
		// later copies.
		BasicList bl = null;
		try {
			bl = _ra.getModelList();
			HashMap nameCache = new HashMap();
			HashMap duplicateCache = new HashMap();
			// collect the model names that occur more than once
			while (bl.next()) {
				Object[] array = bl.getRow();
				String cacheName = (String) array[bl.getIndex("MODEL_NAME")];
				if (nameCache.containsKey(cacheName))
					duplicateCache.put(cacheName, null);
				else
					nameCache.put(cacheName, null);
			} // while
			
			// append the deployment epoch to each duplicated model name
			bl.beforeFirst();
			while (bl.next()) {
				Object[] array = bl.getRow();
				String cacheName = (String) array[bl.getIndex("MODEL_NAME")];
				// For two rows named "Order" with epoch strings e1 and e2, both become "Order
				// (e1)" and "Order (e2)", while a name that occurs once is left unchanged.
				if (duplicateCache.containsKey(cacheName)) {
					String epoch = (String) array[bl.getIndex("DEPL_EPOCH_STRING")];
					cacheName = cacheName + " (" + epoch + ")";
					array[bl.getIndex("MODEL_NAME")] = cacheName;
					// The changed row is removed and added again rather than edited in place.
					bl.remove();
					bl.addRow(array);
				} // if
			} // while
			// Rewinds the list so the caller can iterate from the first row.
			bl.beforeFirst();
			Debug.logDebugPlus(4, 846, 120, bl);
		} catch(Exception e){
			throw new MonitorException(e);
		}
		return bl;
	} // getModelList
/**
 * Get a step list
 * @param modelids
 * @return BasicList
 * @throws MonitorException
 */
	public static BasicList getStepList(String modelids) throws MonitorException {		
		BasicList bl = null;
		try {
			InList modelIDList = createInList(modelids);
			bl = _ra.getStepList(modelIDList);
			Debug.logDebugPlus(4, 847, 120, bl);
		} catch(Exception e){
			throw new MonitorException(e);
		}
		return bl;
	} // getStepList
	/**
	 * Get a user list
	 * @return BasicList
	 * @throws MonitorException
	 */
		public static BasicList getUserList() throws MonitorException {		
			BasicList bl = null;
			try {
				bl = _ra.getUserList();
				Debug.logDebugPlus(4, 848, 120, bl);
			} catch(Exception e){
				throw new MonitorException(e);
			}
			return bl;
		} // getUserList	
	/**
	 * Get a role list
	 * @return BasicList
	 * @throws MonitorException
	 */
		public static BasicList getRoleList() throws MonitorException {		
			BasicList bl = null;
			try {
				bl = _ra.getRoleList();
				Debug.logDebugPlus(4, 849, 120, bl);
			} catch(Exception e){
				throw new MonitorException(e);
			}
			return bl;
		} // getRoleList	
	
/**
 * Get details which are step specific given the instance_ID and iteration
 * @param instance_ID
 * @param iteration
 * @return BasicList
 * @throws MonitorException
 */
		public static BasicList getInstanceStepDetail(String instance_ID, int iteration, Locale locale) throws MonitorException {
			BasicList bl = null;
			try {
				bl = _ra.getInstanceStepDetail(instance_ID, iteration, locale);
				Debug.logDebugPlus(4, 850, 120, bl);
			} catch (Exception e) {
				throw new MonitorException(e);
			}
			return bl;
		} // getInstanceStepDetail

	/**
	 * Get report of logs according to specified model, status, and time period.
	 * @param modelID rule_id
	 * @param status
	 * @param aggregation
	 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
	 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
	 * @param range
	 * @return BasicList
	 * @throws MonitorException
	 */
		public static BasicList getInstanceList(int modelID, int status, int aggregation, int logs, String fromDate, String toDate, String range, Locale locale) throws MonitorException {
			
			BasicList bl = null;
			try {
				
				Long todate = null;
				Long fromdate = null;
				// A null or empty date becomes 0. Any other string must be accepted by
				// parseDateReports, otherwise the call fails with a MonitorException.
				if(toDate == null || toDate.length() == 0){
					todate = new Long(0L);
				} else {
					todate = MonitorUtil.parseDateReports(toDate);
				}
				
				if(fromDate == null || fromDate.length() == 0){
					fromdate = new Long(0L);
				} else {
					fromdate = MonitorUtil.parseDateReports(fromDate);
				}
					
				// get the basic list
				bl = _ra.getInstanceList(modelID, status, aggregation, logs, fromdate, todate, range, locale);
				Debug.logDebugPlus(6, 851, 120, bl);
			} catch (Exception e) {
				throw new MonitorException(e);
			}
			
			return bl;
		} // getInstanceList
	
	
	/**
	 * Unlike getInstanceList, the dates arrive already as epoch values, so 0 is not substituted
	 * here. The caller decides what any value means.
	 */
	public static BasicList getWSInstanceList(int modelID, int status, int aggregation, int logs, long fromDate, long toDate, String range, Locale locale) throws MonitorException {	
		BasicList bl = null;
		try {
			bl = _ra.getWSInstanceList(modelID, status, aggregation, logs, new Long(fromDate), new Long(toDate), range, locale);
			Debug.logDebugPlus(6, 851, 120, bl);
		} catch (Exception e) {
			throw new MonitorException(e);
		}	
		return bl;
	}
	/**
	 * Get summary of logs according to specified models and time period.
	 * @param ruleids single rule_id or underscore delimited rule_ids
	 * @param aggregation
	 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
	 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
	 * @param range
	 * @return TreeMap of summary log of one or more models and their logs.
	 * @throws MonitorException
	 */
		public static TreeMap getInstanceSummary(String ruleids, int aggregation, String fromDate, String toDate, String range, Locale locale) throws MonitorException {
			// Entries are ordered by the locale-aware model comparator. If that comparator treats
			// two keys as equal, putAll keeps only one entry for them.
			TreeMap tm = new TreeMap(new ReportModelComparator(locale));
			try {
				InList ruleidList = createInList(ruleids);

				Long todate = null;
				Long fromdate = null;
				if(toDate == null || toDate.length() == 0)
					todate = new Long(0L);
				else
					todate = MonitorUtil.parseDateReports(toDate);
				if(fromDate == null || fromDate.length() == 0)
					fromdate = new Long(0L);
				else
					fromdate = MonitorUtil.parseDateReports(fromDate);
					
				// get the summary instance set
				HashMap summaryMap = _ra.getInstanceSummarySet(ruleidList, aggregation, fromdate, todate, range, locale);
				// Copies the unordered HashMap into the sorted map, so the caller always gets
				// entries in comparator order.
				tm.putAll(summaryMap);
				Debug.logDebugPlus(4, 852, 120, summaryMap);
			} catch (Exception e) {
				throw new MonitorException(e);
			}
			
			return tm;
		} // getInstanceSummary
	
		
/**
 * Get summary of logs according to specified models and time period.
 * @param ruleids array of rule_ids
 * @param aggregation
 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
 * @param range
 * @return TreeMap of summary log of one or more models and their logs.
 * @throws MonitorException
 */
	public static TreeMap getInstanceSummary(Integer[] ruleids, int aggregation, String fromDate, String toDate, String range, Locale locale) throws MonitorException {
		// Same ordering and key-collapse rule as the String overload. Only the way the ids are
		// turned into an InList differs.
		TreeMap tm = new TreeMap(new ReportModelComparator(locale));
		try {
			InList ruleidList = MonitorUtil.createInList(ruleids);

			Long todate = null;
			Long fromdate = null;
			if(toDate == null || toDate.length() == 0)
				todate = new Long(0L);
			else
				todate = MonitorUtil.parseDateReports(toDate);
			if(fromDate == null || fromDate.length() == 0)
				fromdate = new Long(0L);
			else
				fromdate = MonitorUtil.parseDateReports(fromDate);
				
			// get the summary instance set
			HashMap summaryMap = _ra.getInstanceSummarySet(ruleidList, aggregation, fromdate, todate, range, locale);
			tm.putAll(summaryMap);
			Debug.logDebugPlus(4, 852, 120, summaryMap);
		} catch (Exception e) {
			throw new MonitorException(e);
		}
		
		return tm;
	} // getInstanceSummary
	
	/**
	 * Get report of step logs according to specified model and time period.
	 * @param modelID rule_id
	 * @param aggregation
	 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
	 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
	 * @param range
	 * @return TreeMap of step summaries
	 * @throws MonitorException
	 */
		public static TreeMap getStepSummary(int modelID, int aggregation, String fromDate, String toDate, String range, Locale locale) throws MonitorException {
			// Steps are ordered by the locale-aware step comparator. Keys that it treats as equal
			// collapse to a single entry.
			TreeMap tm = new TreeMap(new ReportStepComparator(locale));
			try {

				Long todate = null;
				Long fromdate = null;
				if(toDate == null || toDate.length() == 0)
					todate = new Long(0L);
				else
					todate = MonitorUtil.parseDateReports(toDate);
				if(fromDate == null || fromDate.length() == 0)
					fromdate = new Long(0L);
				else
					fromdate = MonitorUtil.parseDateReports(fromDate);
					
				HashMap passMap = _ra.getStepSummarySet(modelID, aggregation, fromdate, todate, range, locale);
				tm.putAll(passMap);
				Debug.logDebugPlus(4, 853, 120, passMap);
			} catch (Exception e) {
				throw new MonitorException(e);
			}
			
			return tm;
		} // getStepSummary	
		
		/**
		 * Get user summary according to specified models, steps, users, roles and time period.
		 * @param modules single id or underscore delimited ids
		 * @param aggregation
		 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
		 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
		 * @param range
		 * @return Vector
		 * @throws MonitorException
		 */
			public static Vector getUserSummary(String modules, int aggregation, String fromDate, String toDate, String range, String steps, String users, String roles, Locale locale) throws MonitorException {
				Vector vector = null;
				try {		
					// Each id string may be a single id, an underscore-delimited list, or null or
					// empty, which gives a null InList for that filter.
					InList moduleIDList = createInList(modules);
					
					// create the InLists for the step, user and role filters.
					InList stepIDList = createInList(steps);
					InList userIDList = createInList(users);
					InList roleIDList = createInList(roles);
					
					Long todate = null;
					Long fromdate = null;
					if(toDate == null || toDate.length() == 0)
						todate = new Long(0L);
					else
						todate = MonitorUtil.parseDateReports(toDate);
					if(fromDate == null || fromDate.length() == 0)
						fromdate = new Long(0L);
					else
						fromdate = MonitorUtil.parseDateReports(fromDate);
					
					vector = _ra.getUserSummarySet(moduleIDList, aggregation, fromdate, todate, range, stepIDList, userIDList, roleIDList, locale);
					
					Debug.logDebugPlus(4, 854, 120, vector);
				} catch (Exception e) {
					throw new MonitorException(e);
				}
				
				return vector;
			} // getUserSummary
			
/**
 * Get user summary according to specified models, steps, users, roles and time period.
 * @param modules array of ids
 * @param aggregation
 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
 * @param range
 * @return Vector
 * @throws MonitorException
 */
	public static Vector getUserSummary(Integer[] modules, int aggregation, String fromDate, String toDate, String range, Integer[] steps, Integer[] users, Integer[] roles, Locale locale) throws MonitorException {
		Vector vector = null;
		try {		
			// Array form of the String overload. The ids go straight to MonitorUtil.createInList
			// without any underscore parsing.
			InList moduleIDList = MonitorUtil.createInList(modules);
			
			// create the InLists for the step, user and role filters.
			InList stepIDList = MonitorUtil.createInList(steps);
			InList userIDList = MonitorUtil.createInList(users);
			InList roleIDList = MonitorUtil.createInList(roles);
			
			Long todate = null;
			Long fromdate = null;
			if(toDate == null || toDate.length() == 0)
				todate = new Long(0L);
			else
				todate = MonitorUtil.parseDateReports(toDate);
			if(fromDate == null || fromDate.length() == 0)
				fromdate = new Long(0L);
			else
				fromdate = MonitorUtil.parseDateReports(fromDate);
			
			vector = _ra.getUserSummarySet(moduleIDList, aggregation, fromdate, todate, range, stepIDList, userIDList, roleIDList, locale);
			
			Debug.logDebugPlus(4, 854, 120, vector);
		} catch (Exception e) {
			throw new MonitorException(e);
		}
		
		return vector;
	} // getUserSummary

/**
 * Get role summary according to specified models, steps, users, roles and time period.
 * @param modules single id or underscore delimited ids
 * @param aggregation
 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
 * @param range
 * @return Vector
 * @throws MonitorException
 */
	public static Vector getRoleSummary(String modules, int aggregation, String fromDate, String toDate, String range, String steps, String users, String roles, Locale locale) throws MonitorException {
		// This empty Vector is replaced by the access-layer result whenever no exception occurs.
		Vector vector = new Vector();
		try {		
				
			InList moduleIDList = createInList(modules);
			
			// create the InLists for the step, user and role filters.
			InList stepIDList = createInList(steps);
			InList userIDList = createInList(users);
			InList roleIDList = createInList(roles);
					
			Long todate = null;
			Long fromdate = null;
			if(toDate == null || toDate.length() == 0)
				todate = new Long(0L);
			else
				todate = MonitorUtil.parseDateReports(toDate);
			if(fromDate == null || fromDate.length() == 0)
				fromdate = new Long(0L);
			else
				fromdate = MonitorUtil.parseDateReports(fromDate);
					
			// The filters are passed in the same order as for getUserSummarySet: models, then date
			// range, then steps, users and roles.
			vector = _ra.getRoleSummarySet(moduleIDList, aggregation, fromdate, todate, range, stepIDList, userIDList, roleIDList, locale);
			
			Debug.logDebugPlus(4, 855, 120, vector);
		} catch (Exception e) {
			throw new MonitorException(e);
		}
			
		return vector;
	} // getRoleSummary
	
	
/**
 * Get role summary according to specified models, steps, users, roles and time period.
 * @param modules array of ids
 * @param aggregation
 * @param fromDate - the date from which to compute aggregations in string form; empty means 0.
 * @param toDate - the date to which to compute aggregations in string form; empty means 0.
 * @param range
 * @return Vector
 * @throws MonitorException
 */
	public static Vector getRoleSummary(Integer[] modules, int aggregation, String fromDate, String toDate, String range, Integer[] steps, Integer[] users, Integer[] roles, Locale locale) throws MonitorException {
		Vector vector = new Vector();
		try {		
				
			InList moduleIDList = MonitorUtil.createInList(modules);
			
			// create the InLists for the step, user and role filters.
			InList stepIDList = MonitorUtil.createInList(steps);
			InList userIDList = MonitorUtil.createInList(users);
			InList roleIDList = MonitorUtil.createInList(roles);
					
			Long todate = null;
			Long fromdate = null;
			if(toDate == null || toDate.length() == 0)
				todate = new Long(0L);
			else
				todate = MonitorUtil.parseDateReports(toDate);
			if(fromDate == null || fromDate.length() == 0)
				fromdate = new Long(0L);
			else
				fromdate = MonitorUtil.parseDateReports(fromDate);
					
			vector = _ra.getRoleSummarySet(moduleIDList, aggregation, fromdate, todate, range, stepIDList, userIDList, roleIDList, locale);
			
			Debug.logDebugPlus(4, 855, 120, vector);
		} catch (Exception e) {
			throw new MonitorException(e);
		}
			
		return vector;
	} // getRoleSummary
	
	
	/**
	 * Create an InList according to the String passed in.  If the string
	 * contains underscore characters, an Integer array is created by splitting
	 * on the underscore, and an InList is created.  Otherwise, the string
	 * itself is just used to create an int.
	 * @param set
	 * @return the InList, or null if the string is null or empty
	 */
	public static InList createInList(String set) {
		
		
		InList il = null;
		Integer[] arraySet = null;
		// "48_67_12" is split into the Integers 48, 67 and 12. Its parts must be ids that
		// createIntArray can parse.
		if(MonitorUtil.charCheck(set, "_")) {
			arraySet = MonitorUtil.createIntArray(set, "_");
			il = MonitorUtil.createInList(arraySet);
		}
		else { // if there's only one int as opposed to an array.
			// A null or empty string skips both branches and returns null, so the caller gets no
			// InList for that filter.
			if(set != null && !set.equals("")) {
				// A single id such as "48" becomes a one-element InList. Text that is not an int
				// makes the Integer constructor throw NumberFormatException, which is unchecked
				// and reaches the caller directly.
				arraySet = new Integer[] {new Integer(set)};
				il = MonitorUtil.createInList(arraySet);
			}
		}
		return il;
	}
} // class report
