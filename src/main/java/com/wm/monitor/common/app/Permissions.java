package com.wm.monitor.common.app;

/**
 * Class: Permissions.java
 * Package: com.wm.monitor.common.app.Permissions
 * How the package reaches the portal that grants privileges and data-level security:
 * set at startup from the package's settings.
 */
public class Permissions {
	public static String portalHost = null;
	public static int portalPort = 8585;
	public static String portalPath = null;
	public static String portalTransport = null;
	public static boolean dlsEnabled = false;
	public static String dlsSuperUser = null;
	public static String portalUsername = null;
	public static String portalDecryptPassword = null;
}
