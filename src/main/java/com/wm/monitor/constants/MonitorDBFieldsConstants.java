package com.wm.monitor.constants;

/**
 * Interface for holding the database field names used in wm.monitor
 * pkg services.
 * 
 */
public interface MonitorDBFieldsConstants {
	
	// Instance status constants for database operation
	public static final String TOTAL_INSTANCES = "TOTALINSTANCES";
	/**
	 * Column aliases returned by instance count queries; they must match the SQL column names.
	 */
	public static final String FAILED_INSTANCES = "FAILEDINSTANCES";
	public static final String RUNNING_INSTANCES = "RUNNINGINSTANCES";
	public static final String COMPLETED_INSTANCES = "COMPLETEDINSTANCES";
	public static final String OTHER_INSTANCES = "OTHERINSTANCES";

	public static final String THRESHOLD_SIZE_MB = "THRESHOLD_SIZE_MB";
	public static final String THRESHOLD_NUMBER = "THRESHOLD_NUMBER";
}
