package com.wm.monitor.common.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;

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

	/**
	 * Replaced as a whole by initMonitorProperties. Every read and write goes through the
	 * synchronized methods.
	 */
	private static Properties monitorProps = new Properties();
	/**
	 * Held in memory only; nothing here saves them.
	 */
	private static final Map<String, String> passwords = new HashMap<String, String>();

	/**
	 * Logs an error caught in a service and raises it as a MonitorException (one is raised as
	 * it is; another ServiceException keeps its message).
	 */
	public static void rethrow(Throwable e, String className, String method) throws MonitorException {
		Debug.logError(0, 119, className + "." + method + ": " + e);
		// MonitorException is itself a ServiceException, so it must be tested first to be rethrown
		// unchanged.
		if (e instanceof MonitorException)
			throw (MonitorException) e;
		if (e instanceof ServiceException)
			throw new MonitorException(e, e.getMessage());
		throw new MonitorException(e);
	}

	/** The value of a pipeline input that must be there, as a String. */
	public static String getRequiredParam(IData pipeline, String key) throws ServiceException {
		Object value = ValuesEmulator.get(pipeline, key);
		// Empty text counts as missing, as null does; message 801 names the key.
		if (value == null || value.toString().length() == 0)
			throw new ServiceException(PkgUtil.msg(801, key));
		return value.toString();
	}

	/** Keeps the package's settings read from monitor.cnf. */
	public static synchronized void initMonitorProperties(Properties props) {
		// Keeps the very object passed in, so later changes by the caller show here.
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
			// The whole set is written, replacing the file. If saving fails, the error is only
			// logged and the changed value stays in memory.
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
		// Gives "false" when the property is unset.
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
		// Days of the previous month shown in the first row; +7 keeps the result non-negative. For
		// example, the 1st on a Wednesday with Sunday first gives lead 3, and 31 days then give (3
		// + 31 + 6) / 7 = 5 weeks.
		int lead = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return (lead + days + 6) / 7;
	}

	/** The value of a pipeline input as a long, the default when it is missing or not a number. */
	public static long getLong(IData pipeline, String key, long def) {
		Object value = ValuesEmulator.get(pipeline, key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			// Surrounding spaces are trimmed. Text such as "5.5" gives def, while a Number value
			// is truncated by longValue.
			return value == null ? def : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A date given as text (or as milliseconds) in milliseconds since the epoch. */
	public static Long parseDate(String date) {
		String s = date.trim();
		// Only an optional minus sign and digits are taken as milliseconds; anything else is
		// parsed as date text.
		if (s.matches("-?\\d+"))
			return Long.valueOf(s);
		return (Long) new DateTime(s).getValue();
	}

	/** The time (milliseconds) the given number of days before now: the cutoff of an archive job. */
	public static long createAgedDate(long days) {
		// The long factors keep the product from overflowing int: 30 days is 2 592 000 000 ms,
		// beyond int range.
		return System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
	}

	/** A named range ("Today") or a date (the whole of that day) as a range of times. */
	public static Range createDateRangeString(String range) {
		// "Today" matches in any case and is formatted in the default time zone.
		if (range.equalsIgnoreCase("Today"))
			return new Range(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		return new Range(range);
	}

	/** A range of times as the bounds of a BETWEEN on a column that holds milliseconds. */
	public static Function getTimestamp(Range range) {
		// The bounds are joined as text into one function, so the column must hold milliseconds as
		// the bounds do.
		return new Function(range.getBegin().getValue() + " AND " + range.getEnd().getValue());
	}

	/** A time in milliseconds as a value to compare a column holding milliseconds with. */
	public static Long getTimestampFromDate(long date) {
		return Long.valueOf(date);
	}

	public static DateTime getDateTimeFromLong(long time) {
		return new DateTime(time);
	}

	/** A GMT time shifted back by the local zone and daylight saving offsets. */
	public static long getLocalTime(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		// Both offsets in effect at that instant are subtracted: a zone of +1 h with +1 h of
		// daylight saving subtracts 7 200 000 ms.
		return timestamp - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET);
	}

	/** The values as literals of an IN list. */
	public static InList createInList(Object[] values) {
		InList il = new InList();
		// A null array gives an empty list.
		for (int i = 0; values != null && i < values.length; i++)
			il.addField(new Field(values[i]));
		return il;
	}

	public static InList createInList(int[] values) {
		InList il = new InList();
		for (int i = 0; values != null && i < values.length; i++)
			il.addField(new Field(Integer.valueOf(values[i])));
		return il;
	}

	/** An IN list of one parameter marker for each value; the caller binds them in order. */
	public static InList createInListAsParams(Object[] values) {
		InList il = new InList();
		// Only the count of values matters here; the caller must bind them in the same order.
		for (int i = 0; values != null && i < values.length; i++)
			il.addField(new Field(new PSParameter()));
		return il;
	}

	public static InList createInListAsParams(int[] values) {
		InList il = new InList();
		for (int i = 0; values != null && i < values.length; i++)
			il.addField(new Field(new PSParameter()));
		return il;
	}

	/** Puts a value into the pipeline under a name. */
	public static void storeInPipe(String name, Object value, IData pipeline) {
		ValuesEmulator.put(pipeline, name, value);
	}

	/** Puts a value into the pipeline and keeps it in the session under the same name. */
	public static void storeInPipeAndSession(String name, Object value, IData pipeline) {
		ValuesEmulator.put(pipeline, name, value);
		// A null value goes into the pipeline only, never into the session.
		if (value != null)
			Service.getSession().putClean(name, value);
	}

	/** The rows of a list as a table with the list's column names. */
	public static com.wm.util.Table convertBasicListToTable(BasicList bl) {
		return convertBasicListToTable(bl, bl.getFields());
	}

	/** The rows of a list as a table whose columns take the given names, in column order. */
	public static com.wm.util.Table convertBasicListToTable(BasicList bl, String[] cols) {
		com.wm.util.Table t = new com.wm.util.Table(cols);
		// Rewound before and after copying, so the caller's list starts at its beginning whatever
		// its position was.
		bl.beforeFirst();
		while (bl.next())
			t.addRow(bl.getRow());
		bl.beforeFirst();
		return t;
	}

	/**
	 * The rows of a Table as a BasicList with the Table's columns (their labels as they are), so
	 * that they can be sorted, filtered or shown in pages.
	 */
	public static BasicList getBasicList(com.wm.util.Table table, Locale locale) {
		String[] fields = table.getFields();
		BasicList bl = new BasicList(fields, null, locale);
		for (int i = 0; i < table.getRowCount(); i++) {
			Values v = table.getRow(i);
			Object[] row = new Object[fields.length];
			// Values are taken by field name; a row lacking a field gets null there.
			for (int j = 0; j < fields.length; j++)
				row[j] = v.get(fields[j]);
			bl.addRow(row);
		}
		return bl;
	}

	/** A pipeline stored as bytes (IData XML) read back. */
	public static IData binDecode(InputStream in) throws java.io.IOException {
		return new IDataXMLCoder().decode(in);
	}

	/** The value (as text) of a field of a pipeline, by name or by a path of names separated by '/'. */
	public static String getFieldValuefromIData(IData pipe, String fieldName) {
		Object value = pipe;
		String[] path = fieldName.split("/");
		// Each name steps one record deeper; reaching a value that is not a record before the path
		// ends gives null.
		for (int i = 0; i < path.length; i++) {
			if (!(value instanceof IData))
				return null;
			value = ValuesEmulator.get((IData) value, path[i]);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * A filter on a logged field as criteria: the instance id column is IN the instances that
	 * logged the field ("name,value") with a value that compares by the operator (the value
	 * column by the field type: Number, Date, else String).
	 */
	public static CriteriaSet parseCriteriaFilter(String nameAndValue, String op, String fieldType, Column instanceId) {
		// The split is at the first comma only, so the value may hold commas: "Customer,acme,inc"
		// gives the name Customer and the value "acme,inc". No comma gives null.
		int comma = nameAndValue.indexOf(',');
		if (comma < 0)
			return null;
		String name = nameAndValue.substring(0, comma), value = nameAndValue.substring(comma + 1);
		Table fld = new Table("PRA_STEP_LOGGED_FIELD");
		Query sub = new Query();
		sub.addSelectColumn(new Column(fld, "INSTANCEID"));
		sub.addWhereCriterion(new Column(fld, "FIELDNAME"), "=", name);
		// A Number value must parse as a double, and a Date value as parseDate text or digits, or
		// an unchecked exception is thrown.
		if ("Number".equalsIgnoreCase(fieldType))
			sub.addWhereCriterion(new Column(fld, "NUMBERVALUE"), op, Double.valueOf(value));
		else if ("Date".equalsIgnoreCase(fieldType))
			sub.addWhereCriterion(new Column(fld, "DATEVALUE"), op, parseDate(value));
		else
			sub.addWhereCriterion(new Column(fld, "STRINGVALUE"), op, value);
		CriteriaSet cs = new CriteriaSet();
		// The instance id column is compared IN the subquery of the instances that logged the
		// field.
		cs.addCriterion(instanceId, "IN", sub);
		return cs;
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
		// Names and codes pair by index. Lower-casing with Locale.ROOT keeps the lookup
		// independent of the default locale.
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
			// Reports the earliest invalid character in the value, not the first one in the
			// invalid list.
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
		// A name with no entry has no limit. The length is counted in UTF-16 units.
		return value == null || max == null || value.length() <= max.intValue();
	}

	/**
	 * The status codes of the status names, in their order; 0 for a name that is no status.
	 * A null list, or one without any name (the list services pass {status} when no status is
	 * given), gives null (no status).
	 */
	public static int[] convertProcessStatus(String[] names) {
		return codesOf(names, PROCESS_STATUSES, 0);
	}

	/**
	 * The codes of the names (any case), in their order; unknown for a name that has none. A null
	 * list, or one without any name, gives null.
	 */
	private static int[] codesOf(String[] names, Map<String, Integer> byName, int unknown) {
		boolean named = false;
		// Null or blank names alone count as no list: {""} gives null, while {"Failed", "x"} gives
		// {4, unknown}.
		for (int i = 0; names != null && i < names.length; i++)
			named |= names[i] != null && names[i].trim().length() > 0;
		if (!named)
			return null;
		int[] codes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// Names are trimmed and lower-cased before the lookup; a null entry in an otherwise
			// named list gets unknown.
			Integer code = names[i] == null ? null : byName.get(names[i].trim().toLowerCase(Locale.ROOT));
			codes[i] = code == null ? unknown : code.intValue();
		}
		return codes;
	}

	/** The server's audit runtime, with a context stack of its own. */
	public static IAuditRuntime getRuntime() throws AuditException {
		IAuditRuntime ar = AuditLogManager.getAuditRuntime();
		// A missing runtime raises an error rather than returning null.
		if (ar == null)
			throw new AuditException("Audit Runtime not available", MonitorUtil.class.getName());
		return ar;
	}

	/** The service status codes by their names (any case). */
	private static final Map<String, Integer> SERVICE_STATUSES = new HashMap<String, Integer>();
	static {
		String[] names = { "Started", "Completed", "Failed", "Resubmitted" };
		int[] codes = { 0x01, 0x02, 0x04, 0x8000 };
		for (int i = 0; i < names.length; i++)
			SERVICE_STATUSES.put(names[i].toLowerCase(Locale.ROOT), Integer.valueOf(codes[i]));
	}

	/**
	 * The service status codes of the status names, in their order; 0 for a name that is no status.
	 * A null list, or one without any name, gives null (no status).
	 */
	public static int[] convertServiceStatus(String[] names) {
		return codesOf(names, SERVICE_STATUSES, 0);
	}

	/**
	 * The document type codes (WMDOCUMENT.STATUS) by their names (any case): a published document
	 * (0), one delivered to a client (1), a complete one (0x8000, the type of the audit record a
	 * resubmission publishes).
	 */
	private static final Map<String, Integer> DOCUMENT_TYPES = new HashMap<String, Integer>();
	static {
		String[] names = { "Published", "Delivered", "Completed" };
		// 0 is a real type here, which is why convertDocumentType marks unknown names with -1.
		int[] codes = { 0, 1, 0x8000 };
		for (int i = 0; i < names.length; i++)
			DOCUMENT_TYPES.put(names[i].toLowerCase(Locale.ROOT), Integer.valueOf(codes[i]));
	}

	/**
	 * The document type codes of the type names, in their order; -1 (no type) for a name that is
	 * no type, as 0 is one. A null list, or one without any name, gives null (no type).
	 */
	public static int[] convertDocumentType(String[] names) {
		return codesOf(names, DOCUMENT_TYPES, -1);
	}

	/** The value of a pipeline input that must be there, as an int. */
	public static int getRequiredInt(IData pipeline, String key) throws ServiceException {
		String value = getRequiredParam(pipeline, key);
		try {
			// Surrounding spaces are trimmed; text that is not an int is raised as a
			// ServiceException.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ServiceException(e);
		}
	}

	/** A pipeline stored as bytes (IData XML) read back; null when there are none or they cannot be read. */
	public static IData convertByteArrayToIData(byte[] bytes) {
		if (bytes == null)
			return null;
		try {
			return new IDataXMLCoder().decodeFromBytes(bytes);
		} catch (java.io.IOException e) {
			Debug.logError(0, 119, "stored pipeline cannot be read: " + e);
			return null;
		}
	}

	/** A document stored as bytes read back (see convertByteArrayToIData) and kept in the session under that name. */
	public static IData convertByteArrayToIData(byte[] bytes, String name) {
		IData d = convertByteArrayToIData(bytes);
		// The decoded value goes into the session even when it is null.
		Service.getSession().putClean(name, d);
		return d;
	}

	/**
	 * The fields of a pipeline as lines "path=value", in order: the path of a field in a record is
	 * the record's path, "/" and its name; an element of an array is named name[index]. The prefix
	 * starts every path.
	 */
	public static java.util.List<String> convertIDataToFlatList(String prefix, IData pipe) {
		java.util.List<String> lines = new java.util.ArrayList<String>();
		if (pipe == null)
			return lines;
		IDataCursor c = pipe.getCursor();
		// The prefix is prepended as given, so it should be "" or end with "/".
		while (c.next())
			flatten(prefix + c.getKey(), c.getValue(), lines);
		c.destroy();
		return lines;
	}

	private static void flatten(String path, Object value, java.util.List<String> lines) {
		// For example, {a: {b: "1"}, c: ["x", "y"]} gives a/b=1, c[0]=x and c[1]=y; a null value
		// gives "path=".
		if (value instanceof IData)
			lines.addAll(convertIDataToFlatList(path + "/", (IData) value));
		else if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			for (int i = 0; i < a.length; i++)
				flatten(path + "[" + i + "]", a[i], lines);
		} else
			lines.add(path + "=" + (value == null ? "" : value));
	}

	/**
	 * Applies edits to a pipeline: one "path=value" a line (paths as convertIDataToFlatList gives
	 * them) sets that field, or that element of a String array, to the text; a record on the path
	 * that is missing is added.
	 */
	public static void applyEdits(IData pipe, String edits) {
		if (pipe == null || edits == null)
			return;
		// Accepts both \n and \r\n line ends.
		for (String line : edits.split("\\r?\\n")) {
			int eq = line.indexOf('=');
			// Skips lines with no '=' or an empty path. The value is everything after the first
			// '=', so it may contain '='.
			if (eq <= 0)
				continue;
			String[] path = line.substring(0, eq).split("/");
			IData rec = pipe;
			for (int i = 0; i < path.length - 1 && rec != null; i++) {
				Object next = element(rec, path[i]);
				// Only a missing plain name creates a record. A missing array element leaves rec
				// null, and the line is skipped.
				if (next == null && path[i].indexOf('[') < 0) {
					next = com.wm.data.IDataFactory.create();
					ValuesEmulator.put(rec, path[i], next);
				}
				rec = next instanceof IData ? (IData) next : null;
			}
			if (rec == null)
				continue;
			String last = path[path.length - 1], value = line.substring(eq + 1);
			int b = last.indexOf('[');
			// Values are always stored as text. An indexed name edits only an existing String[]
			// within its length and never grows it; a non-numeric index throws
			// NumberFormatException.
			if (b < 0)
				ValuesEmulator.put(rec, last, value);
			else if (ValuesEmulator.get(rec, last.substring(0, b)) instanceof String[]) {
				String[] a = (String[]) ValuesEmulator.get(rec, last.substring(0, b));
				int i = Integer.parseInt(last.substring(b + 1, last.length() - 1));
				if (i < a.length)
					a[i] = value;
			}
		}
	}

	/** The value of name or name[index] in a record; null when there is none. */
	private static Object element(IData rec, String name) {
		int b = name.indexOf('[');
		if (b < 0)
			return ValuesEmulator.get(rec, name);
		Object a = ValuesEmulator.get(rec, name.substring(0, b));
		int i = Integer.parseInt(name.substring(b + 1, name.length() - 1));
		// Gives null for a value that is not an array or an index past its end.
		return a instanceof Object[] && i < ((Object[]) a).length ? ((Object[]) a)[i] : null;
	}

	/** The rows of a table as maps of their entries (name to value, in row order); null for no table. */
	public static Map[] convertTableToMapArray(com.wm.util.Table table) {
		if (table == null)
			return null;
		Map[] maps = new Map[table.getRowCount()];
		for (int i = 0; i < maps.length; i++) {
			// Insertion order keeps each row's entries in cursor order.
			Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
			IDataCursor c = table.getRow(i).getCursor();
			while (c.next())
				m.put(c.getKey(), c.getValue());
			c.destroy();
			maps[i] = m;
		}
		return maps;
	}

	/** Whether the text holds the characters given; a null text does not. */
	public static boolean charCheck(String text, String chars) {
		// Looks for the whole sequence, not any one character: ("a-b", "-b") is true, ("ab", "ba")
		// is false.
		return text != null && text.contains(chars);
	}

	/** The numbers of a text cut at each delimiter ("48_67_12" at "_" gives 48, 67 and 12). */
	public static Integer[] createIntArray(String text, String delimiter) {
		// The delimiter is quoted, so "." or "|" split literally. Trailing empty parts are dropped
		// ("1_2_" gives 1 and 2); an empty part inside throws NumberFormatException.
		String[] parts = text.split(java.util.regex.Pattern.quote(delimiter));
		Integer[] ints = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++)
			ints[i] = Integer.valueOf(parts[i].trim());
		return ints;
	}

	/**
	 * A report date in milliseconds: a day given as yyyy-MM-dd stands for its start in UTC, as the
	 * data mart counts days; digits are milliseconds. Other text throws a DateTimeParseException.
	 */
	public static Long parseDateReports(String date) {
		String s = date.trim();
		if (s.matches("-?\\d+"))
			return Long.valueOf(s);
		// Day n after the epoch gives n × 86 400 000 ms, the start of that day in UTC whatever the
		// local zone.
		return Long.valueOf(java.time.LocalDate.parse(s).toEpochDay() * 86400000L);
	}

	/** A named range ("Today") or a date as a range of times in milliseconds, as the audit tables keep times. */
	public static Range createDateRangeTimeStampLong(String range) {
		// Same range as createDateRangeString.
		return createDateRangeString(range);
	}

	/** The value of a pipeline input that must be there, as it is. */
	public static Object getRequiredObject(IData pipeline, String key) throws ServiceException {
		Object value = ValuesEmulator.get(pipeline, key);
		// Only null counts as missing here, unlike getRequiredParam, which also rejects empty
		// text.
		if (value == null)
			throw new ServiceException(PkgUtil.msg(801, key));
		return value;
	}

	/** A pipeline as bytes (IData XML), as the audit tables keep pipelines. */
	public static byte[] encodeToBytes(IData pipeline) throws java.io.IOException {
		return new IDataXMLCoder().encodeToBytes(pipeline);
	}
}
