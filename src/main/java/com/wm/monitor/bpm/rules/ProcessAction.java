/*
 * Carries out one monitoring rule action by calling Integration Server services, choosing the path
 * from the action name. START and JOIN publish a document over a protocol chosen at run time.
 * MANUAL queues a human task. Every other action finds process instances and sends each one to a
 * status-change service. The instances come from a custom service when one is named, otherwise
 * from a custom-data filter. Each branch writes a result message back into the caller's
 * actionInputs under outputMessage: SUCCESS, or the formatted error text before the exception is
 * passed on through MonitorUtil.rethrow.
 */
package com.wm.monitor.bpm.rules;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.util.ServiceUtils;

public class ProcessAction {
	
	private ProtocolType protocolType;	

	/**
	 * Protocols for START and JOIN. performAction picks a constant by its name through valueOf, so
	 * the input text must be exactly NATIVE, JMS or EDA, with case matching. Any other non-empty
	 * text throws IllegalArgumentException, which the branch's catch reports.
	 */
	public static enum ProtocolType {
		NATIVE(0), JMS(1), EDA(2);
		private int value;

		private ProtocolType(int value) {
	        setValue(value);	
		}
		
		public int getValue() {
			return value;
		}

	    public void setValue(int value) {
			this.value = value;	
		}		
	}

	/**
	 * act must not be null, because act.equals runs before any try block and a null act would
	 * throw NullPointerException with no message stored. actionInputs must hold an actionInput
	 * document, which every branch reads first. Results come back only through the outputMessage
	 * entry of actionInputs.
	 */
	public static void performAction(String act, IData actionInputs)
			throws MonitorException {
		String outputMessage = null;
		// Class name passed to MonitorUtil.rethrow together with the method label.
		String CLASS = "wm.monitor.bpm.rules.ProcessAction";
		// Service names use the folder:service form, which is split at the colon before the
		// publish call.
		String jmsPubService = "pub.prt.jms:send";
		String edaPubService = "pub.nerve.eda:send";
		String subPubService = "wm.server.publish:publish";
	
		// START and JOIN publish a document over the configured protocol
		if (act.equals(ProcessActionConstants.KEY_ACTIONS[0])
		    || act.equals(ProcessActionConstants.KEY_ACTIONS[1]))
		{
			
			try {
				String connectionAlias = null;
				String destinationName = null;
				String destinationType = null;
				String pubService = null;	
				
				// Protocol used when the protocolType input is missing or empty.
				ProtocolType protocolType = ProtocolType.NATIVE;
				
			
				IData inputs = (IData) ServiceUtils.getRequiredObject(
						actionInputs, ProcessActionConstants.KEY_ACTION_INPUT);
				String docName = ValuesEmulator.getString(inputs,
						ProcessActionConstants.KEY_ACTION_DOCTYPE);
				IData doc = (IData) ValuesEmulator.get(inputs,
						ProcessActionConstants.KEY_ACTION_DOC);
				IData pipe = IDataFactory.create();
				IDataCursor idc = pipe.getCursor();
				
				
				// The cast expects a String. A value of another type throws ClassCastException
				// inside the try and is reported as an action error.
				String protocolTypeValue = (String) ValuesEmulator.get(inputs, ProcessActionConstants.KEY_PROTOCOL_TYPE);
				
				// Example: the input "JMS" gives ProtocolType.JMS, so the document is published
				// through pub.prt.jms:send.
				if(protocolTypeValue != null && !protocolTypeValue.equals(""))
				protocolType = ProtocolType.valueOf(protocolTypeValue);
				
				
				if (protocolType.equals(ProtocolType.JMS)) {
					pubService = jmsPubService;
				} else if(protocolType.equals(ProtocolType.EDA)) {
					pubService = edaPubService;
				}
				else {
					pubService = subPubService;
				}	
				
				// Connection settings are read only for JMS and EDA. For NATIVE they stay null and
				// are never put into the pipeline.
				if (protocolType.equals(ProtocolType.JMS) || protocolType.equals(ProtocolType.EDA)) {
					connectionAlias = (String) ValuesEmulator.get(inputs, ProcessActionConstants.KEY_CONNECTION_ALIAS);
					destinationName = (String) ValuesEmulator.get(inputs, ProcessActionConstants.KEY_DESTINATION_NAME);
					destinationType = (String) ValuesEmulator.get(inputs, ProcessActionConstants.KEY_DESTINATION_TYPE);
				}									
			
				// JMS and EDA expect documentType, data and connection fields, while the native
				// publish service expects documentTypeName and document.
				if (protocolType.equals(ProtocolType.JMS) || protocolType.equals(ProtocolType.EDA)){			
					idc.insertAfter("documentType", docName);
					idc.insertAfter("data", doc);
					idc.insertAfter("connectionAliasName", connectionAlias);
					idc.insertAfter("destinationName", destinationName);
					idc.insertAfter("destinationType", destinationType);				
				}
				else {
					idc.insertAfter("documentTypeName", docName);
					idc.insertAfter("document", doc);					
				}
				
				// Releases the cursor only. The entries already inserted remain in pipe for the
				// call below.
				idc.destroy();

				// pipeline ready, now invoke publish
				String[] ifc = pubService.split(":");
				Service.doInvoke(ifc[0], ifc[1], pipe);

				// Reached only when the publish call returns without throwing.
				outputMessage = ProcessActionConstants.KEY_MESSAGE_SUCCESS;
				ValuesEmulator.put(actionInputs,
						ProcessActionConstants.KEY_MESSAGE, outputMessage);
			} catch (Exception ex) {
				// This branch has no finally block, so the catch itself stores the error text
				// before rethrowing.
				Debug.logError(2001, 119, act, ex.toString());
				outputMessage = PkgUtil.msg(2001, ex.toString());
				ValuesEmulator.put(actionInputs,
						ProcessActionConstants.KEY_MESSAGE, outputMessage);
				MonitorUtil.rethrow(ex, CLASS, "invokeProcessActions");
			} 
			
		} else if(act.equals(ProcessActionConstants.KEY_ACTIONS[6])) {
			// MANUAL branch: builds a task-queue request from TaskInputs and gives it to the task
			// client.
			try {
				IData inputs = (IData) ServiceUtils.getRequiredObject(
						actionInputs, ProcessActionConstants.KEY_ACTION_INPUT);
				// TaskInputs, taskTypeID, TaskData and ProcessData must be present. TaskQueueInfo
				// is optional and is passed on as null when absent.
				IData taskInputs = (IData) ServiceUtils.getRequiredObject(inputs,
						ProcessActionConstants.KEY_MANUAL_INPUTS);
				String taskTypeID = ServiceUtils.getRequiredParam(taskInputs,
						ProcessActionConstants.KEY_MANUAL_TASKTYPEID);
				IData taskData = (IData) ServiceUtils.getRequiredObject(taskInputs,
						ProcessActionConstants.KEY_MANUAL_TASKDATA);
				IData taskQueueInfo = (IData) ValuesEmulator.get(taskInputs,
						ProcessActionConstants.KEY_MANUAL_TASKINFO);
				IData processData = (IData) ServiceUtils.getRequiredObject(taskInputs,
						ProcessActionConstants.KEY_MANUAL_CALLBACKDATA);
				// The presence of these private pipeline bytes in the process data decides whether
				// a callback service is registered.
				byte[] pipeBytes = (byte[]) ValuesEmulator.get(processData,
						"_PRT_PRIVATE_PIPELINE_");
				IData pipe = IDataFactory.create();
				IDataCursor idc = pipe.getCursor();
				idc.insertAfter("taskTypeID", taskTypeID);
				// With pipeline bytes, the task calls back wm.prt.tde:tdeCallback. Without them
				// the key is still inserted, but with a null value.
				if (pipeBytes != null && processData != null) {
					idc.insertAfter(
							ProcessActionConstants.KEY_MANUAL_CALLBACKSVCNAME,
							"wm.prt.tde:tdeCallback");
				} else {
					idc.insertAfter(
							ProcessActionConstants.KEY_MANUAL_CALLBACKSVCNAME, null);
				}
				idc.insertAfter("CallbackData", processData);
				idc.insertAfter(ProcessActionConstants.KEY_MANUAL_TASKDATA,
						taskData);
				idc.insertAfter(ProcessActionConstants.KEY_MANUAL_TASKINFO,
						taskQueueInfo);
				idc.destroy();
				Service.doInvoke("pub.task.taskclient", "queueTask", pipe);
				outputMessage = ProcessActionConstants.KEY_MESSAGE_SUCCESS;
				ValuesEmulator.put(actionInputs,
						ProcessActionConstants.KEY_MESSAGE, outputMessage);
			} catch (Exception ex) {
				Debug.logError(2001, 119, act, ex.toString());
				outputMessage = PkgUtil.msg(2001, ex.toString());
				// The finally block runs after this, so the error text is stored even when the
				// exception propagates.
				MonitorUtil.rethrow(ex, CLASS, "invokeProcessActions");
			} finally {
				ValuesEmulator.put(actionInputs,
						ProcessActionConstants.KEY_MESSAGE, outputMessage);
			}
		}else {
			// find the matching instances and change their status
			try {
				// Status branch, reached by SUSPEND, RESUME, FAIL, CANCEL or any other name that
				// is not START, JOIN or MANUAL.
				IData customImpl = null;
				IData[] customData = null;
				IData[] result = null;
				IData inputs = (IData) ServiceUtils.getRequiredObject(
						actionInputs, ProcessActionConstants.KEY_ACTION_INPUT);
				String modelid = ServiceUtils.getRequiredParam(inputs,
						ProcessActionConstants.KEY_ACTION_MID);
				customData = (IData[]) ValuesEmulator.get(inputs,
						ProcessActionConstants.KEY_CUSTOM_DATA);
				customImpl = (IData) ValuesEmulator.get(inputs,
						ProcessActionConstants.KEY_CUSTOM_SVCIMPL);

				// A custom implementation takes priority over defaultSvcInputs. If one is given
				// with an empty serviceName, result stays null, no instance changes and the stored
				// message is null.
				if (customImpl != null) {
					IDataCursor customImplCursor = customImpl.getCursor();
					String svcName = IDataUtil.getString(customImplCursor,
							ProcessActionConstants.KEY_CUSTOMIMPL_SVCNAME);
					IData svcInput = (IData) IDataUtil.get(customImplCursor,
							ProcessActionConstants.KEY_CUSTOMIMPL_SVCINPUT);
					customImplCursor.destroy();
					if (svcName != null && svcName.length() > 0) {
						try {
							// The custom service must return its matches as an IData array under
							// "instances", each entry carrying an instanceID.
							IData result_temp = Service.doInvoke(NSName.create(svcName), svcInput);
							result = (IData[])ValuesEmulator.get(result_temp, "instances");
						} catch (Exception e) {
							Debug.logError(2001, 119, act, e.toString());
							outputMessage = PkgUtil.msg(2001, e.toString());
							MonitorUtil.rethrow(e, svcName,
									"invokeProcessActions");
						}
					}
					
				} else {
					result = Instance
					.getInstancesForCustomDataFilter(modelid, customData, act);
				}
				
				if (result != null) {
					// Each matched instance gets its own control document and its own
					// status-change call, carrying the instance ID, the model ID and the action
					// name.
					for (int i = 0; i < result.length; i++) {
						// invoke resolution action
						String pid = (String) ValuesEmulator.get(
								result[i],
								ProcessActionConstants.KEY_CUSTOMIMPL_IID);
						IData control = IDataFactory.create();
						ValuesEmulator.put(control, "ProcessInstanceID", pid);
						ValuesEmulator.put(control, "ProcessModelID", modelid);						
						ValuesEmulator.put(control, "Action", act);
						try {
							Service.doInvoke(NSName
									.create("wm.prt.monitor:changeProcessStatus"), control);
							// Overwritten for each instance, so the stored message reflects the
							// last instance handled.
							outputMessage = ProcessActionConstants.KEY_MESSAGE_SUCCESS;
						} catch (Exception e) {
							Debug.logError(2001, 119, act, e.toString());
							outputMessage = PkgUtil.msg(2001, e.toString());
							MonitorUtil.rethrow(e, CLASS, "invokeProcessActions");
						}
					}
				}
			} catch (Exception ex) {
				Debug.logError(2001, 119, act, ex.toString());
				outputMessage = PkgUtil.msg(2001, ex.toString());
				MonitorUtil.rethrow(ex, CLASS, "invokeProcessActions");
			} finally {
				// Always stores outputMessage, which is still null when no instance matched.
				ValuesEmulator.put(actionInputs,
						ProcessActionConstants.KEY_MESSAGE, outputMessage);
				
			}
		}
	}
}
