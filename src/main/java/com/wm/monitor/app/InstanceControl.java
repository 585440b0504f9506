/*
 * Resubmits failed process steps. Each public entry point finds step rows through the shared
 * static ProcessAccess, which initialize creates on first use and every public method sets up
 * before use. For each chosen step it decodes the stored pipeline and fills a control record. It
 * passes that record to submitPipeline, which builds a RESTART request and invokes
 * changeProcessStatus on the local server or on the step's remote server. Entry points differ only
 * in how steps are chosen: by a query, by a given list of instances, as every STATUS 4 step of one
 * instance, or as a single step picked by the earliest or closest rule from the model's
 * resubmission settings.
 */
package com.wm.monitor.app;

import com.webmethods.bpo.common.service.mon.ProcessConstants;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Range;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class contains resubmission methods.
 */
public class InstanceControl implements TableConstants, ProcessConstants {

	/**
	 * Shared data-access object for every method here; it stays null until initialize runs.
	 */
	public static ProcessAccess _pa = null;

	/**
	 * Creates the shared ProcessAccess only when none exists, so repeated calls keep the first
	 * one.
	 */
	public static void initialize() {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
	}
 
	/**
	 * Queries failed steps for the model, name and optional date range, and drops rows that the
	 * user's modelFilter permission excludes. It then resubmits each remaining row through
	 * submitPipeline, one at a time. Returns the publish label when every submission succeeds; any
	 * exception is logged and rethrown as MonitorException.
	 */
	public final static String resubmitAllFailed(
		String modelID,
		String nameInput,
		String dateRange,
		int maxRows,
		String sortColumn,
		String sortAscending,
		User user)
		throws MonitorException {
		// An initialization failure is logged and converted to MonitorException before any query
		// runs.
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}
		String message = null;
		Range dR = null;
		// A null or empty dateRange leaves dR null, and that null is passed to the query as is.
		if (dateRange != null
			&& !dateRange.equals("")) {
			dR = MonitorUtil.createDateRangeTimeStampLong(dateRange);
		}
		try {
			String username = user.getName();
			BasicList bl =
				_pa.getFailedSteps(
					modelID,
					nameInput,
					dR,
					maxRows,
					sortColumn,
					sortAscending);
			// apply filters
			bl.filter(
				"PROCESSKEY",
				Permissions.getFilterSetting(user, "modelFilter"));
			message = PkgUtil.lbl("pm.publishProcessControlEvent");
			// i counts rows consumed, so at most maxRows steps are handled even if the list holds
			// more; with maxRows 10, ten steps at most. iter and siter keep their last parsed
			// values across rows and start at 1.
			int i = 0;
			int iter = 1;
			int siter = 1;
			while (bl.next() && (i < maxRows)) {
				Object[] row = bl.getRow();
				i++;
				String id = (String) row[bl.getIndex("INSTANCEID")];
				// Concatenating with "" turns the column value into a string whatever its type;
				// the parse below expects decimal digits, so "3" becomes iteration 3.
				String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
				if ((iiter != null) && (!iiter.equals(""))) {
					iter = Integer.parseInt(iiter);
				}
				String stepId = (String) row[bl.getIndex("STEPID")];
				String stepIter = "" + row[bl.getIndex("STEPITERATION")];
				if ((stepIter != null) && (!stepIter.equals(""))) {
					siter = Integer.parseInt(stepIter);
				}
				// Reads the step again with its server and stored pipeline for the parsed
				// iterations; only the first row of this result is used.
				BasicList bl2 =
					_pa.getStepInfoForResubmit(id, iter, stepId, siter);
				Debug.logDebugPlus(
					4,
					73,
					119,
					new String[] { id, iiter, stepId, stepIter });
				if (bl2.next()) {
					Object[] stepRow = bl2.getRow();
					String id2 = (String) stepRow[bl2.getIndex("INSTANCEID")];
					String stepId2 = (String) stepRow[bl2.getIndex("STEPID")];
					String serverId =
						(String) stepRow[bl2.getIndex("SERVERID")];
					byte[] pipe = (byte[]) stepRow[bl2.getIndex("PIPELINE")];
					// A row with no stored pipeline is passed over without being submitted or
					// reported.
					if (pipe != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(pipe);
						// binDecode turns the stored bytes back into the step's IData pipeline;
						// submitPipeline later encodes it to bytes again.
						IData stepPipeline = MonitorUtil.binDecode(bis);
						IData control = IDataFactory.create();
						IDataCursor pc = control.getCursor();
						pc.insertAfter("instanceID", id2);
						pc.insertAfter("stepID", stepId2);
						// stepIteration carries the raw string read from the failed-step row, not
						// the parsed siter.
						pc.insertAfter("stepIteration", stepIter);
						pc.insertAfter("stepPipeline", stepPipeline);
						pc.insertAfter("UserName", username);
						// This method always sends instanceStatus "4"; the single-instance methods
						// send "2" when their status argument is 2.
						pc.insertAfter("instanceStatus", "4");
						pc.insertAfter("serverID", serverId);
						pc.destroy();
						// Each step is submitted as soon as it is read, so an exception on a later
						// row leaves the earlier steps already submitted.
						submitPipeline(control);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed parse or submission, is logged with its stack
			// trace and rethrown wrapped under code 42.
			message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
			Debug.logError(
				42,
				119,
				e.toString());
			Debug.logDebugPlus(
				4,
				42,
				119,
				Debug.stackTraceToString(e));
			throw new MonitorException(
				e,
				PkgUtil.msg(
					42,
					Debug.stackTraceToString(e)));
		}
		return message;
	}

	// resubmits every failed step of the supplied instance ID
	public final static String resubmitAllFailedSteps(
		String instanceId, 
		int resubmitType, 
		int status) throws ServiceException {

		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}

		try {
			// iiter stays 0 when no instance row is found, and the check below then returns before
			// anything is submitted.
			int iiter = 0;
			String modelId = null;
			String modelVersion = null;
			BasicList blInstanceInfo =
				_pa.getInstanceInfoForResubmit(instanceId);
			if (blInstanceInfo != null && blInstanceInfo.getRowCount() > 0) {
				blInstanceInfo.first();
				Object[] row = blInstanceInfo.getRow();
				// The INSTANCEITERATION column must come back as an Integer for this cast to
				// succeed.
				iiter =
					((Integer) row[blInstanceInfo.getIndex("INSTANCEITERATION")]).intValue();
				modelId = (String) row[blInstanceInfo.getIndex("PROCESSKEY")];
				modelVersion =
					(String) row[blInstanceInfo.getIndex("MODELVERSION")];	
			}
			
			// A missing or blank model ID or version, or iteration 0, returns the instance ID
			// unchanged, just as a completed resubmission does.
			if (modelId == null || "".equals(modelId.trim()) ||
				modelVersion == null || "".equals(modelVersion.trim()) ||
				iiter == 0) {
				return instanceId;
			}
			
			IData input = IDataFactory.create();
			ValuesEmulator.put(input,"ModelID", modelId);
			ValuesEmulator.put(input,"ModelVersion", modelVersion);
			
			// Fetches the model's quality-of-service settings; their EnableResubmission list holds
			// one flag per step.
			IData output = com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "getModelQoS", input);
			
			IData qosChange = (IData) ValuesEmulator.get(output,"wm.prt.model:QoSChange");
			IData[] enableResubmitData = (IData[]) ValuesEmulator.get(qosChange,"EnableResubmission");

			// Holds the IDs of steps whose EnableResubmissionValue is exactly "true"; "TRUE" does
			// not match. A null list leaves it empty, so every step then takes the
			// getFailedStepInfoForResubmit lookup.
			Collection resubmitEnabledSteps = new ArrayList();
			
			if (enableResubmitData != null) {
			
				for (int i=0; i<enableResubmitData.length; i++) {
					IData step = enableResubmitData[i];
					String stepId = ValuesEmulator.getString(step,"StepID");
					String enabledValue = ValuesEmulator.getString(step,"EnableResubmissionValue");
					if("true".equals(enabledValue)) {
						resubmitEnabledSteps.add(stepId);
					}
				}
			}
			
			/*
			 * Get all steps in this instance with
			 * step iteration = max step iteration
			 */
			 
			BasicList blAllInstanceSteps =
				_pa.getAllInstanceStepsMaxStepIter(instanceId, iiter);
			// No step rows logs a warning and returns null, unlike the early return above, which
			// returns the ID.
			if (blAllInstanceSteps == null
				|| blAllInstanceSteps.getRowCount() <= 0) {
				Debug.logWarning(
					148, 
					119, 
					instanceId);
				return null;
			}

			// Every row with STATUS 4 is resubmitted in list order; rows with any other status are
			// skipped.
			while (blAllInstanceSteps.next()) {
				Object[] row = blAllInstanceSteps.getRow();
				boolean isClosestResubmittableStep = false;
				int stepStatus =
					((Integer) row[blAllInstanceSteps.getIndex("STATUS")]).intValue();
				if (stepStatus == 4) {
					String stepId = (String) row[blAllInstanceSteps.getIndex("STEPID")];
					int stepIter = 
						((Integer) row[blAllInstanceSteps.getIndex("STEPITERATION")]).intValue();
					
					// siter is fixed at 1 for the lookup, while the row's own stepIter is what
					// goes into the control record.
					int siter = 1;
					Debug.logDebugPlus(
						4, 
						147, 
						119, 
						instanceId, stepId);
	
					BasicList blStepResubmitInfo = null;
					// Steps enabled for resubmission use getStepInfoForResubmit and all others use
					// getFailedStepInfoForResubmit; both results are read the same way below.
					if (resubmitEnabledSteps.contains(stepId)) {
						blStepResubmitInfo =
							_pa.getStepInfoForResubmit(instanceId, iiter, stepId, siter);
					} else {
						blStepResubmitInfo =
							_pa.getFailedStepInfoForResubmit(instanceId, iiter, stepId, siter);
					}
	
					Debug.logDebugPlus(
						4,
						73,
						119,
						new String[] {
							instanceId,
							String.valueOf(iiter),
							stepId,
							String.valueOf(stepIter) });
	
					if (blStepResubmitInfo.next()) {
						Object[] stepRow = blStepResubmitInfo.getRow();
						String id2 = 
							(String) stepRow[blStepResubmitInfo.getIndex("INSTANCEID")];
						String stepId2 = 
							(String) stepRow[blStepResubmitInfo.getIndex("STEPID")];
						String serverId =
							(String) stepRow[blStepResubmitInfo.getIndex("SERVERID")];
						byte[] pipe =
							(byte[]) stepRow[blStepResubmitInfo.getIndex("PIPELINE")];
						if (pipe != null) {
							ByteArrayInputStream bis =
								new ByteArrayInputStream(pipe);
							IData stepPipeline = MonitorUtil.binDecode(bis);
							IData control = IDataFactory.create();
							IDataCursor pc = control.getCursor();
							pc.insertAfter("instanceID", id2);
							pc.insertAfter("stepID", stepId2);
							// Unlike the query-based methods, stepIteration here is put in as the
							// int from the row.
							pc.insertAfter("stepIteration", stepIter);
							pc.insertAfter("stepPipeline", stepPipeline);
							// The user name comes from the user of the current service invocation,
							// not from a parameter.
							pc.insertAfter("UserName", com.wm.app.b2b.server.Service.getUser().getName());
							// A status of 2 is passed on as instanceStatus "2"; any other value
							// sends "4".
							if (status == 2) {
								pc.insertAfter("instanceStatus", "2");
							} else {
								pc.insertAfter("instanceStatus", "4");
							}
							pc.insertAfter("serverID", serverId);
							pc.destroy();
							submitPipeline(control);
						}
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(
				42,
				119,
				e.toString());
			Debug.logDebugPlus(
				4,
				42,
				119,
				Debug.stackTraceToString(e));
			throw new MonitorException(
				e,
				PkgUtil.msg(
					42,
					Debug.stackTraceToString(e)));
		}
		return instanceId;
	}

	/**
	 * For each instance in the supplied list, resubmits the first step returned by
	 * getFailedStepsInternal and skips instances that return none. The message is an HTML
	 * fragment: the label, followed by one indented id:iteration line for each instance whose step
	 * was submitted.
	 */
	public final static String resubmitAllFailedInternal(
		BasicList instances,
		User user)
		throws MonitorException {
		String message = null;
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}
		try {
			String username = user.getName();
			message =
				PkgUtil.lbl("pm.publishProcessControlEventForInstances") + "<br>";
			// iter and siter carry their last parsed values from one instance row to the next.
			int iter = 1;
			int siter = 1;
			// Rewinds the caller's list, so a list that was already iterated is still processed
			// from its first row.
			instances.beforeFirst();
			while (instances.next()) {
				Object[] row = instances.getRow();
				String id = (String) row[instances.getIndex("INSTANCEID")];
				String iiter = "" +
					row[instances.getIndex("INSTANCEITERATION")];
				if ((iiter != null) && (!iiter.equals(""))) {
					iter = Integer.parseInt(iiter);
				}
				BasicList bl =
					_pa.getFailedStepsInternal(id, iter);
				if (bl == null || bl.getRowCount() <=0) {
					continue;
				}
				// Only the first failed step is used, so an instance with three failed steps gets
				// one submission.
				bl.first();
				Object row2[] = bl.getRow();
				String stepId = (String) row2[bl.getIndex("STEPID")];
				String stepIter = "" + row2[bl.getIndex("STEPITERATION")];
				if ((stepIter != null) && (!stepIter.equals(""))) {
					siter = Integer.parseInt(stepIter);
				}
				BasicList bl2 =
					_pa.getStepInfoForResubmit(id, iter, stepId, siter);
				Debug.logDebugPlus(
					4,
					73,
					119,
					new String[] { id, iiter, stepId, stepIter });
				if (bl2.next()) {
					Object[] stepRow = bl2.getRow();
					String id2 = (String) stepRow[bl2.getIndex("INSTANCEID")];
					String stepId2 = (String) stepRow[bl2.getIndex("STEPID")];
					String serverId =
						(String) stepRow[bl2.getIndex("SERVERID")];
					byte[] pipe = (byte[]) stepRow[bl2.getIndex("PIPELINE")];
					if (pipe != null) {
						ByteArrayInputStream bis =
							new ByteArrayInputStream(pipe);
						IData stepPipeline = MonitorUtil.binDecode(bis);
						IData control = IDataFactory.create();
						IDataCursor pc = control.getCursor();
						pc.insertAfter("instanceID", id2);
						pc.insertAfter("stepID", stepId2);
						pc.insertAfter("stepIteration", stepIter);
						pc.insertAfter("stepPipeline", stepPipeline);
						pc.insertAfter("UserName", username);
						pc.insertAfter("instanceStatus", "4");
						pc.insertAfter("serverID", serverId);
						pc.destroy();
						submitPipeline(control);
						// Example: instance abc at iteration 2 appends "&nbsp;&nbsp;abc:2<br>".
						message += "&nbsp;&nbsp;" + id + ":" + iiter + "<br>";
					}
				}
			}
		} catch (Exception e) {
			message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
			Debug.logError(
				42,
				119,
				e.toString());
			Debug.logDebugPlus(
				4,
				42,
				119,
				Debug.stackTraceToString(e));
			throw new MonitorException(
				e,
				PkgUtil.msg(
					42,
					Debug.stackTraceToString(e)));
		}
		return message;
	}

	// resubmit for a single failed instance
	public final static String resubmitFailedInstance(
		String instanceId, 
		int resubmitType, 
		int status) throws ServiceException {
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}
		try {
			int iiter = 0;
			String modelId = null;
			String modelVersion = null;
			BasicList blInstanceInfo =
				_pa.getInstanceInfoForResubmit(instanceId);
			if (blInstanceInfo != null && blInstanceInfo.getRowCount() > 0) {
				blInstanceInfo.first();
				Object[] row = blInstanceInfo.getRow();
				iiter =
					((Integer) row[blInstanceInfo.getIndex("INSTANCEITERATION")]).intValue();
				modelId = (String) row[blInstanceInfo.getIndex("PROCESSKEY")];
				modelVersion =
					(String) row[blInstanceInfo.getIndex("MODELVERSION")];	
			}
			
			if (modelId == null || "".equals(modelId.trim()) ||
				modelVersion == null || "".equals(modelVersion.trim()) ||
				iiter == 0) {
				return instanceId;
			}
			
			IData input = IDataFactory.create();
			ValuesEmulator.put(input,"ModelID", modelId);
			ValuesEmulator.put(input,"ModelVersion", modelVersion);
			
			IData output = com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "getModelQoS", input);
			
			IData qosChange = (IData) ValuesEmulator.get(output,"wm.prt.model:QoSChange");
			IData[] enableResubmitData = (IData[]) ValuesEmulator.get(qosChange,"EnableResubmission");

			// Unlike resubmitAllFailedSteps, a model without an EnableResubmission list stops here
			// with message 264, which the outer catch wraps again under code 42.
			if (enableResubmitData == null) {
				throw new MonitorException(
					new ServiceException(PkgUtil.msg(264)), 
					PkgUtil.msg(264));
			}			

			Collection resubmitEnabledSteps = new ArrayList();
			
			for (int i=0; i<enableResubmitData.length; i++) {
				IData step = enableResubmitData[i];
				String stepId = ValuesEmulator.getString(step,"StepID");
				String enabledValue = ValuesEmulator.getString(step,"EnableResubmissionValue");
				if("true".equals(enabledValue)) {
					resubmitEnabledSteps.add(stepId);
				}
			}
			
			/*
			 * Get all steps in this instance with
			 * step iteration = max step iteration
			 */
			 
			BasicList blAllInstanceSteps =
				_pa.getAllInstanceStepsMaxStepIter(instanceId, iiter);
			// No step rows returns the instance ID, where resubmitAllFailedSteps returns null in
			// the same case.
			if (blAllInstanceSteps == null
				|| blAllInstanceSteps.getRowCount() <= 0) {
				return instanceId;
			}

			// pick the step to resubmit according to the resubmit option
			Object[] submitStep = null;
			boolean isClosestResubmittableStep = false;

			// Status 2 always takes the earliest enabled step. Otherwise resubmitType 1 takes the
			// closest step and 2 the earliest, and any other type leaves submitStep null, which
			// leads to the warning and null return below. Example: status 4 with type 1 gives
			// closest; status 2 with type 1 gives earliest.
			if (status != 2 && resubmitType == 1 /*resubmit closest option*/) {
				submitStep = getClosestResubmittableStep(
						blAllInstanceSteps,
						resubmitEnabledSteps);
				// This flag makes the lookup below use getStepInfoForResubmitClosest instead of
				// getStepInfoForResubmit.
				isClosestResubmittableStep = true;
				
			} else if (status == 2 || resubmitType == 2 /*resubmit earliest option*/) {
				submitStep = getEarliestResubmittableStep(
						blAllInstanceSteps,
						resubmitEnabledSteps);
			}
			
			if (submitStep != null) {
				// The chosen row came from blAllInstanceSteps, so its column indices apply to it.
				String stepId = (String) submitStep[blAllInstanceSteps.getIndex("STEPID")];
				int stepIter = 
					((Integer) submitStep[blAllInstanceSteps.getIndex("STEPITERATION")]).intValue();
				
				int siter = 1;
				Debug.logDebugPlus(
					4, 
					147, 
					119, 
					instanceId, stepId);
	
				BasicList blStepResubmitInfo = null;
				if (isClosestResubmittableStep) {
					blStepResubmitInfo =
						_pa.getStepInfoForResubmitClosest(instanceId, iiter, stepId, siter);
				} else {
					blStepResubmitInfo =
						_pa.getStepInfoForResubmit(instanceId, iiter, stepId, siter);
				}
	
				Debug.logDebugPlus(
					4,
					73,
					119,
					new String[] {
						instanceId,
						String.valueOf(iiter),
						stepId,
						String.valueOf(stepIter) });
	
				if (blStepResubmitInfo.next()) {
					Object[] stepRow = blStepResubmitInfo.getRow();
					String id2 = 
						(String) stepRow[blStepResubmitInfo.getIndex("INSTANCEID")];
					String stepId2 = 
						(String) stepRow[blStepResubmitInfo.getIndex("STEPID")];
					String serverId =
						(String) stepRow[blStepResubmitInfo.getIndex("SERVERID")];
					byte[] pipe =
						(byte[]) stepRow[blStepResubmitInfo.getIndex("PIPELINE")];
					if (pipe != null) {
						ByteArrayInputStream bis =
							new ByteArrayInputStream(pipe);
						IData stepPipeline = MonitorUtil.binDecode(bis);
						IData control = IDataFactory.create();
						IDataCursor pc = control.getCursor();
						pc.insertAfter("instanceID", id2);
						pc.insertAfter("stepID", stepId2);
						pc.insertAfter("stepIteration", stepIter);
						pc.insertAfter("stepPipeline", stepPipeline);
						pc.insertAfter("UserName", com.wm.app.b2b.server.Service.getUser().getName());
						if (status == 2) {
							pc.insertAfter("instanceStatus", "2");
						} else {
							pc.insertAfter("instanceStatus", "4");
						}
						pc.insertAfter("serverID", serverId);
						pc.destroy();
						submitPipeline(control);
					}
				}
			} else {
				// No step qualified under the chosen rule, so a warning is logged and null
				// returned.
				Debug.logWarning(148,
						 119, instanceId);
				return null;
			}
		} catch (Exception e) {
			Debug.logError(
				42,
				119,
				e.toString());
			Debug.logDebugPlus(
				4,
				42,
				119,
				Debug.stackTraceToString(e));
			throw new MonitorException(
				e,
				PkgUtil.msg(
					42,
					Debug.stackTraceToString(e)));
		}
		return instanceId;
	}

	/**
	 * Turns a control record from the resubmit methods into a RESTART request. It requires
	 * instanceID, stepID, UserName, stepIteration and stepPipeline, plus serverID on the remote
	 * path. It looks up the instance's model ID and version and its highest process iteration,
	 * encodes the step pipeline to bytes, and invokes changeProcessStatus. On success it writes
	 * the publish label into the given pipeline under "message".
	 */
	public final static void submitPipeline(
		IData pipeline) throws ServiceException {
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}
		String instanceStatus = null;
		String message = null;
		String procIteration = null;
		String pKey = null;
		String modelVersion = null;
		String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
		String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
		String userName = MonitorUtil.getRequiredParam(pipeline, "UserName");
		String stepIter = MonitorUtil.getRequiredParam(pipeline,"stepIteration");
		try {
			// Model ID and version are looked up from the instance; a failure is reported under
			// code 25.
			IData d = Instance.getModelIDName(id);
			pKey = (String) ValuesEmulator.get(d, "modelID");
			modelVersion = (String) ValuesEmulator.get(d, "modelVersion");
		} catch (Exception e) {
			Debug.logError(
				25,
				119,
				e.toString());
			throw new MonitorException(
				e,
				PkgUtil.msg(
					25,
					Debug.stackTraceToString(e)));
		}
		instanceStatus = ValuesEmulator.getString(pipeline, "instanceStatus");
		Debug.logDebugPlus(
			5,
			0,
			120,
			"in method InstanceControl:submitPipeline");
		Debug.logDebugPlus(
			3,
			0,
			120,
			"submitting instanceID: " + id + " stepID: " + stepid);
		IData control = IDataFactory.create();
		IData step = null;
		ValuesEmulator.put(control, "UserName", userName);
		// Instance ID, model ID and model version are trimmed of surrounding whitespace before
		// being sent.
		ValuesEmulator.put(control, "ProcessInstanceID", id.trim());
		ValuesEmulator.put(control, "ProcessModelID", pKey.trim());
		ValuesEmulator.put(control, "ProcessModelVersion", modelVersion.trim());
		ValuesEmulator.put(control, "Action", "RESTART");
		try {
			// The restart targets the highest process iteration recorded for the instance, not the
			// iteration of the selected step row; a lookup failure is reported under code 23.
			int pIter = _pa.getMaxProcIteration(id);
			procIteration = String.valueOf(pIter);
		} catch (Exception e) {
			Debug.logError(
				23,
				119,
				e.toString());
			throw new MonitorException(
				e,
				PkgUtil.msg(
					23,
					Debug.stackTraceToString(e)));
		}
		ValuesEmulator.put(control, "ProcessIteration", procIteration);
		step = IDataFactory.create();
		byte sp[] = null;
		IData stepPipe = 
			(IData) MonitorUtil.getRequiredObject(pipeline, "stepPipeline");
		Debug.logDebugPlus(
			4,
			108,
			119,
			stepPipe);
		try {
			// The decoded step pipeline is encoded back to bytes for the Pipeline field; an
			// IOException is reported under code 22.
			sp = MonitorUtil.encodeToBytes(stepPipe);
		} catch (IOException e) {
			Debug.logError(
				22,
				119,
				e.toString());
			throw new MonitorException(
				e,
				PkgUtil.msg(
					22,
					Debug.stackTraceToString(e)));
		}
		// RestartParameters nests the target step ID, its iteration and the encoded pipeline
		// inside the control record.
		ValuesEmulator.put(step, "TargetStepID", stepid.trim());
		ValuesEmulator.put(step, "TargetStepIteration", stepIter);
		ValuesEmulator.put(step, "Pipeline", sp);
		ValuesEmulator.put(control, "RestartParameters", step);
		Debug.logDebugPlus(
			4,
			75,
			119,
			control.toString());
		boolean success = false;
		try {
			message = PkgUtil.lbl("pm.publishProcessControlEvent");
			
			// Invokes on the local server when the monitor is cluster-aware or resubmitLocally
			// allows it; otherwise serverID from the pipeline selects the remote server.
			if (MonitorUtil.isClusterAware() || resubmitLocally()) { 
				Debug.logDebugPlus(
					3,
					0,
					120,
					"invoking wm.prt.monitor:changeProcessStatus on local IS");
				com.wm.app.b2b.server.Service.doInvoke(NSName.create("wm.prt.monitor:changeProcessStatus"), control);
			} else {
				String serverId =
					MonitorUtil.getRequiredParam(pipeline, "serverID");
				Debug.logDebugPlus(
					3,
					0,
					120,
					"invoking wm.prt.monitor:changeProcessStatus on " +
					serverId);
				invokeChangeProcessStatusRemote(control, pipeline, isGDEnabled());
			}
		} catch (Exception e) {
			success = false;
			message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
			Debug.logError(
				22,
				119,
				e.toString());
			Debug.logDebugPlus(
				4,
				22,
				119,
				Debug.stackTraceToString(e));
			// Any invocation failure, local or remote, is logged and rethrown under code 22, so
			// "message" is only set after a successful invoke.
			throw new MonitorException(
				e,
				PkgUtil.msg(
					22,
					Debug.stackTraceToString(e)));
		}
		success = true;
		ValuesEmulator.put(pipeline, "message", message);
	}

	/**
	 * Resolves serverID to a remote alias, and rethrows a failed lookup with the server ID in its
	 * message. With guaranteed delivery it calls start to obtain a transaction ID, then invoke and
	 * end with that ID. Otherwise it adds the routing keys to control and calls pub.remote:invoke.
	 */
	private static void invokeChangeProcessStatusRemote(
		IData control,
		IData pipeline,
		boolean isGDEnabled /* whether to invoke through pub.remote.gd */)
		throws Exception {
		String serverId = MonitorUtil.getRequiredParam(pipeline, "serverID");
		String remoteISAlias = null;
		try {
			remoteISAlias = ServiceControl.getRemoteAlias(serverId);
		} catch (Exception e) {
			throw new Exception("Unable to get remote alias for " + serverId, e);
		}
		if (isGDEnabled) {
			IData alias = IDataFactory.create();
			ValuesEmulator.put(alias, "alias", remoteISAlias);
			IData gdStart_out = null;
			// start must come first, because invoke and end both need the tid it returns; an
			// exception at invoke leaves end uncalled.
			gdStart_out = com.wm.app.b2b.server.Service.doInvoke("pub.remote.gd", "start", alias);
			String tid = ValuesEmulator.getString(gdStart_out, "tid");

			IData val = IDataFactory.create();
			ValuesEmulator.put(val, "service", "wm.prt.monitor:changeProcessStatus");
			ValuesEmulator.put(val, "tid", tid);
			ValuesEmulator.put(val, "inputs", control);
			com.wm.app.b2b.server.Service.doInvoke("pub.remote.gd", "invoke", val);
			
			IData _tid = IDataFactory.create();
			ValuesEmulator.put(_tid, "tid", tid);
			com.wm.app.b2b.server.Service.doInvoke("pub.remote.gd", "end", _tid);
		} else {
			// The plain path writes its routing keys into the control object itself, so the
			// caller's record is changed.
			IDataCursor controlCursor = control.getCursor();
			controlCursor.first();
			// insertBefore at the head puts $alias first; after moving back to the head,
			// insertAfter places $service right behind it, ahead of the existing keys.
			controlCursor.insertBefore("$alias", remoteISAlias);
			controlCursor.first();
			controlCursor.insertAfter("$service", "wm.prt.monitor:changeProcessStatus");
			controlCursor.first();
			controlCursor.destroy();
			try {
				// Failures of a plain remote invoke are logged at debug level and rethrown, so
				// the caller reports the error.
				com.wm.app.b2b.server.Service.doInvoke("pub.remote", "invoke", control);
			} catch (Exception e) {
				// A failed plain remote invoke is logged at debug level and rethrown so the caller
				// reports the error.
				Debug.logDebugPlus(
					5,
					31,
					119,
					"Error invoking wm.prt.monitor:changeProcessStatus " + 
					e.getLocalizedMessage());
				throw e;
			}
		}
		Debug.logDebugPlus(
			5,
			31,
			119,
			"Successfully invoked wm.prt.monitor:changeProcessStatus");
	}
	
	/**
	 * Finds the earliest failed step. If it is enabled for
	 * resubmission, it is returned; otherwise the enabled step
	 * recorded closest before it is returned, or null if there
	 * is none.
	 */
	private static Object[] getClosestResubmittableStep(
		BasicList blAllInstanceSteps,
		Collection resubmitEnabledSteps)
	{
		Object instanceRow[] = null;
		Object firstFailedRow[] = null;
		// Zero means no STATUS 4 step has been seen yet, so any audit time, including zero itself,
		// replaces it.
		long firstFailedTimestamp = 0;

		while (blAllInstanceSteps.next()) {
			Object[] row = blAllInstanceSteps.getRow();
			int status = ((Integer) row[blAllInstanceSteps.getIndex("STATUS")]).intValue();
			long auditTime =
				((Long) row[blAllInstanceSteps.getIndex("AUDITTIMESTAMP")]).longValue();
			// Example: STATUS 4 rows at times 500 and 300 leave the row at 300. Ties keep the
			// first row scanned, because the comparison is strict.
			if (status == 4 &&
				(auditTime < firstFailedTimestamp || firstFailedTimestamp == 0)) {
				firstFailedRow = row;
				firstFailedTimestamp = auditTime;
			}
		}
		
		//only try to set instanceRow if we've found a failed step
		if (firstFailedRow != null) {
		
			String firstFailedStepId = 
					(String) firstFailedRow[blAllInstanceSteps.getIndex("STEPID")];

			if (resubmitEnabledSteps.contains(firstFailedStepId)) {
				//earliest failed step is enabled, so resubmit it
				instanceRow = firstFailedRow;
			} else {
				//earliest failed step is disabled. find closest
				//earlier enabled step (if any)
			
				long firstFailedTime =
					((Long) firstFailedRow[blAllInstanceSteps.getIndex("AUDITTIMESTAMP")]).longValue();
			
				// Rewinds so the second pass sees every row again, whatever its status.
				blAllInstanceSteps.beforeFirst();
				
				long closestTime = 0;
				
				// Example: the earliest failed step at 300 is not enabled and enabled steps sit at
				// 100 and 250, so the row at 250 is returned; with enabled steps only after 300,
				// null is returned.
				while (blAllInstanceSteps.next()) {
					Object[] row = blAllInstanceSteps.getRow();
					long auditTime =
						((Long) row[blAllInstanceSteps.getIndex("AUDITTIMESTAMP")]).longValue();
						
					String stepId = 
						(String) row[blAllInstanceSteps.getIndex("STEPID")];
						
					//if step is enabled and it occurs before
					//the earliest failed step, but after all
					//other candidate steps
					if (auditTime < firstFailedTime &&
						(auditTime > closestTime || closestTime == 0) &&
						resubmitEnabledSteps.contains(stepId)) {
						instanceRow = row;
						closestTime = auditTime;
					}
				}
			}
		}
		
		return instanceRow;
	}

	/**
	 * Returns the earliest step in the supplied list
	 * which is enabled for resubmission.
	 */
	private static Object[] getEarliestResubmittableStep(
		BasicList blAllInstanceSteps,
		Collection resubmitEnabledSteps)
	{
		Object[] firstEnabledStep = null;
		long firstEnabledTimestamp = 0;

		// Scans from the list's current cursor without rewinding, and ignores status. Example:
		// enabled steps at 400 and 200 return the row at 200; with no enabled step the result is
		// null.
		while (blAllInstanceSteps.next()) {
			Object[] step = blAllInstanceSteps.getRow();
			long auditTime = ((Long) step[blAllInstanceSteps.getIndex("AUDITTIMESTAMP")]).longValue();
			String stepId = (String) step[blAllInstanceSteps.getIndex("STEPID")];
			
			if (resubmitEnabledSteps.contains(stepId) && 
				(auditTime < firstEnabledTimestamp ||
					firstEnabledTimestamp == 0)) {
				firstEnabledStep = step;
				firstEnabledTimestamp = auditTime;
			}
		}
		
		return firstEnabledStep;
	}	

	/**
	 * Returns true when the resubmitOnLocalIS property equals "true" in any case. Any exception
	 * while reading or comparing it, such as a null value, also yields true, so local invocation
	 * is the fallback.
	 */
	private static boolean resubmitLocally () {
		try {
			String resubmitLocal =
				MonitorUtil.getMonitorProperty("wm.monitor.resubmitOnLocalIS");
				if (!resubmitLocal.equalsIgnoreCase("true")) {
					return false;	
				} else {	
					return true;	
				}
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any case; null or other text gives false,
	 * and an exception is logged as a warning and also gives false.
	 */
	private static boolean isGDEnabled() {
		try {
			String GDEnabled =
				MonitorUtil.getMonitorProperty("wm.monitor.resubmit.GDEnabled");
			return Boolean.parseBoolean(GDEnabled);
		} catch (Exception e) {
			Debug.logWarning(
					22,
					119,
					"Unable to get value for Property : wm.monitor.resubmit.GDEnabled ");
		}
		return false;
	}
}
