package wm.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.query.StringQuery;
import com.wm.util.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Static service methods that read inputs from and write results to the pipeline. Most also cache
 * their results in the session, so a later call with filter "true" can show the same data again
 * without querying.
 */
public class instance {
	static final instance _instance = new instance();
	public final static String PATH = "wm.monitor.instance";

	static instance _newInstance() {
		return new instance();
	}

	static instance _cast(Object o) {
		return (instance) o;
	}

	/**
	 * Refreshes the process list and, when a modelID is given, the custom
	 * fields and step names used by the select lists in the SQL panel.
	 * 
	 * @param pipeline
	 * 
	 */
	public static final void getProcessNames(IData pipeline)
			throws ServiceException {

		// Each invoked service works on this same pipeline, so its outputs are left there for the
		// select lists.
		try {
			// so that the select lists are updated with current process names
			// and status types
			Service.doInvoke(NSName.create("pub.monitor.process.instance:getProcessList"),
					pipeline);

			// Custom fields and step names are refreshed only when a modelID is given. Custom
			// fields also need the viewCustomData permission, but step names do not.
			if (ValuesEmulator.getString(pipeline, "modelID") != null) {
				if (Permissions.getBooleanSetting(
						Service.getUser().getName(),
						"viewCustomData"))
					// so the select lists are updated with current custom
					// fields
					Service.doInvoke(NSName.create("pub.monitor.process.model:getCustomFields"),
							pipeline);

				// so the select lists are updated with current step names
				Service.doInvoke(NSName.create("pub.monitor.process.modelSteps:getStepIDNames"),
						pipeline);
			}
		} catch (Exception e) {
			Debug.logError(6, 119, e.toString());
			// The message is put in the pipeline before rethrowing, so the caller still has text
			// to show.
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(6, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getProcessNames");
		}
	}

	/**
	 * Gets detailed information about a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [i] opt - String filter
	 *            [o] - String contextID 
	 */
	public static final void getInstance(IData pipeline)
			throws ServiceException {

		try {
			String id = MonitorUtil.getRequiredParam(pipeline,
					"instanceID");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();

			IData data = null;
			// With filter "true" the instance is not read again. The data from the previous call
			// is taken from the session and stored again under the same key.
			if (filter != null && filter.equals("true")) {
				data = (IData) session.get("data");
				MonitorUtil.storeInPipeAndSession("data", data, pipeline);
				// contextID is what getInstanceErrors takes as its required input.
				ValuesEmulator.put(pipeline, "contextID",
						ValuesEmulator.get(data, "contextID"));
				// Both branches publish processSuspend as the string "true" or "false".
				ValuesEmulator.put(pipeline, "processControl", String
						.valueOf(Permissions.getBooleanSetting(
								Service.getUser().getName(),
								"processSuspend")));
			} else {
				data = Instance.getInstance(id, locale);
				MonitorUtil.storeInPipeAndSession("data", data, pipeline);
				ValuesEmulator.put(pipeline, "contextID",
						ValuesEmulator.get(data, "contextID"));
				ValuesEmulator.put(pipeline, "processControl", String
						.valueOf(Permissions.getBooleanSetting(
								Service.getUser().getName(),
								"processSuspend")));
			}
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(18, e.toString()));
			Debug.logError(119, 18, e.toString());
			MonitorUtil.rethrow(e, PATH, "getInstance");
		}
	}

	/**
	 * Gets steps of a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [i] opt - String filter 
	 */
	public static final void getInstanceSteps(IData pipeline)
			throws ServiceException {

		// Declared outside the try so the catch can log it. It is still null if the failure
		// happens before instanceID is read.
		String id = null;
		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");

			// Without viewStatus nothing is stored and no message is set. Callers then find null
			// pipeline and session entries.
			if (Permissions.getBooleanSetting(
					Service.getUser().getName(), "viewStatus")) {
				Table steps = null;
				IData data = null;
				HashMap names = null;
				HashSet cidList = null;
				HashMap stepCidList = null;
				// "multi" stores its results under keys ending in "M". The plain keys read by
				// getInstanceControl, getInstanceActivityLogs and the filter "true" branch are
				// left untouched.
				if (filter != null && filter.equals("multi")) {
					data = Instance.getInstanceSteps(id, locale, true);
					steps = (Table) ValuesEmulator.get(data, "steps");
					MonitorUtil.storeInPipeAndSession("instanceStepsM",
							steps, pipeline);
					names = (HashMap) ValuesEmulator.get(data, "stepNames");
					MonitorUtil.storeInPipeAndSession("stepNamesM",
							names, pipeline);
					stepCidList = (HashMap) ValuesEmulator.get(data,
							"stepCidList");
					MonitorUtil.storeInPipeAndSession("stepCidListM",
							stepCidList, pipeline);
					cidList = (HashSet) ValuesEmulator.get(data, "cidList");
					MonitorUtil.storeInPipeAndSession("cidListM",
							cidList, pipeline);

				} else if (filter != null && filter.equals("true")) {
					steps = (Table) session.get("instanceSteps");
					MonitorUtil.storeInPipeAndSession("instanceSteps",
							steps, pipeline);
					names = (HashMap) session.get("stepNames");
					MonitorUtil.storeInPipeAndSession("stepNames",
							names, pipeline);
					stepCidList = (HashMap) session.get("stepCidList");
					MonitorUtil.storeInPipeAndSession("stepCidList",
							stepCidList, pipeline);
					cidList = (HashSet) session.get("cidList");
					MonitorUtil.storeInPipeAndSession("cidList",
							cidList, pipeline);
				} else {
					data = Instance.getInstanceSteps(id, locale);
					steps = (Table) ValuesEmulator.get(data, "steps");
					MonitorUtil.storeInPipeAndSession("instanceSteps",
							steps, pipeline);
					names = (HashMap) ValuesEmulator.get(data, "stepNames");
					MonitorUtil.storeInPipeAndSession("stepNames",
							names, pipeline);
					stepCidList = (HashMap) ValuesEmulator.get(data,
							"stepCidList");
					MonitorUtil.storeInPipeAndSession("stepCidList",
							stepCidList, pipeline);
					cidList = (HashSet) ValuesEmulator.get(data, "cidList");
					MonitorUtil.storeInPipeAndSession("cidList",
							cidList, pipeline);
				}

			}
		} catch (Exception e) {
			Debug.logError(903, 119, id, e.toString());
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(903,
					new String[] { id, e.toString() }));
			MonitorUtil.rethrow(e, PATH, "getInstanceSteps");
		} 
	}

	/**
	 * Gets control history of a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [i] opt - String filter 
	 */
	public static final void getInstanceControl(IData pipeline)
			throws ServiceException {

		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");
			// Step names cached in the session are reused. Only when they are absent are the steps
			// read again, and then only for their names, which are not cached.
			HashMap names = (HashMap) session.get("stepNames");

			Table t = null;
			if (filter != null && filter.equals("true")) {
				t = (Table) session.get("instanceControl");
				MonitorUtil.storeInPipeAndSession("instanceControl",
						t, pipeline);
			} else {
				IData data = null;
				if (names == null) {
					data = Instance.getInstanceSteps(id, locale);
					names = (HashMap) ValuesEmulator.get(data, "stepNames");
				}
				t = Instance.getInstanceControl(id, locale, names);
				MonitorUtil.storeInPipeAndSession("instanceControl",
						t, pipeline);
			}
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(47, e.toString()));
			Debug.logError(47, 119, e.toString());
			MonitorUtil.rethrow(e, PATH, "getInstanceControl");
		} 
	}

	/**
	 * Gets conversationID of a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [i] opt - String filter 
	 */
	public static final void getInstanceConversationID(IData pipeline)
			throws ServiceException {

		try {
			Session session = InvokeState.getCurrentSession();
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");


			if (filter != null && filter.equals("true")) {
				String convid = (String) session.get("conversationID");
				MonitorUtil.storeInPipeAndSession("conversationID", convid,
						pipeline);
			  } else {
				String convid = Instance.getInstanceConversationID(id);
				MonitorUtil.storeInPipeAndSession("conversationID", convid,
						pipeline);
			  }
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(44, e.toString()));
			Debug.logError(44, 119, e.toString());
			MonitorUtil.rethrow(e, PATH, "getInstanceConversationID");
		} 
	}

	/**
	 * Gets errors of a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String contextID
	 *            [i] opt - String filter 
	 */
	public static final void getInstanceErrors(IData pipeline)
			throws ServiceException {

		try {
			Session session = InvokeState.getCurrentSession();			
			// Keyed by the contextID that getInstance publishes, not by instanceID.
			String cid = MonitorUtil.getRequiredParam(pipeline, "contextID");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");


			if (filter != null && filter.equals("true")) {
				Table t = (Table) session.get("instanceErrors");
				MonitorUtil.storeInPipeAndSession("instanceErrors", t, pipeline);
			} else {
				Table t = Instance.getInstanceErrors(cid);
				MonitorUtil.storeInPipeAndSession("instanceErrors", t, pipeline);
			}
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(213, e.toString()));
			// Unlike the other services, this one logs the full stack trace at critical level.
			Debug.logCritical(213, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getInstanceErrors");
		} 
	}

	/**
	 * This service gathers information about the services that were called in
	 * the given process for the specific instance being viewed.
	 * 
	 * @param pipeline
	 *             [i] field - String instanceID
	 *             [o] com.wm.util.Table instanceServices
	 *             [o] field - String modelName
	 *             [o] field - String instanceID
	 */
	public static final void getInstanceServices(IData pipeline)
			throws ServiceException {

		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");

			IData data = Instance.getInstanceServices(id, locale);
			Table t = (Table) ValuesEmulator.get(data, "services");
			String name = (String) ValuesEmulator.get(data, "modelName");

			// Results go only into the pipeline, not the session, so filter caching does not
			// apply. instanceID is echoed back for the page.
			ValuesEmulator.put(pipeline, "instanceServices", t);
			ValuesEmulator.put(pipeline, "modelName", name);
			ValuesEmulator.put(pipeline, "instanceID", id);
		} catch (Exception e) {
			Debug.logError(224, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(224, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getInstanceServices");
		} 
	}

	/**
	 * Gets formatted custom data of a particular instance
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [i] opt - String recent
	 *            [i] opt - String documentName
	 *            [i] opt - String fieldName
	 *            [i] opt - String sortBy
	 *            [i] opt - String sortOrder
	 *            [i] opt - String filter
	 *            [i] opt - String custFld OPTIONAL: If filter == true and
	 *            custFld==prev, the values from the session are gotton and are
	 *            put into the pipeline. If custFld is not prev then you will
	 *            need to reget the documentNames and fieldNames.
	 *            [o] - Table customData
	 *            [o] object - Table fieldNames
	 *            [o] object - Table documentNames
	 */
	public static final void formatCustomProcessData(IData pipeline) {

		try {
			Table t = null;
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String recent = (String) ValuesEmulator.get(pipeline, "recent");
			String docName = (String) ValuesEmulator.get(pipeline, "documentName");
			String fieldName = (String) ValuesEmulator.get(pipeline, "fieldName");
			String sort = (String) ValuesEmulator.get(pipeline, "sortBy");
			String sortOrder = (String) ValuesEmulator.get(pipeline, "sortOrder");
			String filter = (String) ValuesEmulator.get(pipeline, "filter");
			String custField = (String) ValuesEmulator.get(pipeline, "custFld");
			 
			Session session = InvokeState.getCurrentSession();  
			Locale locale = session.getLocale();

			// Without viewCustomData nothing is stored and no message is set.
			if (Permissions.getBooleanSetting(
					Service.getUser().getName(), "viewCustomData")) {
				t = Instance.formatCustomProcessData(id, recent,
						docName, fieldName, sort, sortOrder, locale);
				MonitorUtil.storeInPipeAndSession("customData", t, pipeline);

				// Session names are reused only when filter is "true" and custFld is "prev". Any
				// other combination reloads both name tables for this instance.
				if (filter != null && filter.equals("true") && custField != null && custField.equals("prev")) {
					Table fn = (Table) session.get("fieldNames");
					Table dn = (Table) session.get("documentNames");
					// Stored in the pipeline only, because the session already holds these tables.
					MonitorUtil.storeInPipe("fieldNames", fn, pipeline);
					MonitorUtil.storeInPipe("documentNames", dn, pipeline);
				 } else {
					// Each call catches its own errors, so a failure here does not stop
					// getFieldNames from running.
					getDocumentNames(pipeline);
					getFieldNames(pipeline);
				 }
			} 
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(55, e.toString()));
			Debug.logError(55, 119, e);
			Debug.logDebugPlus(4, 55, 119, Debug.stackTraceToString(e));
		} 
	}

	/**
	 * getInstanceActivityLogs
	 * 
	 * @param pipeline
	 *            [i] opt - String filter
	 * @param pipeline
	 *            [i] opt - String actMsg
	 * @param pipeline
	 *            o] com.wm.util.Table activityLog
	 */
	public static final void getInstanceActivityLogs(IData pipeline)
			throws ServiceException {

		try {
			Session session = InvokeState.getCurrentSession();
			String filter = (String) ValuesEmulator.get(pipeline, "filter");
			String actMsg = (String) ValuesEmulator.get(pipeline, "actMsg");
 

			if (Permissions.getBooleanSetting(
					Service.getUser().getName(), "viewActivityLog")) {
				// The cached log is reused only when filter is "true" and actMsg is "prev".
				if (filter != null && filter.equals("true") && actMsg != null && actMsg.equals("prev")) {
					Table activityLog = (Table) session.get("activityLog");
					MonitorUtil.storeInPipeAndSession("activityLog",
							activityLog, pipeline);
				 } else {
					HashMap cidStepID = (HashMap) session
							.get("stepCidList");
					HashMap names = (HashMap) session.get("stepNames");
					HashSet cidList = (HashSet) session.get("cidList");
					// If any of the three step collections is missing, all three are reloaded
					// together.
					if (cidStepID == null || names == null || cidList == null) {
						// creates the steps so that the we can get the
						// activity logs
						getInstanceSteps(pipeline);
						cidStepID = (HashMap) session.get("stepCidList");
						names = (HashMap) session.get("stepNames");
						cidList = (HashSet) session.get("cidList");
					}
					Table t = Instance.getInstanceActivityLogs(cidList,
							names, cidStepID);
					MonitorUtil.storeInPipeAndSession("activityLog", t,
							pipeline);
				 }
			} 
		} catch (Exception e) {
			Debug.logError(46, 119, e.toString());
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(46, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getInstanceActivityLogs");
		} 
	}

	/**
	 * Gets custom field names from custom data for a particular instance.
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [o] object - Table fieldNames
	 */
	public static final void getFieldNames(IData pipeline) {
		try {
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			Table t = Instance.getFieldNames(id);
			MonitorUtil.storeInPipeAndSession("fieldNames", t, pipeline);
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(56, e.toString()));
			Debug.logError(56, 119, e);
			Debug.logDebugPlus(4, 56, 119, Debug.stackTraceToString(e));
		}  
	}

	/**
	 * Gets custom document names from custom data for a particular instance
	 * 
	 * @param pipeline
	 *            [i] - String instanceID
	 *            [o] object - Table documentNames
	 */
	public static final void getDocumentNames(IData pipeline) {
		try {
			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			Table t = Instance.getDocumentNames(id);
			MonitorUtil.storeInPipeAndSession("documentNames", t, pipeline);
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(57, e.toString()));
			Debug.logError(57, 119, e);
			Debug.logDebugPlus(4, 57, 119, Debug.stackTraceToString(e));
		}  
	}

	/**
	 * Gets a list of instances in response to the user submitting the query
	 * form. If both selectClause and whereClause are given and the user may
	 * edit SQL, they are used as the query; otherwise the query is built from
	 * the search fields. The list
	 * is stored in the session under listID and handed to
	 * wm.monitor.util:handleList.
	 * 
	 * @param pipeline
	 *            [i] - String listID
	 * @param pipeline
	 *            [i] field - String selectClause
	 * @param pipeline
	 *            [i] field - String whereClause
	 * @param pipeline
	 *            [i] field - String[] modelIDList
	 * @param pipeline
	 *            [i] field - String modelNameInput
	 * @param pipeline
	 *            [i] object - String[] statusList
	 * @param pipeline
	 *            [i] field - String instanceID
	 * @param pipeline
	 *            [i] field - String parentInstanceID
	 * @param pipeline
	 *            [i] field - String customID
	 * @param pipeline
	 *            [i] field - String dateCreated
	 * @param pipeline
	 *            [i] field - String fromdate
	 * @param pipeline
	 *            [i] field - String todate
	 * @param pipeline
	 *            [i] field - String stepID
	 * @param pipeline
	 *            [i] field - String user
	 * @param pipeline
	 *            [i] field - String role
	 * @param pipeline
	 *            [i] object - Integer maxRows
	 * @param pipeline
	 *            [i] field - String isAnd
	 * @param pipeline
	 *            [o] object - String message
	 */
	public static final void getInstanceList(IData pipeline)
			throws ServiceException {
		BasicList bl = null;
		Session session = Service.getSession();

		try {
			String listID = MonitorUtil.getRequiredParam(pipeline, "listID");
			String selectClause = ValuesEmulator.getString(pipeline, "selectClause");
			String whereClause = ValuesEmulator.getString(pipeline, "whereClause");
			int[] statusSet = null;

			// The raw SQL path is used only when both clauses are non-empty and the user has
			// canEditSQL. Otherwise the clauses are ignored and the query is built from the search
			// fields.
			if (selectClause != null && whereClause != null
					&& !selectClause.equals("") && !whereClause.equals("")
					&& Permissions.getBooleanSetting(
							Service.getUser().getName(), "canEditSQL")) {
				// The two clauses are joined with nothing between them, so any separating space
				// has to be inside one of them. generateListSQL produces them in this split form.
				bl = Instance.getInstanceList(selectClause + whereClause);
			} else {
				String[] modelIDSet = (String[]) ValuesEmulator.get(pipeline, "modelIDList");
				String nameInput = ValuesEmulator.getString(pipeline, "modelNameInput");
				String id = ValuesEmulator.getString(pipeline, "instanceID");
				String parentid = ValuesEmulator.getString(pipeline,
						"parentInstanceID");
				String customid = ValuesEmulator.getString(pipeline, "customID");
				String dateCreated = ValuesEmulator.getString(pipeline, "dateCreated");
				String fd = ValuesEmulator.getString(pipeline, "fromdate");
				Long fromDate = null;
				// A missing or empty date becomes 0 rather than null, so getInstanceList always
				// receives a value.
				if (fd != null && fd.length() != 0)
					fromDate = MonitorUtil.parseDate(fd);
				else
					fromDate = new Long(0);
				String td = ValuesEmulator.getString(pipeline, "todate");
				Long toDate = null;
				if (td != null && td.length() != 0)
					toDate = MonitorUtil.parseDate(td);
				else
					toDate = new Long(0);
				String stepid = ValuesEmulator.getString(pipeline, "stepID");
				String user = ValuesEmulator.getString(pipeline, "user");
				String role = ValuesEmulator.getString(pipeline, "role");
				// maxRows defaults to 0 when absent.
				int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 0);
				String[] statusList = (String[]) ValuesEmulator.get(pipeline, "statusList");
				statusSet = MonitorUtil.convertProcessStatus(statusList);
				String ia = ValuesEmulator.getString(pipeline, "isAnd");

				// isAnd is true when the field is absent or holds anything except "on" (case
				// ignored). A value of "on" gives false.
				boolean isAnd = ia == null || !ia.equalsIgnoreCase("on");

				bl = Instance.getInstanceList(Service.getUser(), session
						.getLocale(), pipeline, modelIDSet, nameInput,
						statusSet, id, parentid, customid, dateCreated,
						fromDate, toDate, stepid, user,
						role, maxRows, isAnd);
			}

			Session s = Service.getSession();
			// The old list under this listID is removed before the new one is stored, so only the
			// latest result is kept for the list view.
			s.remove(listID);
			s.putClean(listID, bl);
			ValuesEmulator.put(pipeline, "outputRecordName","instances");
			// Every new query starts the list view at page "0".
			ValuesEmulator.put(pipeline, "requestedPageNum", "0");
			Service.doInvoke("wm.monitor.util", "handleList", pipeline);
			

		} catch (Exception e) {
			Debug.logError(28, 119, Debug.stackTraceToString(e));
			String message = PkgUtil.msg(28, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getInstanceList");
		}  
	}
	
	
	/**
	 * Builds the same query that getInstanceList would run from the search fields, then splits it
	 * into selectClause and whereClause for editing. Without canEditSQL the pipeline is left
	 * unchanged and no message is set.
	 */
	public static final void generateListSQL(IData pipeline)
	throws ServiceException {
			
	try {
		if (Permissions.getBooleanSetting(
				Service.getUser().getName(), 
				"canEditSQL")) {
					String[] modelIDSet = (String[]) ValuesEmulator.get(pipeline, "modelIDList");
					String nameInput = ValuesEmulator.getString(pipeline, "modelNameInput");
					String id = ValuesEmulator.getString(pipeline, "instanceID");
					String parentid = ValuesEmulator.getString(pipeline,
							"parentInstanceID");
					String customid = ValuesEmulator.getString(pipeline, "customID");
					String dateCreated = ValuesEmulator.getString(pipeline, "dateCreated");
					String fd = ValuesEmulator.getString(pipeline, "fromdate");
					Long fromDate = null;
					if (fd != null && fd.length() != 0)
						fromDate = MonitorUtil.parseDate(fd);
					else
						fromDate = new Long(0);
					String td = ValuesEmulator.getString(pipeline, "todate");
					Long toDate = null;
					if (td != null && td.length() != 0)
						toDate = MonitorUtil.parseDate(td);
					else
						toDate = new Long(0);
					String stepid = ValuesEmulator.getString(pipeline, "stepID");
					String user = ValuesEmulator.getString(pipeline, "user");
					String role = ValuesEmulator.getString(pipeline, "role");
					String[] statusList = (String[]) ValuesEmulator.get(pipeline, "statusList");
					int[] statusSet = MonitorUtil.convertProcessStatus(statusList);
					String ia = ValuesEmulator.getString(pipeline, "isAnd");
					boolean isAnd = ia == null || !ia.equalsIgnoreCase("on");
					int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 0);
					
					Session session = InvokeState.getCurrentSession();  
					Locale locale = session.getLocale();
					
					String query = Instance.generateListSQLString(pipeline, modelIDSet, nameInput, statusSet, id, 
							parentid, customid, dateCreated, fromDate, toDate, 
							stepid, user, role, isAnd);
					StringQuery sq = new StringQuery(query);
					ValuesEmulator.put(pipeline, "selectClause", sq.getSelectClause());
					ValuesEmulator.put(pipeline, "whereClause", sq.getWhereClause());
			}
	         
		} catch (Exception e) {
			Debug.logError(28, 119, Debug.stackTraceToString(e));
			String message = PkgUtil.msg(28, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getInstanceList");
		}  
}
}
