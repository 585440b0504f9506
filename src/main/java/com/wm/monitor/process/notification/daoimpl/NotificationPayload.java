package com.wm.monitor.process.notification.daoimpl;

import com.wm.monitor.process.notification.dao.INotificationPayload;

/**
 * The payload of one notification: the audit time, instance id, process key, model version,
 * status and external id of a process instance. NotificationDao sets only the fields that were
 * asked for; the others stay null.
 */
public class NotificationPayload implements INotificationPayload
{

	private String procKey;
	/**
	 * Unlike the other fields, which stay null when not asked for, this primitive reads 0 when it
	 * was never set.
	 */
	private long time;
	private String instanceID;
	private String modelVersion;
	private String status;
	/**
	 * No setter checks its value, so null is accepted for every String field.
	 */
	private String externalID;

	public String getProcKey() {
		return procKey;
	}

	public void setProcKey(String procKey) {
		this.procKey = procKey;
	}

	/**
	 * The audit time in epoch milliseconds.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

}
