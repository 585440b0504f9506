package com.wm.monitor.common.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;
import com.wm.util.Values;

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

	/**
	 * The rows of a Table as a BasicList with the Table's columns (their labels as they are), so
	 * that they can be sorted, filtered or shown in pages.
	 */
	public static BasicList getBasicList(Table table, Locale locale) {
		String[] fields = table.getFields();
		BasicList bl = new BasicList(fields, null, locale);
		for (int i = 0; i < table.getRowCount(); i++) {
			Values v = table.getRow(i);
			Object[] row = new Object[fields.length];
			for (int j = 0; j < fields.length; j++)
				row[j] = v.get(fields[j]);
			bl.addRow(row);
		}
		return bl;
	}
}
