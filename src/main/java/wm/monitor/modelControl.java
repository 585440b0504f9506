/*
 * Turns a process model on or off after checking the process list privilege; without that
 * privilege the service returns without doing anything.
 */
package wm.monitor;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.ModelControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public class modelControl

{
	// ---( server methods )---




	public static final void updateEnabledStatus (IData pipeline)
        throws MonitorException
	{
		// --- <<IS-START(updateEnabledStatus)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional enabled
		// [i] field:0:optional modelID
//IGD<e199c1cdMTEuMQ:>
/**
 *
 * Checking ACL Permissions here
 *
 */
String privAlias="webm.apps.config.process.list";

if (!Permissions.isPrivilegeGranted(privAlias)) return; 

try {
    int enabled=0;
    String key = (String) ValuesEmulator.get(pipeline, "modelID");
    String en=(String)ValuesEmulator.get(pipeline, "enabled");
    try {
	    // A null or empty enabled input keeps the default 0, so for example "" gives 0 and "2" is
	    // passed on as 2.
	    if ( en != null && !en.equals("") ) enabled = Integer.parseInt(en);
    }catch (NumberFormatException e) {
        // A non-numeric value such as "yes" falls back to 1.
        enabled=1;
    }
    ModelControl.updateEnabledStatus(key, enabled);
} 
catch (Exception e) {
  Debug.logCritical(9,119,e.toString() );
  MonitorUtil.rethrow( e, PATH, "updateEnabledStatus" );
}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static final String PATH="wm.monitor.modelControl";
	// --- <<IS-END-SHARED>> ---
}
