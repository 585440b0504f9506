/*
 * Changes or reports process-model state: enabling or disabling execution, listing enablement,
 * deleting unused models, refreshing names and listing logical servers. The two mutating services
 * first need the "webm.func.priv.biz.processes" privilege and return silently without it. Like
 * getProcessLogicalServers, they then apply the DLS model-filter check. Results and user-facing
 * messages go back through the pipeline. Failures mostly log, set "message" and pass to
 * MonitorUtil.rethrow.
 */
package pub.monitor.process;

import com.webmethods.bpo.common.process.model.IMonProcess;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.process.model.container.IProcessVersionContainer;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Model;
import com.wm.monitor.app.ModelControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.DbUtil;
import com.wm.util.Table;

import java.sql.SQLException;
import java.util.List;

public class modelControl {

	public static final String PATH = "pub.monitor.process.modelControl";

	/**
	 * The enabledStatus value "0" enables the latest model version and "1" disables it. Any other
	 * value, such as "2", runs neither branch but still saves the process and puts a null message.
	 */
	public static final void changeModelEnabled(IData pipeline) throws ServiceException {
		String privAlias = "webm.func.priv.biz.processes";
		if (!Permissions.isPrivilegeGranted(privAlias)) {
			return;
		}

		try {
			String modelID = MonitorUtil.getRequiredParam(pipeline, "enableModelID");
			String status = MonitorUtil.getRequiredParam(pipeline, "enabledStatus");

			String message = null;

			User user = Service.getUser();
			List processFilter = null;
			
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (processFilter.contains("INCLUDEALL") || processFilter.contains(modelID))) {
				// This guards null or empty status in addition to getRequiredParam, setting the
				// couldNotChangeModelState label instead of throwing.
				if (status == null || status.equals("")) {
					message = PkgUtil.lbl("pm.couldNotChangeModelState");
					ValuesEmulator.put(pipeline, "message", message);
				}
				else {
					// A missing model triggers one refreshModel and a retry. A second miss logs
					// and throws MonitorException, which the outer catch turns into the generic
					// message and a rethrow.
					IProcessContainer _pc = Model.getCOM();
					IProcessVersionContainer con = _pc.getProcessById(modelID);
					if (con == null) {
						Model.refreshModel();
						con = _pc.getProcessById(modelID);
						if (con == null) {
							Debug.logError(136, 119, modelID);
							throw new MonitorException(new Exception(), PkgUtil.msg(16, modelID));
						}
					}
					// Only the latest version is changed, and its model version is sent with the
					// ID to the runtime service.
					IMonProcess proc = con.getLatestVersion();
					Debug.logDebugPlus(4, 117, 119, modelID, proc);
					proc.setTrackingEnabled(false); // Disable
					// Auditing
					// for the
					// Enable and
					// disable
					// process
					// methods
					String modelVersion = proc.getModelVersion();

					IData control = IDataFactory.create();
					// The label is fetched outside the inner try, so a lookup failure reaches the
					// outer catch and is rethrown.
					String processLabel = DbUtil.getProcessLabel(modelID);

					ValuesEmulator.put(control, "ProcessModelID", modelID);
					ValuesEmulator.put(control, "ProcessModelVersion", modelVersion);

					// The order is: set the flag on the in-memory model, invoke the runtime enable
					// or disable service, then save. An error at any step is logged and replaces
					// the message, but it is not rethrown.
					try {
						if (status.equals("0")) {
							proc.setIsEnabled(true);
							Service.doInvoke(NSName.create("wm.prt.model:enableProcessForExecution"), control);
							message = PkgUtil.lbl("pm.enabledModel", processLabel);
						}
						if (status.equals("1")) {
							proc.setIsEnabled(false);
							Service.doInvoke(NSName.create("wm.prt.model:disableProcessForExecution"), control);
							message = PkgUtil.lbl("pm.disabledModel", processLabel);
						}

						Debug.logDebugPlus(4, 76, 119, control.toString());
						_pc.saveProcess(proc);
					}
					catch (Exception e) {
						message = PkgUtil.lbl("pm.couldNotChangeModelState");
						Debug.logError(29, 119, e.toString());
						Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
					}

					// Written both on success and after an inner failure.
					ValuesEmulator.put(pipeline, "message", message);
				}
			}
		}
		catch (Exception e) {
			String message = PkgUtil.lbl("pm.couldNotChangeModelState");
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(29, 119, e.toString());
			Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "changeModelEnabled");
		}
	}

	/**
	 * Passes the current user to ModelControl.isModelEnabled and returns the Table under
	 * modelStatuses.
	 */
	public static final void isModelEnabled(IData pipeline) throws ServiceException {
		Table output = null;
		String message = null;
		try {
			output = ModelControl.isModelEnabled(Service.getUser());
			ValuesEmulator.put(pipeline, "modelStatuses", output);
		}
		catch (Exception e) {
			Debug.logError(916, 119, e.toString());

			message = PkgUtil.msg(916, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "isModelEnabled");
		}
	}

	/**
	 * Requires the privilege plus modelToDelete and modelVersion. It builds the success label,
	 * then deletes the model through Model.deleteProcessModels, subject to the DLS filter.
	 */
	public static final void deleteUnusedModel(IData pipeline) throws ServiceException {
		String privAlias = "webm.func.priv.biz.processes";
		if (!Permissions.isPrivilegeGranted(privAlias)) {
			return;
		}
		String message = null;
		try {
			String model = MonitorUtil.getRequiredParam(pipeline, "modelToDelete");
			String modelVersion = MonitorUtil.getRequiredParam(pipeline, "modelVersion");
			User user = Service.getUser();
			List processFilter = null;
			
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (processFilter.contains("INCLUDEALL") || processFilter.contains(model))) {
				try {
					String procLabel = DbUtil.getProcessLabel(model);
					// The label is built before the delete. If the label lookup failed, message
					// stays null and a null is written after the delete.
					message = PkgUtil.lbl("pm.deletedModel", procLabel);
				}
				catch (SQLException e) {
					// label lookup failed; the delete still goes ahead without a message
				}

				IData idata = IDataFactory.create();
				// The map keys are modelId and modelVersion, which differ from the pipeline's
				// input names.
				ValuesEmulator.put(idata, "modelId", model);
				ValuesEmulator.put(idata, "modelVersion", modelVersion);

				Model.deleteProcessModels(new IData[] { idata });

				// Runs only if the delete did not throw, so a failed delete reports code 913
				// instead.
				ValuesEmulator.put(pipeline, "message", message);
			}
		}
		catch (Exception e) {
			Debug.logError(913, 119, e.toString());
			Debug.logDebugPlus(4, 913, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(913, e.toString()));
			MonitorUtil.rethrow(e, PATH, "deleteUnusedModel");
		}
	}

	/**
	 * Takes no input and writes no output; failures go straight to rethrow without logging or a
	 * message.
	 */
	public static final void refreshModelNames(IData pipeline) throws ServiceException {
		try {
			ModelControl.refreshModelNames();
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, PATH, "refreshModelNames");
		}
	}

	public static final void getProcessLogicalServers(IData pipeline) throws ServiceException {
		// Read outside the try, so anything this call throws skips the logging and message below.
		String processKey = MonitorUtil.getRequiredParam(pipeline, "modelID");

		User user = Service.getUser();

		try {
			List processFilter = null;
			
			if (Permissions.dlsEnabled) {
				processFilter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
			}
			if (!Permissions.dlsEnabled || (processFilter.contains("INCLUDEALL") || processFilter.contains(processKey))) {
				Table output = ModelControl.getProcessLogicalServers(processKey);
				// logicalServers is set only for a non-empty table; an empty or null result leaves
				// the pipeline unchanged.
				if (output != null && output.getRowCount() > 0) {
					ValuesEmulator.put(pipeline, "logicalServers", output);
				}
			}
		}
		catch (Exception e) {

			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(33, e.toString()));
			Debug.logError(33, 119, e.toString());
			Debug.logDebugPlus(4, 33, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getProcessLogicalServers");
		}

	}
}
