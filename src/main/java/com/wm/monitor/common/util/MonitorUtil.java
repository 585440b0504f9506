package com.wm.monitor.common.util;

import com.wm.app.b2b.server.ServiceException;

/**
 * Class: MonitorUtil.java
 * Package: com.wm.monitor.common.util.MonitorUtil
 * Helpers shared by the package's services.
 */
public class MonitorUtil {

	/**
	 * Logs an error caught in a service and raises it as a ServiceException (a ServiceException
	 * is raised as it is).
	 */
	public static void rethrow(Throwable e, String className, String method) throws ServiceException {
		Debug.logError(0, 119, className + "." + method + ": " + e);
		if (e instanceof ServiceException)
			throw (ServiceException) e;
		throw new ServiceException(e);
	}
}
