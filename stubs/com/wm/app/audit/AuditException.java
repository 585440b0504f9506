// Stand-in for the host's AuditException: the audit runtime cannot be had or cannot take a record.
package com.wm.app.audit;

public class AuditException extends Exception {
	public AuditException(String message, String source) {
		super(source + ": " + message);
	}
}
