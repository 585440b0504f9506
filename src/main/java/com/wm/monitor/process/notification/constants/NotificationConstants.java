/*
 * Shared string keys for the process-notification code: request parameter names, the category and
 * subcategory labels, description templates, and attribute keys for payload fields.
 * NotificationCountDao and NotificationDao name every category they return with
 * CATEGORY_BUSINESS_PROCESSES. NotificationDao checks the ATTR_* keys as substrings of the
 * requested output-fields string.
 */
package com.wm.monitor.process.notification.constants;

public class NotificationConstants {
	public static final String PARAMETER_FROM_TIME = "fromTime";
	public static final String PARAMETER_OFFSET = "offset";
	public static final String PARAMETER_END_TIME = "endTime";
	public static final String PARAMETER_NOTIFICATIONTYPE = "notificationType";
	public static final String PARAMETER_PROCESSKEY = "pKey";
	public static final String PARAMETER_MAX_ROWS = "maxRows";
	public static final String PARAMETER_PAGE_NO = "pageNo";
	public static final String PARAMETER_OUTPUT_FIELDS = "outputFields";
	/**
	 * Label given to the single top-level category that both DAOs build.
	 */
	public static final String CATEGORY_BUSINESS_PROCESSES = "Business Processes";
	public static final String SUB_CATEGORY_FAILED = "Failed";
	public static final String SUB_CATEGORY_COMPLETED = "Completed";
	/**
	 * Templates use the %(name) placeholder syntax, which NotificationDao's StrSubstitutor fills,
	 * so "%(procKey) failed" with key OrderFlow becomes "OrderFlow failed".
	 */
	public static final String NOTIFICATION_FAILED_DESCRIPTION = "%(procKey) failed";
	public static final String NOTIFICATION_COMPLETED_DESCRIPTION= "%(procKey) completed";
	/**
	 * NotificationDao matches these keys with String.contains against the output-fields string, so
	 * a key that sits inside another key would also match.
	 */
	public static final String ATTR_INSTANCE_ID = "instanceID";
	public static final String ATTR_PROC_KEY    = "procKey";
	public static final String ATTR_MODEL_VERSION    = "modelVersion";
	public static final String ATTR_AUDITTIMESTAMP    = "auditTimestamp";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_EXTERNAL_ID = "externalID";
	public static final String ATTR_NOTIFICATION_IMAGE = "image";
	public static final String ATTR_NOTIFICATION_CONTEXT_MENU = "contextMenu";
	public static final String ATTR_NOTIFICATION_DESCRIPTION = "description";
	public static final String ATTR_NOTIFICATION_HEADER_TEXT = "headerText";
	public static final String ATTR_NOTIFICATION_TIMESTAMP = "timestamp";
	public static final String ATTR_NOTIFICATION_PAYLOAD = "Payload";
	public static final String ATTR_NOTIFICATION_COUNT = "count";
}
