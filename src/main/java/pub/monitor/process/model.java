/*
 * Exposes process-model monitoring operations as pipeline-driven service methods. Each static
 * method reads named inputs from the IData pipeline, optionally checks the current user's
 * data-level security settings, delegates to Model or ProcessAccess, and writes results back into
 * the same pipeline. When Permissions.dlsEnabled is set, the model-specific reads need the user's
 * "modelFilter" allowance to contain "INCLUDEALL" or the requested model ID. If that check fails,
 * the method returns without adding any output key. Many failures store a localized message and
 * hand the exception to MonitorUtil.rethrow, while the process-filter setters report "failure" in
 * "result" instead.
 */
package pub.monitor.process;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonMessages;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;
import com.wm.util.Table;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and keeps no mutable state, so its service methods can be called in
 * any order.
 */
public class model {
	static final model _instance = new model();
	/**
	 * Passed to MonitorUtil.rethrow along with the method name in the catch blocks that rethrow
	 * through MonitorUtil.
	 */
	public static final String PATH = "pub.monitor.process.model";

	static model _newInstance() {
		return new model();
	}

	static model _cast(Object o) {
		return (model) o;
	}

	/**
	 * modelID is required, while subNodeID and deployVersion are read as optional values. Under
	 * DLS the user needs a non-null modelFilter allowance and the viewProcess setting before the
	 * image is generated. When either is missing, the method ends without putting imageData.
	 */
	public static final void generateModelImage(IData pipeline) throws ServiceException {
		try {
			String modelID = MonitorUtil.getRequiredParam(pipeline, "modelID");
			String subNodeID = ValuesEmulator.getString(pipeline, "subNodeID");
			int version = ValuesEmulator.getInt(pipeline, "deployVersion");
			List processFilter = null;
			boolean processFilterPermission = false;
			// Both settings are fetched only when DLS is on; otherwise processFilter stays null
			// and is never read, because the first operand of the next condition short-circuits.
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
				processFilterPermission = Permissions.getBooleanSetting(Service.getUser().getName(), "viewProcess");
			}
			// Example: with DLS on, filter ["M1"] and viewProcess true, modelID "M1" passes, while
			// "M2" fails and leaves the pipeline unchanged.
			if (!Permissions.dlsEnabled || (processFilter != null && processFilterPermission && (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID)))) {
				IData output = Model.generateModelImage(modelID, subNodeID, version, Service.getUser());
				ValuesEmulator.put(pipeline, "imageData", output);
			}
		}
		catch (Exception e) {
			// This service reports errors under imageError, not message, so callers of the image
			// services must read that key.
			ValuesEmulator.put(pipeline, "imageError", PkgUtil.msg(908, e.toString()));

			Debug.logError(908, 119, e.toString());
			Debug.logDebugPlus(4, 908, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "generateModelImage");
		}
	}

	/**
	 * Same gate and output as generateModelImage, plus an integer type taken from the string input
	 * "type".
	 */
	public static final void getModelImage(IData pipeline) throws ServiceException {
		try {
			String modelID = MonitorUtil.getRequiredParam(pipeline, "modelID");
			String subNodeID = ValuesEmulator.getString(pipeline, "subNodeID");
			String sType = ValuesEmulator.getString(pipeline, "type");
			int version = ValuesEmulator.getInt(pipeline, "deployVersion");
			int type = -1;
			List processFilter = null;
			// Integer.parseInt throws NumberFormatException for both null and non-numeric text, so
			// a missing type or a value like "abc" becomes -1.
			try {
				type = Integer.parseInt(sType);
			}
			catch (NumberFormatException e) {
				type = -1;
			}
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}
			// The viewProcess setting is evaluated first, so the filter list is consulted only for
			// users who have it.
			if (!Permissions.dlsEnabled || (Permissions.getBooleanSetting(Service.getUser().getName(), "viewProcess") && (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID)))) {
				IData output = Model.getModelImage(modelID, subNodeID, type, version, Service.getUser());
				ValuesEmulator.put(pipeline, "imageData", output);
			}
		}
		catch (Exception e) {
			ValuesEmulator.put(pipeline, "imageError", PkgUtil.msg(908, e.toString()));

			Debug.logError(908, 119, e.toString());
			Debug.logDebugPlus(4, 908, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getModelImage");
		}
	}

	/**
	 * Returns model details localized to the current session's locale. Under DLS only the model
	 * filter is checked here; the viewProcess setting is not required. The caller's viewStatus
	 * setting is also returned.
	 */
	public static final void getModelDetails(IData pipeline) throws ServiceException {
		String modelID = null;
		String message = null;
		try {
			List processFilter = null;
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();

			modelID = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID))) {
				IData modelDetails = Model.getModelDetails(modelID, deployVersion, locale);

				ValuesEmulator.put(pipeline, "modelDetails", modelDetails);
				// String.valueOf on the boolean puts the text "true" or "false", not a Boolean
				// object.
				ValuesEmulator.put(pipeline, "viewStatus", String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(), "viewStatus")));
			}
		}
		catch (Exception e) {
			Debug.logError(20, 119, e.toString());

			message = PkgUtil.msg(20, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logDebugPlus(4, 20, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getModelDetails");
		}
	}

	/**
	 * Performs no DLS check in this method; the whole User object is passed to
	 * Model.getModelNames.
	 */
	public static final void getModelNames(IData pipeline) throws ServiceException {
		String message = null;
		Table output = null;
		try {
			output = Model.getModelNames(Service.getUser());
			ValuesEmulator.put(pipeline, "modelNames", output);
		}
		catch (Exception e) {
			Debug.logError(909, 119, e.toString());

			// Unlike most handlers here, the message for code 909 omits the exception text.
			message = PkgUtil.msg(909);
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logDebugPlus(4, 909, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getModelNames");
		}
	}

	/**
	 * Passes only the user name and the optional criteriaFilter string; a missing criteriaFilter
	 * is passed as is.
	 */
	public static final void getModelNamesWithFilter(IData pipeline) throws ServiceException {
		String message = null;
		Table output = null;
		try {
			String criteriaFilter = ValuesEmulator.getString(pipeline, "criteriaFilter");
			output = Model.getModelNamesWithFilter(Service.getUser().getName(), criteriaFilter);
			ValuesEmulator.put(pipeline, "modelNames", output);
		}
		catch (Exception e) {
			Debug.logError(909, 119, e.toString());

			message = PkgUtil.msg(909);
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logDebugPlus(4, 909, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getModelNames");
		}
	}

	/**
	 * Reads three required string inputs, confirms the process key exists, and stores the filter
	 * through ProcessAccess. It reports "success", "failure" or "Invalid Process Key" in result.
	 * Every exception, including a missing input, is caught below, so callers see only the result
	 * text.
	 */
	public static final void setProcessFilter(IData pipeline) throws ServiceException {
		try {
			String processKey = null;
			String fieldName = null;
			String stringValue = null;
			// cursor.first searches from the start each time, so the three keys may appear in the
			// pipeline in any order.
			IDataCursor cursor = pipeline.getCursor();
			if (!cursor.first("processKey")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "processKey" });
			}
			processKey = (String) cursor.getValue();
			if (!cursor.first("fieldName")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "fieldName" });
			}
			fieldName = (String) cursor.getValue();
			if (!cursor.first("stringValue")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "stringValue" });
			}
			stringValue = (String) cursor.getValue();
			// The cursor is released once all three values have been read.
			cursor.destroy();

			ProcessAccess pa = new ProcessAccess();
			boolean status = false;
			String result = "";
			// A null list or zero rows means the key is unknown, and the filter is not written.
			BasicList bl = pa.getProcessModelDetails(processKey);
			if (bl != null && bl.getRowCount() >= 1) {
				status = pa.setProcessFilter(processKey, fieldName, stringValue);
				if (status)
					result = "success";
				else
					result = "failure";
			}
			else {
				result = "Invalid Process Key";
			}
			ValuesEmulator.put(pipeline, "result", result);
		}
		catch (Exception e) {
			// The exception is logged and turned into "failure" without being rethrown.
			Debug.logError(139, 119, e.toString());
			ValuesEmulator.put(pipeline, "result", "failure");
		}
	}

	/**
	 * Takes the same three required inputs as setProcessFilter but skips the key-existence check.
	 * It reports only whatever boolean clearProcessFilter returns, as "success" or "failure".
	 */
	public static final void clearProcessFilter(IData pipeline) throws ServiceException {
		try {
			String processKey = null;
			String fieldName = null;
			String stringValue = null;
			IDataCursor cursor = pipeline.getCursor();

			if (!cursor.first("processKey")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "processKey" });
			}
			processKey = (String) cursor.getValue();
			if (!cursor.first("fieldName")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "fieldName" });
			}
			fieldName = (String) cursor.getValue();
			if (!cursor.first("stringValue")) {
				throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "stringValue" });
			}
			stringValue = (String) cursor.getValue();
			cursor.destroy();

			ProcessAccess pa = new ProcessAccess();
			boolean status = false;
			status = pa.clearProcessFilter(processKey, fieldName, stringValue);

			if (status) {
				ValuesEmulator.put(pipeline, "result", "success");
			}
			else {
				ValuesEmulator.put(pipeline, "result", "failure");
			}
		}
		catch (Exception e) {
			Debug.logError(139, 119, e.toString());
			ValuesEmulator.put(pipeline, "result", "failure");
		}
	}

	/**
	 * Copies every row of the stored process filters into a Table with the same fields. Failures
	 * are wrapped in a plain ServiceException, with no pipeline message.
	 */
	public static final void getProcessFilter(IData pipeline) throws ServiceException {
		Table output = null;
		BasicList bl;
		try {
			ProcessAccess pa = new ProcessAccess();
			bl = pa.getProcessFilter();

			Debug.logDebugPlus(4, 118, 119, bl);
			output = new Table(bl.getFields());
			// The loop advances bl with next() and copies the row it is positioned on, until
			// next() returns false.
			while (bl.next()) {
				output.addRow(bl.getRow());
			}

		}
		catch (Exception e) {
			Debug.logError(6, 119, e.toString());
			throw new ServiceException(e);
		}

		// Reached only when the copy succeeded, because the catch always throws.
		ValuesEmulator.put(pipeline, "processFilter", output);

	}

	/**
	 * Reads filter and sort inputs as raw strings; a non-String value causes a ClassCastException,
	 * which the catch reports. The sort column comes from "sortBy", whereas the list services use
	 * "sortColumn". Model returns both tables in one IData, together with the locale, user and
	 * session.
	 */
	public static final void getUnusedModels(IData pipeline) throws ServiceException {
		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			
			String message = null;
			String modelIDInput = (String) ValuesEmulator.get(pipeline, "modelID");
			String modelNameInput = (String) ValuesEmulator.get(pipeline, "modelNameInput");
			String statusInput = (String) ValuesEmulator.get(pipeline, "enabled");
			String sortCriteria = (String) ValuesEmulator.get(pipeline, "sortBy");
			String sortOrder = (String) ValuesEmulator.get(pipeline, "sortOrder");
			

			IData unused = Model.getUnusedModels(modelIDInput, modelNameInput, statusInput, sortCriteria, sortOrder, locale, Service.getUser(), session);

			Table unusedModels = (Table) ValuesEmulator.get(unused, "unusedModels");
			Table unusedWFs = (Table) ValuesEmulator.get(unused, "unusedWFs");
			// Each table is copied only if it is non-null and has at least one row. An empty
			// result therefore leaves the key absent rather than holding an empty table.
			if (unusedModels != null) {
				if (unusedModels.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "unusedModels", unusedModels);
				}
			}
			if (unusedWFs != null) {
				if (unusedWFs.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "unusedWFs", unusedWFs);
				}
			}
		}
		catch (Exception e) {
			Debug.logError(32, 119, e.toString());
			Debug.logDebugPlus(4, 32, 119, Debug.stackTraceToString(e));

			String message = PkgUtil.msg(32, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getUnusedModels");
		}

	}

	/**
	 * Same flow as getUnusedModels, but it reads "sortColumn" and renames the outputs: models
	 * becomes modelTable and wfs becomes wfTable.
	 */
	public static final void getModelList(IData pipeline) throws ServiceException {
		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			
			String message = null;
			String modelIDInput = (String) ValuesEmulator.get(pipeline, "modelID");
			String modelNameInput = (String) ValuesEmulator.get(pipeline, "modelNameInput");
			String statusInput = (String) ValuesEmulator.get(pipeline, "enabled");
			String sortCriteria = (String) ValuesEmulator.get(pipeline, "sortColumn");
			String sortOrder = (String) ValuesEmulator.get(pipeline, "sortOrder");
			
			IData models = Model.getModelList(modelIDInput, modelNameInput, statusInput, sortCriteria, sortOrder, locale, Service.getUser(), session);

			Table modelList = (Table) ValuesEmulator.get(models, "models");
			Table wfs = (Table) ValuesEmulator.get(models, "wfs");
			// A zero-row table is omitted, so callers must treat a missing modelTable or wfTable
			// as empty.
			if (modelList != null) {
				if (modelList.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "modelTable", modelList);
				}
			}
			if (wfs != null) {
				if (wfs.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "wfTable", wfs);
				}
			}
		}
		catch (Exception e) {
			Debug.logError(31, 119, e.toString());
			String message = PkgUtil.msg(31, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getModelList");
		}

	}

	/**
	 * Identical to getModelList apart from passing the extra criteriaFilter input as the last
	 * argument.
	 */
	public static final void getModelListWithFilter(IData pipeline) throws ServiceException {
		try {
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();
			
			String message = null;
			String modelIDInput = (String) ValuesEmulator.get(pipeline, "modelID");
			String modelNameInput = (String) ValuesEmulator.get(pipeline, "modelNameInput");
			String statusInput = (String) ValuesEmulator.get(pipeline, "enabled");
			String sortCriteria = (String) ValuesEmulator.get(pipeline, "sortColumn");
			String sortOrder = (String) ValuesEmulator.get(pipeline, "sortOrder");
			String criteriaFilter = (String) ValuesEmulator.get(pipeline, "criteriaFilter");
			
			IData models = Model.getModelListWithFilter(modelIDInput, modelNameInput, statusInput, sortCriteria, sortOrder, locale, Service.getUser(), session, criteriaFilter);

			Table modelList = (Table) ValuesEmulator.get(models, "models");
			Table wfs = (Table) ValuesEmulator.get(models, "wfs");
			if (modelList != null) {
				if (modelList.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "modelTable", modelList);
				}
			}
			if (wfs != null) {
				if (wfs.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "wfTable", wfs);
				}
			}
		}
		catch (Exception e) {
			Debug.logError(31, 119, e.toString());
			String message = PkgUtil.msg(31, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getModelList");
		}
	}

	/**
	 * Under DLS the user needs both the viewCustomData setting and a matching model filter. When
	 * allowed, a non-empty table goes to customFields; otherwise message code 900 is set. When
	 * denied, neither key is written.
	 */
	public static final void getCustomFields(IData pipeline) throws ServiceException {
		try {
			String message = null;
			String modelID = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");
			List processFilter = null;
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (Permissions.getBooleanSetting(Service.getUser().getName(), "viewCustomData") && (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID)))) {
				Table output = Model.getCustomFields(modelID, deployVersion);
				if (output != null && output.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "customFields", output);
				}
				else {
					message = PkgUtil.msg(900);
					ValuesEmulator.put(pipeline, "message", message);
				}
			}
		}
		catch (Exception e) {
			// No log entry or pipeline message is written before rethrowing here.
			MonitorUtil.rethrow(e, PATH, "getCustomFields");
		}
	}

	/**
	 * Same gate and message handling as getCustomFields. The definitions are written under the
	 * same "customFields" key, so one reader serves both services.
	 */
	public static final void getCustomFieldDefinitions(IData pipeline) throws ServiceException {
		try {
			String message = null;
			String modelID = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");
			List processFilter = null;

			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (Permissions.getBooleanSetting(Service.getUser().getName(), "viewCustomData") && (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID)))) {
				Table output = Model.getCustomFieldDefinitions(modelID, deployVersion);
				if (output != null && output.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "customFields", output);
				}
				else {
					message = PkgUtil.msg(900);
					ValuesEmulator.put(pipeline, "message", message);
				}
			}
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, PATH, "getCustomFieldDefinitions");
		}
	}
}
