package com.wm.monitor.common.util;

/**
 * Class: MonitorException.java
 * Package: com.wm.monitor.common.util.MonitorException
 * The error the package's own logic raises; the services turn it into a ServiceException.
 */
public class MonitorException extends Exception {

	public MonitorException(String message) {
		super(message);
	}

	public MonitorException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}

	public MonitorException(Throwable cause, String message) {
		super(message, cause);
	}
}
