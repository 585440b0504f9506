package com.wm.monitor.common.util;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Class: MonitorUtil.java
 * Package: com.wm.monitor.common.util.MonitorUtil
 * Helpers shared by the package's services: required inputs, the package's settings
 * (monitor.cnf in the package config folder), passwords, cluster awareness.
 */
public class MonitorUtil {

	/** Milliseconds a monitor database connection may take (wm.monitor.connTimeout). */
	public static int MAX_CONNECTION_TIMEOUT_MONITOR = 10000;
	/** Idle timeout of the archiving connection pool, 0 when none is configured. */
	public static int IDLE_TIMEOUT_ARCHIVE = 0;

	private static Properties monitorProps = new Properties();
	private static final Map<String, String> passwords = new HashMap<String, String>();

	/**
	 * Logs an error caught in a service and raises it as a MonitorException (one is raised as
	 * it is; another ServiceException keeps its message).
	 */
	public static void rethrow(Throwable e, String className, String method) throws MonitorException {
		Debug.logError(0, 119, className + "." + method + ": " + e);
		if (e instanceof MonitorException)
			throw (MonitorException) e;
		if (e instanceof ServiceException)
			throw new MonitorException(e, e.getMessage());
		throw new MonitorException(e);
	}

	/** The value of a pipeline input that must be there, as a String. */
	public static String getRequiredParam(IData pipeline, String key) throws ServiceException {
		Object value = ValuesEmulator.get(pipeline, key);
		if (value == null || value.toString().length() == 0)
			throw new ServiceException(PkgUtil.msg(801, key));
		return value.toString();
	}

	/** Keeps the package's settings read from monitor.cnf. */
	public static synchronized void initMonitorProperties(Properties props) {
		monitorProps = props;
	}

	public static synchronized String getMonitorProperty(String key) {
		return monitorProps.getProperty(key);
	}

	/** Changes one of the package's settings and saves them to monitor.cnf. */
	public static synchronized void setMonitorProperty(String key, String value) {
		monitorProps.setProperty(key, value);
		File cnf = new File(Server.getResources().getPackageConfigDir("WmMonitor"), "monitor.cnf");
		try {
			OutputStream out = new FileOutputStream(cnf);
			try {
				monitorProps.store(out, "");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Debug.logError(0, 119, "monitor.cnf could not be saved: " + e);
		}
	}

	/** Whether tables are cached in memory (wm.monitor.useCache). */
	public static boolean useCache() {
		return "true".equalsIgnoreCase(getMonitorProperty("wm.monitor.useCache"));
	}

	/** The password kept under a handle, null if none. */
	public static synchronized String getPassword(String handle) {
		return passwords.get(handle);
	}

	public static synchronized void updatePassword(String handle, String password) {
		passwords.put(handle, password);
	}

	/** "true" when the server runs in a cluster (the server's watt.server.cluster.aware). */
	public static String clusterAware() {
		return System.getProperty("watt.server.cluster.aware", "false");
	}

	public static boolean isClusterAware() {
		return "true".equalsIgnoreCase(clusterAware());
	}

	/** The number of calendar weeks (rows of a month view) that a month spans in the locale. */
	public static int getNumWk(int year, int month, Locale locale) {
		Calendar cal = Calendar.getInstance(locale);
		cal.clear();
		cal.set(year, month, 1);
		int lead = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return (lead + days + 6) / 7;
	}

	/** The character that hasInvalidCharacters found last, for the error message. */
	public static String INVALIDCHAR = "";

	/** The widest value of each input the logging services take: the width of its column. */
	private static final Map<String, Integer> MAX_LENGTHS = new HashMap<String, Integer>();
	static {
		for (String name : new String[] { "processKey", "instanceID", "processLabel", "stepID", "stepLabel",
				"fieldName", "fieldAlias", "documentName" })
			MAX_LENGTHS.put(name, Integer.valueOf(255));
		MAX_LENGTHS.put("documentType", Integer.valueOf(1024));
		MAX_LENGTHS.put("serviceName", Integer.valueOf(1024));
		MAX_LENGTHS.put("errorMsg", Integer.valueOf(4000));
		// errorStackTrace goes to a TEXT column, which takes any length
	}

	/** The process and step status codes by their names (any case). */
	private static final Map<String, Integer> PROCESS_STATUSES = new HashMap<String, Integer>();
	static {
		String[] names = { "Started", "Completed", "Failed", "Suspended", "Waiting", "Expired", "Retry Limit",
				"Cancelled", "Resumed" };
		int[] codes = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x40, 0x200, 0x400, 0x800 };
		for (int i = 0; i < names.length; i++)
			PROCESS_STATUSES.put(names[i].toLowerCase(Locale.ROOT), Integer.valueOf(codes[i]));
	}

	/**
	 * Whether the value holds one of the invalid characters; the first one found is kept in
	 * INVALIDCHAR. A null value holds none.
	 */
	public static boolean hasInvalidCharacters(String value, String invalid) {
		if (value == null)
			return false;
		for (int i = 0; i < value.length(); i++) {
			if (invalid.indexOf(value.charAt(i)) >= 0) {
				INVALIDCHAR = String.valueOf(value.charAt(i));
				return true;
			}
		}
		return false;
	}

	/** Whether the value fits the width kept for the input of that name; a null value fits. */
	public static boolean isLengthOK(String value, String name) {
		Integer max = MAX_LENGTHS.get(name);
		return value == null || max == null || value.length() <= max.intValue();
	}

	/**
	 * The status codes of the status names, in their order; 0 for a name that is no status.
	 * A null list gives null (no status).
	 */
	public static int[] convertProcessStatus(String[] names) {
		if (names == null)
			return null;
		int[] codes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			Integer code = names[i] == null ? null : PROCESS_STATUSES.get(names[i].trim().toLowerCase(Locale.ROOT));
			codes[i] = code == null ? 0 : code.intValue();
		}
		return codes;
	}

	/** The server's audit runtime, with a context stack of its own. */
	public static IAuditRuntime getRuntime() throws AuditException {
		IAuditRuntime ar = AuditLogManager.getAuditRuntime();
		if (ar == null)
			throw new AuditException("Audit Runtime not available", MonitorUtil.class.getName());
		return ar;
	}
}
