/*
 * Names of pipeline fields and service options shared across the monitoring services, plus a few
 * fixed values. Being interface fields, all members are implicitly public, static and final, so
 * classes can use them directly or by implementing the interface. Most members are key names whose
 * string value differs from the constant name only in case style. The rest are literal values: a
 * flag string, an event type name, a document type name, a privilege name and one integer default.
 */
package com.wm.monitor.constants;

/**
 * Generic interface for holding Constants used in wm.monitor
 * related to field names, options passed to services etc.
 * 
 */
public interface FieldConstants {
	
	public static final String PROCESS_LABEL = "processLabel";
	public static final String DESCRIPTION = "description";
	public static final String CREATED_BY = "createdBy";
	public static final String DEPLOYMENT_TIME = "deploymentTime";
	public static final String MODEL_ID = "modelId";
	public static final String PROCESS_KEY = "processKey";
	public static final String PROCESS_PATH = "processPath";
	public static final String HAS_MESSAGE = "hasMessage";
	/**
	 * Same text as ProcessActionConstants.KEY_ACTION_TYPE, so both name the same pipeline key.
	 */
	public static final String ACTION = "action";
	public static final String MANIPULATED = "manipulated";
	public static final String EXECUTION_ENABLED = "executionEnabled";
	public static final String TRACKING_ENABLED = "trackingEnabled";
	public static final String STATUS = "status";
	public static final String INSTANCE_ID = "instanceId";
	public static final String CUSTOM_ID = "customId";
	/**
	 * PARENT_PROCESS_ID below holds the same string, so both constants refer to one key.
	 */
	public static final String PARENT_INSTANCE_ID = "parentInstanceId";
	public static final String FROM_DATE = "fromDate";
	public static final String TO_DATE = "toDate";
	public static final String RANGE = "range";
	public static final String FILTERBY = "filterBy";
	public static final String CUSTOM_DATA = "customData";
	public static final String FIELD_ALIAS = "fieldAlias";
	public static final String FIELD_TYPE = "fieldType";
	public static final String FIELD_OP = "fieldOp";
	public static final String FIELD_VALUE = "fieldValue";
	public static final String IS_AND = "isAnd";
	public static final String MATCH_STRING = "matchString";
	public static final String START_TIME = "startTime";
	public static final String MAX_ROWS = "maxRows";
	public static final String TOTAL = "total";
	public static final String RUNNING = "running";
	public static final String COMPLETED = "completed";
	/**
	 * These status names are string keys, separate from the numeric status codes in
	 * StatusConstants.
	 */
	public static final String NEEDS_ATTENTION = "needsAttention";
	public static final String TERMINATED = "terminated";
	public static final String CANCELED = "canceled";
	public static final String SUSPENDED = "suspended";
	public static final String INTERRUPTED = "interrupted";
	public static final String IS_CUSTOM_ID_EXACT = "isCustomIdExact";
	public static final String IS_INSTANCE_ID_EXACT = "isInstanceIdExact";
	public static final String ORIGINAL_IMAGE_STREAM = "originalImageStream";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String X_COORDINATE_START = "xCoordinateStart";
	public static final String Y_COORDINATE_START = "yCoordinateStart";
	public static final String X_COORDINATE_END = "xCoordinateEnd";
	public static final String Y_COORDINATE_END = "yCoordinateEnd";
	public static final String IMAGE_BYTE_ARRAY = "imageByteArray";
	public static final String IMAGE_STREAM = "imageStream";
	public static final String PAGE_NUMBER = "pageNumber";
	public static final String PAGE_SIZE = "pageSize";
	public static final String CASE_PAGE_NUMBER = "casePageNumber";
	public static final String CASE_PAGE_SIZE = "casePageSize";
	/**
	 * Same key as ProcessActionConstants.KEY_QUERY_RESULT and the key performAction reads from a
	 * custom service's output.
	 */
	public static final String INSTANCES = "instances";
	public static final String MODELS = "models";
	public static final String INSTANCES_COUNT = "instancesCount";
	public static final String INSTANCE_DETAILS = "instanceDetails";
	public static final String CONTENT_STREAM = "contentStream";
	public static final String INSTANCE_SEARCH_QUERY = "instanceSearchQuery";
	public static final String INSTANCE_PARAMETER_QUERY = "instanceParameterQuery";
	public static final String STEP_QUERY = "stepQuery";
	public static final String PROCESS_VERSIONS = "processVersions";
	public static final String PROCESS_TYPES = "processTypes";
	public static final String PROCESS_STEPS = "processSteps";
	public static final String STEPS = "steps";
	public static final String MODEL_DETAILS = "modelDetails";
	public static final String PROCESS_NAME = "processName";
	public static final String MODEL_VERSION = "modelVersion";
	public static final String DEPLOY_VERSION = "deployVersion";
	public static final String STEP_ID = "stepId";
	public static final String STEP_ITERATION = "stepIteration";
	public static final String LOOP_ITERATION = "loopIteration";
	public static final String FIRST_TIME = "firstTime";
	public static final String LAST_TIME = "lastTime";
	public static final String MODEL_TYPE = "modelType";
	public static final String INSTANCE_ITERATION = "instanceIteration";
	public static final String DURATION = "duration";
	public static final String TOTAL_INSTANCES = "totalInstances";
	public static final String RUNNING_INSTANCES = "runningInstances";
	public static final String ERRORED_INSTANCES = "erroredInstances";
	public static final String COMPLETED_INSTANCES = "completedInstances";
	public static final String OTHER_INSTANCES = "otherInstances";
	public static final String USED = "used";
	public static final String ID = "id";
	public static final String VERSION = "version";
	public static final String OUTPUT_FIELDS = "outputFields";
	/**
	 * A flag value rather than a field name: "1" is the text that means execution is enabled.
	 */
	public static final String IS_EXECUTION_ENABLED = "1";
	public static final String IS_BUSINESS_CONSOLE_REQUEST = "businessConsoleRequest";
	/**
	 * The constant names say from and to dates, but the key texts are startedTimeFrom and
	 * startedTimeTo, and the values are what go into the pipeline.
	 */
	public static final String FIRST_FROM_DATE = "startedTimeFrom";
	public static final String FIRST_TO_DATE = "startedTimeTo";
	/**
	 * An event type written as {namespace}localName, paired with the document type below, which
	 * uses the folder:name form.
	 */
	public static final String STAGE_DEF_EVENT_TYPE = "{http://namespaces.softwareag.com/EDA/WebM/Process/1.0}ProcessStageDefinitionsChange";
	public static final String STAGE_DEF_DOC_TYPE = "EventTypes.WebM._1_0:ProcessStageDefinitionsChange";
	/**
	 * Same key that performAction puts into the status-change control document.
	 */
	public static final String PROCESS_INSTANCE_ID = "ProcessInstanceID";
	public static final String PRIORITY = "Priority";
	public static final String USER_TASK_PRIORITY_DATA = "userTaskPriorityData";
	public static final String SHOW_CHILD_PROCESS_INSTANCES = "showChildren";
	public static final String SHOW_CASE_INSTANCES = "showCaseInstances";
	public static final String CHILD_COUNT = "childCount";
	/**
	 * Duplicates PARENT_INSTANCE_ID, so code using either name reads and writes the same entry.
	 */
	public static final String PARENT_PROCESS_ID ="parentInstanceId";
	public static final String PARENT_STEP_TYPE ="parentStepType";
	public static final String PARENTID_LIST = "parentIdList";
	public static final String BUSINESS_DATA = "businessData";
	public static final String RESTART_FAILED_STEP = "restartFailedStep";
	public static final String RESTART_PRIV = "restartPriv";
	public static final String EDIT_PRIV = "editPriv";
	public static final String PROCESS_CONTROL_PRIV = "processControlPriv";
	public static final String DBO_PROCESS_PRIV = "dboProcessPriv";
	/**
	 * A dotted privilege name, unlike the camelCase key names around it.
	 */
	public static final String DBO_PROCESS_PRIV_PORTLET = "webm.func.priv.biz.processes.dboAction";
	
	/**
	 * A row count of 200 rather than a key name, and the only int constant here.
	 */
	public static final int DEF_MAXROWS = 200;




	
}
