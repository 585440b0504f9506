package com.wm.monitor.common.util;

/**
 * Class: Debug.java
 * Package: com.wm.monitor.common.util.Debug
 * The package's log: each entry names the facility and the message number, with the message text
 * from PkgUtil. Debug entries are written up to the level set by the system property
 * monitor.debug.level (0, the default, writes none).
 */
public class Debug {
	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	private static final int LEVEL = Integer.getInteger("monitor.debug.level", 0);

	public static void logCritical(int msgId, int facility, Object... args) {
		log("C", msgId, facility, args);
	}

	public static void logError(int msgId, int facility, Object... args) {
		log("E", msgId, facility, args);
	}

	public static void logWarning(int msgId, int facility, Object... args) {
		log("W", msgId, facility, args);
	}

	public static void logDebug(int msgId, int facility, Object... args) {
		// logDebug is level 1, so it is written only when monitor.debug.level is 1 or more.
		logDebugPlus(1, msgId, facility, args);
	}

	public static void logDebugPlus(int level, int msgId, int facility, Object... args) {
		if (level <= LEVEL)
			log("D", msgId, facility, args);
	}

	public static String stackTraceToString(Throwable t) {
		java.io.StringWriter sw = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(sw));
		return sw.toString();
	}

	private static void log(String kind, int msgId, int facility, Object[] args) {
		// With msgId 0 the arguments are the text, joined by spaces. Facility 119 and an error
		// give the prefix "[MON.119.0E]".
		System.err.println("[MON." + facility + "." + msgId + kind + "] " + (msgId == 0 ? join(args) : PkgUtil.msg(msgId, args)));
	}

	private static String join(Object[] args) {
		StringBuilder sb = new StringBuilder();
		// A space goes before an argument only once the text is non-empty, so empty leading
		// arguments add nothing.
		for (Object a : args)
			sb.append(sb.length() > 0 ? " " : "").append(a);
		return sb.toString();
	}
}
