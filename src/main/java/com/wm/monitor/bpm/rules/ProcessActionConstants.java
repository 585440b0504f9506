/*
 * Key names and action names shared by the rule-action code. performAction reads its inputs under
 * these keys and writes its result message under outputMessage. It also tells the actions apart by
 * their position in KEY_ACTIONS.
 */
package com.wm.monitor.bpm.rules;

public class ProcessActionConstants {
	// to aid in String resolution in Action Handling
	public static final String KEY_ACTION_TYPE = "action";
	public static final String KEY_ACTION_INPUT = "actionInput";
	public static final String KEY_ACTION_MID = "processModelID";
	public static final String KEY_ACTION_DOC = "document";
	public static final String KEY_ACTION_DOCTYPE = "doctypeName";
	public static final String KEY_CUSTOM_DATA = "defaultSvcInputs";
	public static final String KEY_CUSTOM_SVCIMPL = "customSvcInputs";
	public static final String KEY_CUSTOMIMPL_SVCNAME = "serviceName";
	public static final String KEY_CUSTOMIMPL_SVCINPUT = "serviceInput";
	public static final String KEY_CUSTOMIMPL_IID = "instanceID";
	public static final String KEY_CUSTOMIMPL_MID = "modelID";
	public static final String KEY_CUSTOM_FIELDSEP = "fieldSeparator";
	public static final String KEY_CUSTOM_FIELDNAME = "fieldName";
	public static final String KEY_CUSTOM_FIELDVALUE = "fieldValue";
	public static final String KEY_CUSTOM_FIELDTYPE = "fieldType";
	public static final String KEY_CUSTOM_FIELDCOMPARATOR = "fieldComparator";
	public static final String KEY_CUSTOM_JOINOP = "joinOperator";
	public static final String KEY_QUERY_RESULT = "instances";
	public static final String KEY_INSTANCEINFO_ID = "INSTANCEID";
	/**
	 * performAction writes either KEY_MESSAGE_SUCCESS or formatted error text under this key.
	 */
	public static final String KEY_MESSAGE = "outputMessage";
	public static final String KEY_MESSAGE_SUCCESS = "SUCCESS";

	// for ManualResolution
	public static final String KEY_MANUAL_INPUTS = "TaskInputs";
	public static final String KEY_MANUAL_TASKTYPEID = "taskTypeID";
	public static final String KEY_MANUAL_TASKDATA = "TaskData";
	public static final String KEY_MANUAL_TASKINFO = "TaskQueueInfo";
	/**
	 * This document travels as the task's callback data. Its private pipeline bytes decide whether
	 * a callback service is set.
	 */
	public static final String KEY_MANUAL_CALLBACKDATA = "ProcessData";
	public static final String KEY_MANUAL_CALLBACKSVCNAME = "CallbackServiceName";

	/**
	 * Order matters: performAction tests index 0 (START) and index 1 (JOIN) for publishing, and
	 * index 6 (MANUAL) for tasks. Indexes 2 to 5 take the instance status-change path, so
	 * inserting or reordering entries would change which branch each action takes.
	 */
	public static final String[] KEY_ACTIONS = { "START", "JOIN", "SUSPEND",
			"RESUME", "FAIL", "CANCEL", "MANUAL"};
	
	public static final String KEY_CONNECTION_ALIAS = "connectionAlias";
	public static final String KEY_DESTINATION_NAME = "destinationName";
	public static final String KEY_DESTINATION_TYPE = "destinationType";
	public static String KEY_PROTOCOL_TYPE = "protocolType";

}
