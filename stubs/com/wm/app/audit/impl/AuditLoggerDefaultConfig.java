// Stand-in for the host's AuditLoggerDefaultConfig: the settings of an audit logger (a plain holder).
package com.wm.app.audit.impl;

public class AuditLoggerDefaultConfig {
	public final String name;
	public String queueName, dbDestinationName, dbDestinationUri;
	public boolean destinationDatabase, asynchronous, guaranteed, enabled;
	public int retries;
	public long backoff;

	public AuditLoggerDefaultConfig(String name) {
		this.name = name;
	}

	public void setQueueName(String v) {
		queueName = v;
	}

	public void setDestinationDatabase(boolean v) {
		destinationDatabase = v;
	}

	public void setAsynchronous(boolean v) {
		asynchronous = v;
	}

	public void setGuaranteed(boolean v) {
		guaranteed = v;
	}

	public void setRetries(int v) {
		retries = v;
	}

	public void setBackoff(long v) {
		backoff = v;
	}

	public void setEnabled(boolean v) {
		enabled = v;
	}

	public void setDBDestinationName(String v) {
		dbDestinationName = v;
	}

	public void setDBDestinationUri(String v) {
		dbDestinationUri = v;
	}
}
