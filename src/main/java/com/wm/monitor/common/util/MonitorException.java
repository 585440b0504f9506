package com.wm.monitor.common.util;

import com.wm.app.b2b.server.ServiceException;

/**
 * Class: MonitorException.java
 * Package: com.wm.monitor.common.util.MonitorException
 * The error the package's own logic raises; the services turn it into a ServiceException.
 */
public class MonitorException extends ServiceException {

	public MonitorException(String message) {
		super(message);
	}

	public MonitorException(Throwable cause) {
		super(cause);
	}

	/**
	 * The message goes to ServiceException and the cause is attached afterwards, so both are kept.
	 */
	public MonitorException(Throwable cause, String message) {
		super(message);
		initCause(cause);
	}
}
