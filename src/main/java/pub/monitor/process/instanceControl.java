package pub.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Instance;
import com.wm.monitor.app.InstanceControl;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.TableConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each public static method is a service that reads its inputs from the passed pipeline and writes
 * its results, such as controlMessage, back into that pipeline.
 */
public class instanceControl implements TableConstants {
	static final instanceControl _instance = new instanceControl();

	public static final String PATH = "pub.monitor.process.instanceControl";

	static instanceControl _newInstance() {
		return new instanceControl();
	}

	static instanceControl _cast(Object o) {
		return (instanceControl) o;
	}

	/**
	 * This method provides the capability to change an instances status. It
	 * publishes the requested control action (RESUME, SUSPEND, CANCEL or
	 * CHANGE_VERSION) through the changeProcessStatus service; a CANCEL is also
	 * applied to the child instances. The method will return the string
	 * message indicating success or failure
	 * 
	 * @param pipeline
	 *            a pipeline containing the ID and the desired status
	 * 
	 * @return controlMessage a string to the user indicating success or
	 *         failure.
	 */

	public static final void changeInstanceStatus(IData pipeline) throws ServiceException {
		// Without the stop privilege the service returns without a word, leaving controlMessage
		// unset, so a denial looks the same as a no-op to the caller.
		String privAlias = "webm.func.priv.biz.processes.stop";
		if (!Permissions.isPrivilegeGranted(privAlias)) {
			return;
		}
		try {
			String message = null;

			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String controlAction = MonitorUtil.getRequiredParam(pipeline, "controlAction");
			String pKey = MonitorUtil.getRequiredParam(pipeline, "modelID");
			String modelVersion = MonitorUtil.getRequiredParam(pipeline, "modelVersion");
			// instanceIteration stays a string here; it is parsed to int only on the CANCEL path,
			// where a non-numeric value is caught, logged and rethrown.
			String procIteration = MonitorUtil.getRequiredParam(pipeline, "instanceIteration");

			Debug.logDebugPlus(4, 125, 119, new String[] { id, controlAction });

			IData control = IDataFactory.create();

			Session session = Service.getSession();
			User user = session.getUser();
			Locale locale = session.getLocale();

			// get the users model filter
			List filter = null;
			// The filter is fetched only when data-level security is on; the check below relies on
			// && short-circuiting so the filter is read only in that case.
			if (Permissions.dlsEnabled) {

				filter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
			}

			// if dlsEnabled is true, do nothing if the user has no rights to the
			// current ModelID
			if (Permissions.dlsEnabled && !filter.contains("INCLUDEALL") && !filter.contains(pKey)) {
				// Returns without setting controlMessage; an "INCLUDEALL" entry in the filter
				// admits every model.
				return;
			}

			if (controlAction != null) {
				// Any other action skips publishing entirely and ends with a null controlMessage.
				if (controlAction.equals("RESUME") || controlAction.equals("SUSPEND") || controlAction.equals("CANCEL")
						|| controlAction.equals("CHANGE_VERSION")) {

					// These keys differ from the pipeline input names; they make up the document
					// handed to changeProcessStatus, whose outcome is then read back from the same
					// IData.
					ValuesEmulator.put(control, "ProcessInstanceID", id);
					ValuesEmulator.put(control, "ProcessModelID", pKey);
					ValuesEmulator.put(control, "ProcessModelVersion", modelVersion);
					ValuesEmulator.put(control, "Action", controlAction);
					ValuesEmulator.put(control, "ProcessIteration", procIteration);

					message = PkgUtil.lbl("pm.publishProcessControlEvent");
					Debug.logDebugPlus(4, 72, 119,
							new String[] { id, procIteration, pKey, controlAction });
					try {
						Service.doInvoke(NSName.create("wm.prt.monitor:changeProcessStatus"), control);
						// An ERROR status sets controlMessage and returns before any child
						// instance is touched; "status" is set to ERROR in the pipeline only when
						// hideError is "true", in any case.
						if ("ERROR".equalsIgnoreCase(ValuesEmulator.getString(control, "status"))) {
							ValuesEmulator.put(pipeline, "controlMessage",
									PkgUtil.lbl("pm.errorPublishingProcessControlEvent"));
							if ("true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "hideError")))
								ValuesEmulator.put(pipeline, "status", "ERROR");
							return;
						}
					}

					catch (Exception e) {
						// controlMessage is set before rethrowing so the pipeline still carries
						// the error label.
						message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
						Debug.logError(22, 119, e.toString());
						Debug.logDebugPlus(4, 22, 119, Debug.stackTraceToString(e));
						ValuesEmulator.put(pipeline, "controlMessage", message);
						MonitorUtil.rethrow(e, PATH, "changeInstanceStatus");
					}

					// Child cancellation runs only after the parent's event was published without
					// an ERROR status.
					if (controlAction != null) {
						if (controlAction.equals("CANCEL")) {
							try {
								int iter = Integer.parseInt(procIteration);
								BasicList bl = Instance.getAllChildren(id, iter);
								// A child may appear in several rows; tracking its ID means each
								// child is looked at once. Example: rows for A, A, B give at most
								// two recursive calls.
								List<String> processedIntance = new ArrayList<String>();
								while (bl.next()) {
									Object[] row = bl.getRow();

									String childID = (String) row[bl.getIndex("INSTANCEID")];
									if (processedIntance.contains(childID)) {
										continue;
									}

									processedIntance.add(childID);
									// fetch details of the child instance
									IData childData = Instance.getInstance(childID, locale);

									// Cancel Only if status does not retire
									// state.
									String status = ValuesEmulator.getString(childData, "status");
									// The child status must be a numeric string; otherwise the
									// catch below aborts the remaining children. Children with one
									// of the three listed codes are not cancelled.
									int statusInt = Integer.valueOf(status).intValue();
									if (33026 != statusInt
											&& 1024 != statusInt
											&& 2 != statusInt) {
										// The child iteration comes from the row as an Integer and
										// is put into the child pipeline as an int, unlike the
										// parent's string iteration.
										int citer = ((Integer) row[bl.getIndex("INSTANCEITERATION")]).intValue();
										String modelID = (String) row[bl.getIndex("PROCESSKEY")];
										String modelVer = (String) row[bl.getIndex("MODELVERSION")];
										IData data = IDataFactory.create();
										ValuesEmulator.put(data, "instanceID", childID);
										ValuesEmulator.put(data, "instanceIteration", citer);
										ValuesEmulator.put(data, "modelID", modelID);
										ValuesEmulator.put(data, "modelVersion", modelVer);
										ValuesEmulator.put(data, "controlAction", controlAction);

										// call a recursive method for change
										// child instance status
										changeInstanceStatus(data);
									}
								}
							} catch (Exception e) {
								Debug.logError(119, 135, e.toString());
								Debug.logDebugPlus(4, 135, 119, Debug.stackTraceToString(e));
								MonitorUtil.rethrow(e, PATH, "changeInstanceStatus");
							}

						}
					}
				}
			}
			// Reached after a successful publish and any child cancellations, or with a null
			// message when the action was not recognised.
			ValuesEmulator.put(pipeline, "controlMessage", message);
		}

		catch (Exception e) {
			Debug.logError(119, 22, e.toString());
			Debug.logDebugPlus(4, 22, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "changeInstanceStatus");
		}
	}

	/**
	 * This service will submit a re-submit request to the engine to restart the
	 * indicated pipeline.
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID and the current step.
	 * 
	 * @return controlMessage - a message indicating the success or failure of
	 *         the transaction.
	 * 
	 * @exception ServiceException
	 * 
	 */

	public static final void resubmitInstanceStep(IData pipeline) throws ServiceException {
		String resubmitPrivAlias = "webm.func.priv.biz.processes.resubmit";
		String modifyResubmitPrivAlias = "webm.func.priv.biz.processes.modify";

		boolean isResubmitPrivGranted = Permissions.isPrivilegeGranted(resubmitPrivAlias);
		boolean isModifyResubmitPrivGranted = Permissions.isPrivilegeGranted(modifyResubmitPrivAlias);

		// Either privilege is enough to resubmit; the modify privilege additionally lets
		// caller-supplied stepPipeline and globalData be used.
		if (!isResubmitPrivGranted && !isModifyResubmitPrivGranted) {
			ValuesEmulator.put(pipeline, "controlMessage",
					"Unable to identify the permission for the current user or user doesnt have permission to resubmit.");
			return;
		}
		String message = null;

		try {
			Service.getSession();
			Debug.logDebugPlus(4, 126, 119, pipeline);

			if (!isResubmitPrivGranted && !isModifyResubmitPrivGranted) {
				return;
			}

			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String iiter = MonitorUtil.getRequiredParam(pipeline, "instanceIteration");
			String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
			String siter = MonitorUtil.getRequiredParam(pipeline, "stepIteration");

			IData stepPipeline = (IData) ValuesEmulator.get(pipeline, "stepPipeline");
			IData globalData = (IData) ValuesEmulator.get(pipeline, "globalData");

			Debug.logDebugPlus(4, 74, 119, new String[] { id, stepid });

			// The stored pipeline for this step iteration is always fetched; it supplies serverID
			// and the fallback stepPipeline and globalData.
			IData data = InstanceSteps.getPipeline(id, Integer.parseInt(iiter), stepid, Integer.parseInt(siter));

			message = PkgUtil.lbl("pm.resubmittedPipelineAtStep", stepid);
			// A caller-supplied stepPipeline survives only with the modify privilege; otherwise
			// the stored one replaces it even if the caller sent one.
			if (stepPipeline == null || !isModifyResubmitPrivGranted) {
				stepPipeline = (IData) ValuesEmulator.get(data, "stepPipeline");
				ValuesEmulator.put(pipeline, "stepPipeline", stepPipeline);
			}

			if (globalData == null || !isModifyResubmitPrivGranted) {
				globalData = (IData) ValuesEmulator.get(data, "globalData");

				if (globalData != null)
					ValuesEmulator.put(pipeline, "globalData", globalData);
			}

			IData instance = Instance.getInstance(id, Service.getLocale());
			String instanceStatus = ValuesEmulator.getString(instance, "status");
			ValuesEmulator.put(pipeline, "instanceStatus", instanceStatus);

			String serverID = ValuesEmulator.getString(data, "serverID");
			ValuesEmulator.put(pipeline, "serverID", serverID);
			ValuesEmulator.put(pipeline, "UserName", Service.getUser().getName());

			// The whole pipeline, with instanceStatus, serverID and UserName added above, goes to
			// submitPipeline; controlMessage is set only if that call returns normally.
			InstanceControl.submitPipeline(pipeline);
			ValuesEmulator.put(pipeline, "controlMessage", message);
		}

		catch (Exception e) {
			Debug.logError(905, 119, e.toString());
			Debug.logDebugPlus(4, 905, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "controlMessage", PkgUtil.msg(905, e.toString()));
			MonitorUtil.rethrow(e, PATH, "resubmitInstanceStep");
		}
	}

	/**
	 * This service will submit a re-submit request to the engine to restart all
	 * of the failed steps for a particluar model.
	 * 
	 * @param pipeline
	 *            a pipeline containing the model ID, model name, date range,
	 *            maximum rows and sort options.
	 * 
	 * @return controlMessage - a message indicating the success or failure of
	 *         the transaction.
	 * 
	 * @exception ServiceException
	 * 
	 */

	public static final void resubmitAllFailed(IData pipeline) throws ServiceException {
		String resubmitPrivAlias = "webm.func.priv.biz.processes.resubmit";
		String modifyResubmitPrivAlias = "webm.func.priv.biz.processes.modify";

		// Without either privilege the service returns without setting controlMessage.
		if (!Permissions.isPrivilegeGranted(resubmitPrivAlias)
				&& !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
			return;
		String message = null;
		try {
			String key = null;
			String name = null;
			String dateRange = null;
			String maxRows = null;
			// mR is 100 when maxRows is absent or empty; a non-numeric value throws and is
			// reported through the catch below.
			int mR = 100;
			String sortColumn = null;
			String sortAscending = null;
			// Every input is optional; absent keys stay null and are passed on as null.
			IDataCursor cursor = pipeline.getCursor();
			if (cursor.first("modelID")) {
				key = (String) cursor.getValue();
			}
			if (cursor.first("modelNameInput")) {
				name = (String) cursor.getValue();
			}
			if (cursor.first("dateCreated")) {
				dateRange = (String) cursor.getValue();
			}
			if (cursor.first("maxRows")) {
				maxRows = (String) cursor.getValue();
				if (!maxRows.equals(""))
					mR = Integer.parseInt(maxRows);
			}
			if (cursor.first("sortColumn"))
				sortColumn = (String) cursor.getValue();
			if (cursor.first("sortAscending"))
				sortAscending = (String) cursor.getValue();

			Debug.logDebugPlus(4, 128, 119,
					new String[] { key, name, dateRange, new Integer(mR).toString(), sortColumn, sortAscending });

			message = InstanceControl.resubmitAllFailed(key, name, dateRange, mR, sortColumn, sortAscending,
					Service.getUser());
			ValuesEmulator.put(pipeline, "controlMessage", message);
		}

		catch (Exception e) {
			message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
			Debug.logError(42, 119, e.toString());
			Debug.logDebugPlus(4, 42, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "controlMessage", message);
			MonitorUtil.rethrow(e, PATH, "resubmitAllFailed");
		}
	}

	/**
	 * This service will change the priority of a userTask (running, suspended,
	 * or available).
	 * 
	 * @param pipeline
	 *            the pipeline passed on to the priority change service.
	 * 
	 * @exception ServiceException
	 * 
	 */

	public static final void changeUserTaskPriority(IData pipeline) throws ServiceException {
		try {
			// The whole caller pipeline goes to changeProcessPriority without being checked here.
			Service.doInvoke(NSName.create("wm.prt.monitor:changeProcessPriority"), pipeline);
		}

		catch (Exception e) {
			Debug.logError(22, 119, e.toString());
			Debug.logDebugPlus(4, 22, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "changeUserTaskPriority");
		}
	}
}
