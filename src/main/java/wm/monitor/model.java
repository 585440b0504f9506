/*
 * Serves process model pages. processModelDetail runs two published services in order on the same
 * pipeline, so image generation sees whatever the details service put there. getModelList re-sorts
 * the model lists cached in the session under "StatTable" and "StatTableWF" when both sort inputs
 * are present. Otherwise it queries Model.getModelList with the filter and sort inputs. Failures
 * set message and go to MonitorUtil.rethrow.
 */
package wm.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.util.Table;

import java.util.Locale;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public class model
    implements Constants
{
	// ---( internal utility methods )---

	final static model _instance = new model();

	static model _newInstance() { return new model(); }

	static model _cast(Object o) { return (model)o; }

	// ---( server methods )---




	public static final void processModelDetail (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(processModelDetail)>> ---
		// @sigtype java 3.5
		try{
			Service.doInvoke(NSName.create("pub.monitor.process.model:getModelDetails"), pipeline);
			// Runs after getModelDetails on the same pipeline, so its inputs include that
			// service's outputs.
			Service.doInvoke(NSName.create("pub.monitor.process.model:generateModelImage"), pipeline);
		}catch (Exception e) {
			Debug.logError( 20, 119, e.toString() );
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(20, e.toString() ));
			MonitorUtil.rethrow( e, PATH, "processModelDetail" );
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getModelList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getModelList)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional modelID
		// [i] field:0:optional modelNameInput
		// [i] field:0:optional enabled
		// [i] field:0:optional sortColumn
		// [i] field:0:optional sortOrder
		// [o] object:0:optional modelTable
		// [o] object:0:optional wfTable
		// [o] field:0:optional message
//IGD<e199c1cdMTEuMQ:>
try {
    Session session = InvokeState.getCurrentSession();
	Locale locale = session.getLocale();
    String message = null;   
    
    String key=(String) ValuesEmulator.get(pipeline, "modelID");
    String name=(String) ValuesEmulator.get(pipeline, "modelNameInput");
    String enabled=(String) ValuesEmulator.get(pipeline, "enabled");
    String sortBy=(String) ValuesEmulator.get(pipeline, "sortColumn");
    String sortOrder=(String) ValuesEmulator.get(pipeline, "sortOrder");
    Table statTable=null, statTableWF=null;
/**
 *
 * re-sort the list from session attribute, if sorting is used
 *
 */
    if ( sortBy != null && sortOrder != null ) {
  	    boolean sortAsc=true;
        // Only "1" means descending; any other value, such as "0" or "desc", sorts ascending.
        if ( sortOrder != null && sortOrder.equals("1") ) {
            sortAsc=false;
        }

        // Without a cached list this table stays null, and modelTable is still put as null, unlike
        // the query branch, which leaves an empty result out.
        BasicList bl = (BasicList)session.get("StatTable");
	    if ( bl != null ) { 
            bl.sort(sortBy, sortAsc);
            // The sorted list is stored back under the same key, so the session copy keeps the new
            // order for later requests.
            session.putClean("StatTable", bl);
            // Rewinds the list so the copy loop below starts from the first row.
            bl.beforeFirst();

    	    //pipeline material
            statTable = new Table( bl.getFields() );
		    while ( bl.next() ) {
			    statTable.addRow(bl.getRow());
		    }
	    }

        BasicList bl2 = (BasicList)session.get("StatTableWF");
	    if ( bl2 != null ) { 
            bl2.sort(sortBy, sortAsc);
            session.putClean("StatTableWF", bl2);
            bl2.beforeFirst();

    	    //pipeline material
            statTableWF = new Table( bl2.getFields() );
		    while ( bl2.next() ) {
			    statTableWF.addRow(bl2.getRow());
		    }
	    }

        // Both outputs are put here even if one of the session lists was missing.
        ValuesEmulator.put(pipeline, "modelTable", statTable);
        ValuesEmulator.put(pipeline, "wfTable", statTableWF);
    }
    else {
        // Reached when either sort input is missing; the filters modelID, modelNameInput and
        // enabled are used only on this path.
        IData data=Model.getModelList(key, name, enabled, sortBy, sortOrder, locale, Service.getUser(), session);
        Table models=(Table) ValuesEmulator.get(data, "models");
        Table wfs=(Table) ValuesEmulator.get(data, "wfs");
        // A null or empty table is left out of the pipeline, so callers find the output absent
        // rather than an empty table.
        if ( models != null && models.getRowCount() > 0 ) {
            ValuesEmulator.put(pipeline, "modelTable", models);
        }

        if ( wfs != null && wfs.getRowCount() > 0 ) {
            ValuesEmulator.put(pipeline, "wfTable", wfs);
        }
    }
}
catch (Exception e) {
    Debug.logError( 31, 119, e.toString() );
    String message = PkgUtil.msg(31, e.toString());
    ValuesEmulator.put(pipeline, "message", message);
    MonitorUtil.rethrow( e, PATH, "getModelList" );
}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static final String PATH="wm.monitor.model";
	// --- <<IS-END-SHARED>> ---
}
