/*
 * Startup and admin services for the monitor package. startup loads monitor.cnf and then
 * portparams.xml into MonitorUtil's property cache, sets up ACLs, registers an audit logger,
 * schedules the image-cleanup and cache-loader tasks through pub.scheduler, and copies the portal
 * connection settings into static fields of Permissions. The config read must come before the
 * install read, because the install step only fills values that monitor.cnf left blank. The
 * migration services share one ProcessAccess in _pa, created lazily by initialize. They rewrite
 * deployment times and image dimensions, then mark the database as migrated.
 */
package wm.monitor;

import com.webmethods.bpo.common.dls.SecurityManagerProxy;
import com.webmethods.caf.wsclient.AuthCredentials;
import com.webmethods.caf.wsclient.WSClient;
import com.webmethods.caf.wsclient.WSClientConfig;
import com.webmethods.caf.wsclient.logging.ConsoleLogListener;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ReportingUtil;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

// --- <<IS-END-IMPORTS>> ---

public final class admin implements Constants, TableConstants{

	static final admin _instance = new admin();
	/**
	 * Record type name under which auditInit registers the audit logger configuration.
	 */
	public static final String RECTYPE_CONTROL = "com.wm.monitor.util.schema.ControlRecordType";

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }
	// --- <<IS-START-SHARED>> ---
	// --- <<IS-END-SHARED>> ---

	public static final void startup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startup)>> ---
		try {
			// populate cache of server configuration properties from file
			getConfigProperties(pipeline);
			// populate cache of install properties from file
			getInstallProperties(pipeline);
			// Create the Monitor groups and ACLs if the ACL setting is outdated.
			aclInit(pipeline);
			
			// set up the Integration Server AuditLogger
			auditInit(pipeline);
	
			// set up scheduler to clean up image directory periodically
			scheduleImageCleanup(pipeline);
			// Load tables to cache if caching is on
			if (MonitorUtil.useCache())
				scheduleCacheLoader(pipeline);
	
			// Invalidate reporting utility caches
			// in the event that we have stale information
			ReportingUtil.clearCaches();
	
			// Disable dlsCache.
			System.setProperty("dlsCacheEnabled", "false");
	
			// wm.monitor.myWebmethodsHost
			Permissions.portalHost = MonitorUtil
					.getMonitorProperty("wm.monitor.myWebmethodsHost");
			// wm.monitor.myWebmethodsPort
			String port = MonitorUtil
					.getMonitorProperty("wm.monitor.myWebmethodsPort");
			// If the port property is unset or empty, Permissions.portalPort keeps its current
			// value. A non-numeric value is caught and also leaves the port unchanged.
			if (port != null && port.length() > 0) {
				try {
					// trim lets a value padded with spaces, such as " 8585 ", still parse.
					Permissions.portalPort = Integer.parseInt(port.trim());
				} catch (NumberFormatException nfe) {
				}
			}
	
			// wm.monitor.myWebmethodsPath
			Permissions.portalPath = MonitorUtil
					.getMonitorProperty("wm.monitor.myWebmethodsPath");
			// wm.monitor.myWebmethodsTransport
			Permissions.portalTransport = MonitorUtil
					.getMonitorProperty("wm.monitor.myWebmethodsTransport");
	
			// wm.monitor.dlsEnabled
			String dls = MonitorUtil.getMonitorProperty("wm.monitor.dlsEnabled");
			// Calling equalsIgnoreCase on the constant makes a null property yield false instead
			// of throwing.
			Permissions.dlsEnabled = "true".equalsIgnoreCase(dls);
			// wm.monitor.dlsSuperUser
			Permissions.dlsSuperUser = MonitorUtil
					.getMonitorProperty("wm.monitor.dlsSuperUser");
	
			// wm.monitor.myWebmethodsUserName
			Permissions.portalUsername = MonitorUtil
					.getMonitorProperty("wm.monitor.myWebmethodsUserName");
			// MonitorMWSPassword
			if (MonitorUtil.getPassword("MonitorMWSPassword") == null) {
				// When no password is stored under this key, a default is written first, so the
				// getPassword call that follows has a value to read.
				MonitorUtil.updatePassword("MonitorMWSPassword", "manage");
			}
			Permissions.portalDecryptPassword = MonitorUtil
					.getPassword("MonitorMWSPassword");
	
			//=========================================================================
			// Authentication and caching
			if (Permissions.portalHost != null) {
			
				// portalHost is usually set here, because getInstallProperties writes a fallback
				// host whenever portparams.xml exists and monitor.cnf gave none. The WSClient is
				// initialised with the portal credentials before the security proxy is contacted.
				AuthCredentials systemCred = new AuthCredentials(Permissions.portalUsername, Permissions.portalDecryptPassword);
		
		        // Create client configuration object by passing the credentials
				WSClientConfig clientConfig = new WSClientConfig(systemCred);
					     
				// Initialize the wsclient with the newly created configuration
				WSClient.init(clientConfig);
		
				// Register the log listener.
				WSClient.addLogListener(new ConsoleLogListener());
			
				// The proxy is obtained with the settings just read and its cache is invalidated,
				// so no permission data cached before this startup is used.
				SecurityManagerProxy.getSecurityManagerProxy(Permissions.portalHost, Permissions.portalPort, Permissions.portalPath, Permissions.portalTransport, Permissions.dlsEnabled, Permissions.dlsSuperUser).invalidateCache(); 
			}
			//=========================================================================		
			// set connection time out for Monitor
			String connTimeout = MonitorUtil.getMonitorProperty("wm.monitor.connTimeout");
			// Defaults to 10000 when the property is absent. A non-numeric value throws
			// NumberFormatException, which the catch below turns into a ServiceException, and the
			// idle timeout line is then skipped.
			MonitorUtil.MAX_CONNECTION_TIMEOUT_MONITOR = connTimeout == null ? 10000 : Integer.parseInt(connTimeout);
			// Takes the idle timeout of the pool behind the "Archiving" function, or 0 when no
			// such pool is configured.
			MonitorUtil.IDLE_TIMEOUT_ARCHIVE    = getIdleTimeout();
		} catch (Exception x) {
			// Any failure stops the remaining startup steps and is reported to the caller as a
			// ServiceException.
			x.printStackTrace();
			throw new ServiceException(x);
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	private static int getIdleTimeout() throws SQLException {
			// Looks up the connection pool assigned to the "Archiving" functional alias. A missing
			// assignment gives 0 instead of an error.
			IJDBCConnPoolConfig poolConfig = getPoolConfig("Archiving");
			if (poolConfig != null) {
		        return poolConfig.getIdleTimeout();
			}
		    return 0;
	}
	
	/**
	 * Resolves a functional alias in two hops: alias to function config, then function config to
	 * pool alias to pool config. It returns null if either hop finds nothing.
	 */
	private static IJDBCConnPoolConfig getPoolConfig(String functionalAlias) throws SQLException {
		    IJDBCConnPoolConfig poolConfig = null;
		    IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin(); 
		    IJDBCFunctionConfig functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
		
		    if (functionConfig == null) {
		    	return null;
		    }
		
		    String poolAlias = functionConfig.getConnPoolAlias();
		    // An empty pool alias is treated the same as no assignment.
		    if (poolAlias == null || poolAlias.equals("")) {
		    	return null;
		    }
		    poolConfig = poolAdmin.getConnPoolConfig(poolAlias);  
	
		    return poolConfig;
	}
	
	// --- <<IS-END-SHARED>> ---

	
	public static final void scheduleCacheLoader (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(scheduleCacheLoader)>> ---
		
		String svcNm = "wm.monitor.cache:loadAllCacheFromDB";
	    // The cluster-aware flag is a string; only "true", in any case, makes the task
	    // cluster-wide.
	    String isClusterAware = MonitorUtil.clusterAware();
		Debug.logDebugPlus(4, 0, 119, "scheduleCacheLoader isClusterAware: "+ isClusterAware);
		// Adds the repeating task only when isScheduled finds no matching task, so repeated
		// startups do not stack duplicate loaders.
		if (!isScheduled(svcNm, isClusterAware)) {
			IData inputIData = IDataFactory.create();
			IDataCursor inCursor = inputIData.getCursor();
			inCursor.insertAfter("service", svcNm);		
			// The interval is fixed at "180" here. The image-cleanup task, by contrast, allows a
			// system property to override its interval.
			String cleanupInterval = "180";
			String target = "";
			
			// get node name for the scheduled cache loader job
			try {
				// If the node name cannot be read, target stays the empty string and the task is
				// still submitted.
				target = ScheduleManager.getNodeName();
				Debug.logDebugPlus(4, 0, 119, "Node name: "+target);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			// When cluster aware, the target becomes "all" in place of the local node name. This
			// matches how isScheduled ignores the node in that mode.
			if (isClusterAware != null && isClusterAware.equalsIgnoreCase("true")) {
				// Make sure the service is only scheduled once if it should be cluster aware
				target = "all";
				Debug.logDebugPlus(4, 0, 119, "Cluster aware setting to all: "+target);
			}
			inCursor.insertAfter("interval", cleanupInterval);		
			// doNotOverlap keeps one run from starting while the previous one is still running.
			// persistJob is false, and startup repeats this check every time it runs.
			inCursor.insertAfter("doNotOverlap", "true");		
			inCursor.insertAfter("runAsUser", "Administrator");		
			inCursor.insertAfter("persistJob", "false");		
			inCursor.insertAfter("target", target);		
	
			// Only the cursor is released here; the values already inserted stay in inputIData for
			// the invoke below.
			inCursor.destroy();
	
	
	    	Debug.logDebugPlus(4, 0, 119, "pipe is: "+inputIData);
	        try {
				// A scheduling failure is only printed, so startup carries on without the cache
				// loader task.
				Service.doInvoke("pub.scheduler", "addRepeatingTask", inputIData);
	        }
	        catch( Exception e )
	        {
				e.printStackTrace();
			}
		
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Reads monitor.cnf from the package's config directory into a fresh Properties object and
	 * hands it to MonitorUtil as the property cache.
	 */
	public static final void getConfigProperties (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(getConfigProperties)>> ---
		// read in configuration properties from Monitor configuration file
		File cnf = new File(Server.getResources().getPackageConfigDir("WmMonitor"), "monitor.cnf");
	
		 // Make a new properties object to put values in
		Properties props = new Properties();
	
		// With no file, or if loading fails, an empty or partly filled Properties object is still
		// passed on below.
		if (cnf.exists()) {
			try {
				FileInputStream fi = new FileInputStream(cnf);
				props.load(fi);
				fi.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// Runs in every case, so the monitor property cache is initialised even when nothing was
		// read.
		MonitorUtil.initMonitorProperties(props);
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Reads install/portparams/portparams.xml in XML properties format and uses it only to fill a
	 * blank portal host and port.
	 */
	public static final void getInstallProperties (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(getInstallProperties)>> ---
		// read in installation properties from portparams file
		File cnf = new File(Server.getResources().getInstallRootDir() + "/install/portparams/", "portparams.xml");
	
		Properties installProps = new Properties();
	
		// When the file is absent, the whole block is skipped and host and port keep whatever
		// monitor.cnf gave, possibly null.
		if (cnf.exists()) {
			try {
				FileInputStream fi = new FileInputStream(cnf);
				installProps.loadFromXML(fi);
				fi.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
	
			// wm.monitor.myWebmethodsHost
	
			if (MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsHost") == null
					|| MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsHost").equals("")) {
				MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsHost",
						installProps.getProperty("MwSHost", "localhost"));
			}
			// wm.monitor.myWebmethodsPort
			if (MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort") == null
					|| MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort").equals("")) {
				// Same rule for the port, with "8585" used when portparams has no MwSPort. This
				// also applies if loadFromXML failed and installProps is empty.
				MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsPort",
						installProps.getProperty("MwSPort", "8585"));
			}
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Schedules imageCleanup as a repeating task unless it is disabled or already scheduled. It
	 * follows the same target and cluster rules as scheduleCacheLoader.
	 */
	public static final void scheduleImageCleanup (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(scheduleImageCleanup)>> ---
		String svcNm = "wm.monitor.admin:imageCleanup";
		boolean imageCleanupEnabled = true;
	    String isClusterAware = MonitorUtil.clusterAware();
		Debug.logDebugPlus(4, 0, 119, "scheduleImageCleanup isClusterAware: "+ isClusterAware);
		String propValue = MonitorUtil.getMonitorProperty("wm.monitor.imageCleanupEnabled");
		// Only an explicit "false", trimmed and in any case, disables cleanup; an unset or other
		// value leaves it enabled.
		if ((propValue!=null) && ("false".equalsIgnoreCase(propValue.trim()))) {
			imageCleanupEnabled = false;
		}
		Debug.logDebugPlus(4, 0, 119, "scheduleImageCleanup imageCleanupEnabled: "+ imageCleanupEnabled);		
		if (imageCleanupEnabled && !isScheduled(svcNm, isClusterAware)) {
			IData cleanupIn = IDataFactory.create();
			IDataCursor cleanupCursor = cleanupIn.getCursor();
			cleanupCursor.insertAfter("service", svcNm);
		    String cleanupInterval = "300";
	        // The system property watt.bi.cleanupinterval replaces the "300" default verbatim,
	        // without any parsing or checking.
	        String userCleanupInterval = System.getProperty("watt.bi.cleanupinterval");
	        if (userCleanupInterval != null) {
	        	cleanupInterval = userCleanupInterval;
	        }
			String target = "";
	
			// get node name for the scheduled image cleanup job
			try {
				target = ScheduleManager.getNodeName();
				Debug.logDebugPlus(4, 0, 119, "Node name: "+target);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}	
			if (isClusterAware != null && isClusterAware.equalsIgnoreCase("true")) {
				// Make sure the service is only scheduled once if it should be cluster aware
				target = "all";
				Debug.logDebugPlus(4, 0, 119, "Cluster aware setting to all: "+target);
			}
			cleanupCursor.insertAfter("interval", cleanupInterval);		
			cleanupCursor.insertAfter("doNotOverlap", "true");		
			cleanupCursor.insertAfter("runAsUser", "Administrator");		
			cleanupCursor.insertAfter("persistJob", "false");
			cleanupCursor.insertAfter("target", target);		
	
			cleanupCursor.destroy();
	
	
	    	Debug.logDebugPlus(4, 0, 119, "pipe is: "+cleanupIn);
	        try {
				Service.doInvoke("pub.scheduler", "addRepeatingTask", cleanupIn);
	        }
	        catch( Exception e )
	        {
				e.printStackTrace();
			}
		
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Deletes the files in IMAGE_DIRECTORY whose names start with JPEG_FILE_BASE or
	 * NODE_FILE_BASE. It is the service that the scheduled cleanup task runs.
	 */
	public static final void imageCleanup (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(imageCleanup)>> ---
		try{
		 File dir = new File(IMAGE_DIRECTORY);
		 String[] fileList = dir.list(new ProcessImageFilter());
		// list returns null when the directory does not exist, and that case returns quietly just
		// like an empty directory.
		if (fileList == null || fileList.length == 0) {
			return;
		}
		
		for (int i = 0; i < fileList.length; i++) {
			// compose file object to this file
			File file = new File(IMAGE_DIRECTORY + "/" + fileList[i]);
			// The boolean result of delete is not checked; a file that cannot be deleted stays and
			// is tried again on the next run.
			file.delete();
		}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Builds the audit logger configuration and registers it under RECTYPE_CONTROL. Records go
	 * asynchronously to the ProcessAudit JDBC destination through the ProcessAuditQueue queue.
	 */
	public static final void auditInit (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(auditInit)>> ---
		try {
			// The logger name is taken from the package's label lookup, not hard-coded.
			String LOGGER_NAME = PkgUtil.lbl("pm.integrationLogger");
			AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(LOGGER_NAME);
	
			cfg.setQueueName("ProcessAuditQueue");
			cfg.setDestinationDatabase(true);
			cfg.setAsynchronous(true);
	
			// Delivery is not guaranteed; up to 3 retries are made, with the backoff value 5000L
			// between them.
			cfg.setGuaranteed (false);
			cfg.setRetries (3);
			cfg.setBackoff (5000L);
			cfg.setEnabled(true);
	
			cfg.setDBDestinationName("ProcessAuditDBDest");
			cfg.setDBDestinationUri("java:webmethods/jdbc/ProcessAudit");
			// The thread's context class loader is switched to the server class loader for the
			// registration, and restored in the finally block.
			ClassLoader currentLoader = Thread.currentThread()
					.getContextClassLoader();
			Thread.currentThread().setContextClassLoader(
					ServerClassLoader.getCurrent());
			try {
				AuditLoggerRegistrar.registerLogger(RECTYPE_CONTROL, cfg);
			} catch (Exception e) {
				// A registration failure is only logged at debug level and does not stop startup.
				// Only failures while building the configuration reach the outer catch.
				Debug.logDebug(710, 119);
			} finally {
				// If the original loader was null, it is not restored, and the server class loader
				// stays set on the thread.
				if (currentLoader != null)
					Thread.currentThread().setContextClassLoader(currentLoader);
			}
		} catch (Exception e2) {
			e2.printStackTrace(System.out);
			throw new ServiceException(e2);
		}
		// --- <<IS-END>> ---

                
	}

	
	public static final void aclInit (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(aclInit)>> ---
		String thisACLSetting = "7";
		// The stored property records which ACL layout was last applied. Changing thisACLSetting
		// makes the block below run again on the next startup.
		String ACL_PROPNM = "wm.monitor.aclSetting";
		String grpAdminNm   = "MonitorAdministrators";
		String grpUsersNm   = "MonitorUsers";
		String aclAdminNm   = "MonitorAdministrators";
		String aclUsersNm   = "MonitorUsers";
		
		try {   
			String propACLSetting = MonitorUtil.getMonitorProperty(ACL_PROPNM);
			// Runs on first start, when the property is null, and whenever the stored value
			// differs from "7".
			if (!(thisACLSetting.equals(propACLSetting))) {
				Debug.logDebugPlus(2, 700, 119, thisACLSetting);
	
				{
					// Creates the two monitor groups before the ACLs that reference them in their
					// allow lists.
					Object[][] pipelineIn = new Object[][]  { { "groupname", grpAdminNm } };
					Service.doInvoke("wm.server.access", "groupAdd", IDataFactory.create(pipelineIn));
				};
				
				{
					Object[][] pipelineIn = new Object[][]  { { "groupname", grpUsersNm } };
					Service.doInvoke("wm.server.access", "groupAdd", IDataFactory.create(pipelineIn));
				};
				
				// The admin ACL allows the server's Administrators group plus the monitor admin
				// group.
				String[] aclAdminAllows = new String[] { "Administrators", grpAdminNm };
					
				{
					Object[][] pipelineIn = new Object[][]  { { "aclname", aclAdminNm }, 
																							{ "allowList", aclAdminAllows } };
					Service.doInvoke("wm.server.access", "aclAdd", IDataFactory.create(pipelineIn));
				};
					
				// The users ACL also lists both admin groups, so monitor administrators pass
				// user-level checks too.
				String[] aclUsersAllows = new String[] { "Administrators", grpAdminNm, grpUsersNm };
					
				{
					Object[][] pipelineIn = new Object[][]  { { "aclname", aclUsersNm }, 
																							{ "allowList", aclUsersAllows } };
					Service.doInvoke("wm.server.access", "aclAdd", IDataFactory.create(pipelineIn));
				};
				
				// For each of the pub, wm, ws and rs monitor namespaces, browse goes to a monitor
				// ACL, read and write go to WmPrivate, and execute goes to the users ACL.
				ACLManager.setBrowseAclGroup("pub.monitor", aclUsersNm);
				ACLManager.setReadAclGroup("pub.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("pub.monitor", "WmPrivate");
				ACLManager.setAclGroup("pub.monitor", aclUsersNm);
		
				ACLManager.setBrowseAclGroup("wm.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("wm.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("wm.monitor", "WmPrivate");
				ACLManager.setAclGroup("wm.monitor", aclUsersNm);
		
				ACLManager.setBrowseAclGroup("ws.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("ws.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("ws.monitor", "WmPrivate");
				ACLManager.setAclGroup("ws.monitor", aclUsersNm);
				
				ACLManager.setBrowseAclGroup("rs.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("rs.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("rs.monitor", "WmPrivate");
				ACLManager.setAclGroup("rs.monitor", aclUsersNm);
				
				// Whole admin and config namespaces are restricted to admins; the services listed
				// next get their own ACL entries.
				ACLManager.setAclGroup("wm.monitor.admin", aclAdminNm);
				ACLManager.setAclGroup("wm.monitor.config", aclAdminNm);
				
				ACLManager.setAclGroup("wm.monitor.admin:isAdmin", aclAdminNm);
				ACLManager.setAclGroup("wm.monitor.admin:isUser", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getFilterPageAll", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getFilterPageFilter", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getModelFilter", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getServiceFilter", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getDocumentFilter", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getDisplaySettings", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getUserFilterPreference", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getUserPreferences", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:isMonitorAdmin", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:updateFilterPref", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:updateUserPreferences", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:removeFilterPref", aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:removeUserPreferences", aclUsersNm);
				
				// Default ACL
				ACLManager.setAclGroup("pub.monitor.permission:isMonitorUser", "Default");
				// These utility services use the Default ACL, so they do not require either
				// monitor group.
				ACLManager.setAclGroup("wm.monitor.util:getCurrentUser", "Default");
				ACLManager.setAclGroup("wm.monitor.util:disconnect", "Default");
				// Admin ACL
				ACLManager.setAclGroup("wm.monitor.util:configSettings", aclAdminNm);
			
				// Persists the ACL changes to the ACL map, browse, read and write files in the
				// server's config directory.
				ACLManager.save();
				ACLManager.saveAclMap(new File(Server.getConfDir(), "aclmap_sm.cnf"));
				ACLManager.saveBrowseAcl(new File(Server.getConfDir(), "acllist.cnf"));
				ACLManager.saveReadAcl(new File(Server.getConfDir(), "aclread.cnf"));
				ACLManager.saveWriteAcl(new File(Server.getConfDir(), "aclwrite.cnf"));
				// The setting is written last, so any failure above leaves the old value and the
				// whole block is retried on the next startup.
				MonitorUtil.setMonitorProperty(ACL_PROPNM, thisACLSetting);
			}
			
			// An unset property counts as "true", so portal groups are added unless the property
			// says otherwise.
			String addMwUsertoMonitorACL = MonitorUtil.getMonitorProperty("wm.monitor.addMwUsertoMonitorACL");	
			if(addMwUsertoMonitorACL == null) {
				addMwUsertoMonitorACL = "true";
			}
			Debug.logDebug(707, 119, addMwUsertoMonitorACL);
			// Group mapping is attempted only while CDSUserManager reports that it is running;
			// otherwise only a debug message is logged.
			if(CDSUserManager.isRunning()) {
				Debug.logDebug(704, 119);
				if(addMwUsertoMonitorACL.equalsIgnoreCase("true")) {				
					String grpMwUsersNm1   = "My webMethods Users";
					String grpMwUsersNm2   = "My webMethods Administrators";
		
					Debug.logDebug(706, 119);	
					// The MonitorUsers ACL receives both portal groups, while the admin ACL
					// receives only the portal administrators group. A false result is only
					// logged.
					if(!UserManager.addGroupToISAcl(grpUsersNm, grpMwUsersNm1)) {
						Debug.logDebug(708, 119, grpUsersNm, grpMwUsersNm1);
					} else {
						Debug.logDebug(707, 119, grpUsersNm, grpMwUsersNm1);
					}
		
					if(!UserManager.addGroupToISAcl(grpUsersNm, grpMwUsersNm2)) {
						Debug.logDebug(708, 119, grpUsersNm, grpMwUsersNm2);
					} else {
						Debug.logDebug(707, 119, grpUsersNm, grpMwUsersNm2);
					}
		
					if(!UserManager.addGroupToISAcl(grpAdminNm, grpMwUsersNm2)) {
						Debug.logDebug(708, 119, grpAdminNm, grpMwUsersNm2);
					} else {
						Debug.logDebug(707, 119, grpAdminNm, grpMwUsersNm2);
					}
				}
			} else {
				Debug.logDebug(705, 119);
			}
		} catch (Exception e2) {
			e2.printStackTrace(System.out);
			throw new ServiceException(e2);
		}	
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Sends the events named in BROKER_PUSH_EVT through wm.server.ed:submitMany, but only when
	 * wm.broker.util:isConnected reports a connection.
	 */
	public static final void brokerPush (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(brokerPush)>> ---
		try {
			IData pipe = IDataFactory.create();
			Service.doInvoke("wm.broker.util", "isConnected", pipe);
			// Boolean.valueOf gives false for a missing or non-"true" value, so an unknown state
			// is treated as disconnected.
			Boolean conn = Boolean.valueOf(ValuesEmulator.getString(pipe, "isConnected"));
			if (!conn.booleanValue()) {
				Debug.logDebug(701, 119);
				return;
			}
			Debug.logDebug(702, 119);
			// The same pipe is reused, so it already holds the isConnected result when submitMany
			// is invoked.
			ValuesEmulator.put(pipe, "nsNames", BROKER_PUSH_EVT);
			Service.doInvoke("wm.server.ed", "submitMany", pipe);
			// Per-event errors from submitMany are logged one by one and do not fail the service.
			IData[] errs = (IData[])ValuesEmulator.get(pipe, "errors");
			if (errs != null) {
				for (int i = 0; i < errs.length; i++) {
					Debug.logError(703, 119, errs[i]);
				}
			}
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Runs the data migrations only when a ProcessAudit pool exists and checkMigrationState
	 * reports 0. It then sets the migrated flag on the WMVERSION row whose DBVERSION is 6.1.
	 */
	public static final void completeMigration (IData pipeline)

        throws ServiceException
	{
		// --- <<IS-START(completeMigration)>> ---
		try {
			IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ProcessAudit");
			if (pool != null) {
				int migrated = checkMigrationState(pipeline);
				// The flag update comes after both migrations, so it is set only if neither of
				// them threw.
				if (migrated == 0) {
					deploymentTimeMigration(pipeline);
					jpgDimensionMigration(pipeline);
					String update = "UPDATE WMVERSION SET MIGRATED=1 WHERE DBVERSION='6.1'";
					_pa.execUpdate(update);
				}
			}
		} catch (Exception e) {
			Debug.logError(917, 119, e.toString(), Debug.stackTraceToString(e));
			 MonitorUtil.rethrow(e, "wm.monitor.admin", "completeMigration");
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Returns the migration status read through the shared ProcessAccess, creating that object
	 * first if needed.
	 */
	public static final int checkMigrationState (IData pipeline)

        throws MonitorException
	{
		// --- <<IS-START(checkMigrationState)>> ---
		int migrated = -1;
		try {
			// initialize creates _pa on first use. Any failure here is logged as critical and
			// rethrown as a MonitorException.
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
		}
		try {
			migrated = _pa.getMigrationStatus();
		} catch (Exception e) {
			Debug.logError(917, 119, e.toString(), Debug.stackTraceToString(e));
			 MonitorUtil.rethrow(e, "wm.monitor.admin", "checkMigrationState");
		}
		return migrated;
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * Copies each DEPLOYTIME from the DEPLOYMENTTIME_TMP table into
	 * WMPROCESSDEFINITION.DEPLOYMENTTIME as a long value, then drops the temporary table.
	 */
	public static final void deploymentTimeMigration (IData pipeline)

        throws MonitorException
	{
		// --- <<IS-START(deploymentTimeMigration)>> ---
		Table TBL_DEPLOYTMP = new Table("DEPLOYMENTTIME_TMP");
		Column DEPL_COL_PROCKEY = new Column(TBL_DEPLOYTMP, "PROCESSKEY");
		Column DEPL_COL_DEPLTIME = new Column(TBL_DEPLOYTMP, "DEPLOYTIME");
	
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
		}
		Query q = new Query();
		q.addSelectColumn(DEPL_COL_PROCKEY);
		q.addSelectColumn(DEPL_COL_DEPLTIME);
		try {
			BasicList bl = _pa.getList(q.toString());
			while (bl.next()) {
				Object[] row = bl.getRow();
				String key = (String)row[bl.getIndex("PROCESSKEY")];
				// Timestamp.getTime gives milliseconds since the epoch, so the column receives
				// that number rather than a date literal.
				long timestamp = ((Timestamp)row[bl.getIndex("DEPLOYTIME")]).getTime();
				String update = "UPDATE WMPROCESSDEFINITION SET DEPLOYMENTTIME=" + timestamp +
								" WHERE PROCESSKEY='" + key + "'";
				_pa.execUpdate(update);
			}
			// The table is dropped only after every row has been copied; an exception during the
			// loop skips the drop.
			String dropTable = "DROP TABLE DEPLOYMENTTIME_TMP";
			_pa.execUpdate(dropTable);
		} catch (Exception e) {
			Debug.logError(917, 119, e.toString(), Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(917,
							new String[] {e.toString(), Debug.stackTraceToString(e)}));
		}
		// --- <<IS-END>> ---

                
	}

	
	/**
	 * For every WMPROCESSIMAGE row with type 1, reads the stored image bytes, measures them and
	 * writes HEIGHT and WIDTH back to the row that has the same key and step.
	 */
	public static final void jpgDimensionMigration (IData pipeline)

        throws MonitorException
	{
		// --- <<IS-START(jpgDimensionMigration)>> ---
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
		}
		Query q = new Query();
		q.addSelectColumn(PROCIMG_COL_IMG);
		q.addSelectColumn(PROCIMG_COL_PROCKEY);
		q.addSelectColumn(PROCIMG_COL_STEPID);
		q.addWhereCriterion(PROCIMG_COL_TYPE, "=", new Integer(1));
		try {
			BasicList bl = _pa.getList(q.toString());
			while (bl.next()) {
				Object[] row = bl.getRow();
				byte[] bytes = (byte[])row[bl.getIndex("PROCESSIMAGE")];
				String key = (String)row[bl.getIndex("PROCESSKEY")];
				String stepID = (String)row[bl.getIndex("STEPID")];
				int height = 0;
				int width = 0;
				if (bytes != null) {
					ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
					int[] dimensions = ImageUtil.getDimensions(stream);
					// ImageUtil.getDimensions returns height at index 0 and width at index 1.
					height = dimensions[0];
					width = dimensions[1];
				} else {
					// since we don't know how big it is, guess that it's large
					height = 500;
					width = 800;
				}
				String update = "UPDATE WMPROCESSIMAGE SET HEIGHT=" + height + ", WIDTH=" + width +
								" WHERE PROCESSKEY='" + key + "'";
				// A null step needs IS NULL, because "STEPID = NULL" matches no rows in SQL.
				if (stepID == null) {
					update += " AND STEPID IS NULL";
				} else {
					update += " AND STEPID='"+ stepID +"'";
				}
				_pa.execUpdate(update);
			}
		} catch (SQLException e1) {
			Debug.logError(917, 119, e1.toString(), Debug.stackTraceToString(e1));
			throw new MonitorException(e1, e1.toString());
		} catch (Exception e) {
			Debug.logError(917, 119, e.toString(), Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(917,
							new String[] {e.toString(), Debug.stackTraceToString(e)}));
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static class ProcessImageFilter implements FilenameFilter {
		/**
		 * Accepts names starting with either image prefix; the directory argument is not used.
		 */
		public boolean accept(File dir, String name) {
			return name.startsWith(JPEG_FILE_BASE) || name.startsWith(NODE_FILE_BASE);
		}
	}
	
	// Internal function for checking to see if a service is scheduled
	private static boolean isScheduled(String serviceName, String isClusterAware) {
		// Scans every task returned by pub.scheduler:getTaskIDs and fetches each one's service and
		// target, stopping at the first match.
		boolean scheduled = false;
		IData pipe = IDataFactory.create();
		IDataCursor cPipe = pipe.getCursor();
		try { 
			pipe = Service.doInvoke("pub.scheduler", "getTaskIDs", pipe);
			cPipe = pipe.getCursor();
			// With no taskIDs key in the reply, the loop is skipped and false is returned.
			if (cPipe.first("taskIDs")) {
				String[] taskIDs = IDataUtil.getStringArray(cPipe);
		
				// loop through all existing scheduled tasks looking for the given service
				for (int i = 0; i < taskIDs.length && !scheduled; i++) {
					String service = "";
					String nodeName = "";
					IData task = IDataFactory.create();
					IDataCursor cTask = task.getCursor();
					cTask.insertAfter("taskID", taskIDs[i]);
					try {
						 // "target" and "service" are read from the reply document through a new
						 // cursor; both stay empty strings when a key is absent.
						 task =  Service.doInvoke("pub.scheduler", "getTaskInfo", task);
						cTask.destroy();
						cTask = task.getCursor();
						if (cTask.first("target")) nodeName = IDataUtil.getString(cTask);
						if (cTask.first("service")) service = IDataUtil.getString(cTask);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cTask.destroy();
					}

				    Debug.logDebugPlus(4, 0, 119, "scheduleImageCleanup isScheduled() serviceName="+serviceName);
				    Debug.logDebugPlus(4, 0, 119, "scheduleImageCleanup isScheduled() ServerAPI.getServerName()="+ServerAPI.getServerName());
				    Debug.logDebugPlus(4, 0, 119, "scheduleImageCleanup isScheduled() nodeName="+nodeName+", service="+service+", ScheduleManager.getNodeName()="+ScheduleManager.getNodeName());
					
					// In cluster-aware mode a task matches on service name alone; otherwise the
					// target must also equal this node's name, ignoring case. Example: a cleanup
					// task targeted at nodeA is not a match when running on nodeB, so nodeB
					// schedules its own.
					if (isClusterAware != null && isClusterAware.equalsIgnoreCase("true")) {
						if (service.equals(serviceName)) scheduled = true;
					} else {
						if ( (service.equals(serviceName)) && (nodeName.equalsIgnoreCase(ScheduleManager.getNodeName())) ) scheduled = true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure here returns false, so callers add the task, which can create a
			// duplicate.
			e.printStackTrace();		
		} finally {
			cPipe.destroy();
		}
		return scheduled;
	}
	
	// --- <<IS-END-SHARED>> ---

// --- <<IS-START-STATIC>> ---

public static final String HOME_DIRECTORY = System.getProperty("user.dir");
/**
 * The image directory is resolved against the JVM working directory taken from user.dir.
 */
public static final String IMAGE_DIRECTORY = HOME_DIRECTORY
+ "/packages/WmMonitor/pub/images/processes";

public static final String JPEG_FILE_BASE = "process_image";
public static final String NODE_FILE_BASE = "node_image";

/**
 * Shared by all migration services. It is null until initialize runs and is never reset
 * afterwards.
 */
public static ProcessAccess _pa = null;
/**
 * Event names that brokerPush submits through submitMany.
 */
public static final String[] BROKER_PUSH_EVT = new String[] {
		"wm.monitor.process:DeleteModelMetadata",
};

/**
 * Creates the ProcessAccess on the first call; later calls reuse the same instance.
 */
public static final void initialize() {
	if (_pa == null)
		_pa = new ProcessAccess();
}

// --- <<IS-END-STATIC>> ---

}
