package wm.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ManagerAccess;
import com.wm.util.Table;

import java.sql.SQLException;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class manager
    implements Constants
{
	// ---( internal utility methods )---

	final static manager _instance = new manager();

	static manager _newInstance() { return new manager(); }

	static manager _cast(Object o) { return (manager)o; }

	// ---( server methods )---

	public static final void countInstanceIterationByStatus (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(countInstanceIterationByStatus)>> ---
        // @sigtype java 3.5
		// [i] field:0:optional modelID
		// [i] field:0:optional status
		// [o] field:0:optional instanceCount
        /////////////////////////////////////////////////////////////////////////////////////
        // This service returns the number of instance iterations for a given model
        // matching a given status.
        /////////////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        String modelID = null;
        // status defaults to "0" when absent; if it is given and not numeric, parseInt throws a
        // NumberFormatException, which the SQLException catch does not handle.
        String status = "0";
        IDataCursor pc = pipeline.getCursor();
                
        // Get input parameters out of the pipeline
        if(pc.first("modelID"))
            modelID = (String)pc.getValue();
        if(pc.first("status"))
            status = (String)pc.getValue();
        
        // Only SQLException is caught, so any other exception still passes through the finally
        // block and the cursor is destroyed.
        try {
	
            // Execute method that returns count for a given model/status
            int count = _ma.countInstanceIterationStatus(modelID, Integer.parseInt(status));
        
            // Save count in pipeline
            pc.insertAfter("instanceCount", new Integer(count));
        }
        catch (SQLException e) {
            e.printStackTrace();
            Debug.logError(1300, 119, e.toString());
            // The return after rethrow is only reached if rethrow does not throw.
            MonitorUtil.rethrow(e, CLASS, "countInstanceIterationByStatus");
            return;
        } finally {
            // The finally always destroys the cursor, on success and on failure alike.
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }


	public static final void countStepIterationByStatus (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(countStepIterationByStatus)>> ---
        // @sigtype java 3.5
		// [i] field:0:optional modelID
		// [i] field:0:optional stepID
		// [i] field:0:optional status
		// [o] field:0:optional stepCount
        /////////////////////////////////////////////////////////////////////////////////////
        // This service returns the number of step iterations for a given model
        // matching a given status.
        /////////////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        String modelID = null;
        String stepID = null;
        // status defaults to "0"; modelID and stepID stay null when absent and are passed on as
        // null.
        String status = "0";
        IDataCursor pc = pipeline.getCursor();
                
        // Get input parameters out of the pipeline
        if(pc.first("modelID"))
            modelID = (String)pc.getValue();
        if(pc.first("stepID"))
            stepID = (String)pc.getValue();
        if(pc.first("status"))
            status = (String)pc.getValue();
        
        try {
	
            // Execute method that returns count for a given model/step/status
            int count = _ma.countStepIterationStatus(modelID, stepID, Integer.parseInt(status));
        
            // Save count in pipeline
            pc.insertAfter("stepCount", new Integer(count));
        }
        catch (SQLException e) {
            e.printStackTrace();
            Debug.logError(1300, 119, e.toString());
            MonitorUtil.rethrow(e, CLASS, "countStepIterationByStatus");
            return;
        } finally {
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }


	public static final void getRecentFailedInstanceIterations (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getRecentFailedInstanceIterations)>> ---
        // @sigtype java 3.5
		// [i] field:0:optional sinceTime
		// [o] record:1:optional instanceIterations
		// [o]     object:0:optional iid
		// [o]     object:0:required instanceid
		// [o]     object:0:required instanceiteration
		// [o]     object:0:optional time_submit
        /////////////////////////////////////////////////////////////////////////////////////
        // This service returns the failed instance iterations since a given time.
        /////////////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        IDataCursor pc = null;
            
        // declare temp local variables for transposing arrays to tables
        Table t = null;
        // sinceTime is read before the try, so getRequiredParam can fail without the SQLException
        // catch, and a non-numeric value fails in Long.parseLong with a NumberFormatException that
        // is not caught here either.
        String sinceTime = MonitorUtil.getRequiredParam( pipeline, "sinceTime" );
                
        try {
        	
            // This cursor is overwritten below without being destroyed; only the second cursor is
            // destroyed in finally.
            pc=pipeline.getCursor();
			
            // Execute method that returns failed instances
            BasicList bl = _ma.getRecentFailedInstanceIterations(Long.parseLong(sinceTime));
        
            // When the query returns nothing, instanceIterations is set to null rather than to an
            // empty table.
            if (bl == null || bl.getRowCount() <= 0) {
                t = null;
            } else {
                t = new Table(bl.getFields());
                
                // Rows are copied one by one from the list's current position into a Table so the
                // pipeline holds a standalone result.
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }
        
            // Save result table in pipeline
            pc = pipeline.getCursor();
            pc.insertAfter("instanceIterations", t);
        }
        catch (SQLException e) {
            e.printStackTrace();
            Debug.logError(1300, 119, e.toString());
            MonitorUtil.rethrow(e, CLASS, "getRecentFailedInstanceIterations");
            return;
        } finally {
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }


	public static final void getRecentFailedStepIterations (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getRecentFailedStepIterations)>> ---
        // @sigtype java 3.5
		// [i] field:0:optional sinceTime
		// [o] record:1:optional stepIterations
		// [o]     object:0:required iid
		// [o]     object:0:required stepid
		// [o]     object:0:required instanceid
		// [o]     object:0:required instanceiteration
		// [o]     object:0:required time_submit
        /////////////////////////////////////////////////////////////////////////////////////
        // This service returns the failed step iterations since a given time.
        /////////////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        IDataCursor pc = null;
            
        // declare temp local variables for transposing arrays to tables
        Table t = null;
        String sinceTime=MonitorUtil.getRequiredParam( pipeline, "sinceTime" );
                
        try {
        	
            pc=pipeline.getCursor();
			
            // Execute method that returns failed steps
            BasicList bl = _ma.getRecentFailedStepIterations(Long.parseLong(sinceTime));
        
            // As in the instance query, no rows give a null stepIterations value, not an empty
            // table.
            if (bl == null || bl.getRowCount() <= 0) {
                t = null;
            } else {
                t = new Table(bl.getFields());
                
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }
        
            // Save result table in pipeline
            pc = pipeline.getCursor();
            pc.insertAfter("stepIterations", t);
        }
        catch (SQLException e) {
            e.printStackTrace();
            Debug.logError(1300, 119, e.toString());
            MonitorUtil.rethrow(e, CLASS, "getRecentFailedStepIterations");
            return;
        } finally {
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }


	public static final void getTotalModelTime (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getTotalModelTime)>> ---
        // @sigtype java 3.5
		// [o] field:1:optional modelTimes
		// [o]     object:0:required modelid
		// [o]     object:0:required sum_duration
		// [o]     object:0:required model_name
        ///////////////////////////////////////////////////////////////////////////////
        // This service returns the total execution time for all model ID's
        ///////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        IDataCursor pc = null;
                
        try {
        	
            // Execute method that returns time for all models.
            BasicList bl = _ma.getTotalTimeByModel();
        
            Table t = null;
        
            // A null or empty result leaves modelTimes null.
            if (bl == null || bl.getRowCount() <= 0) {
                t = null;
            } else {
                t = new Table(bl.getFields());
                
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }        
                    
            // Save result table in pipeline
            pc = pipeline.getCursor();
            pc.insertAfter("modelTimes", t);
        }
        catch (SQLException e) {
            e.printStackTrace();
            // Only this service logs the failure as critical; the other counting and listing
            // services log it as an error.
            Debug.logCritical(1300, 119, e.toString());
            MonitorUtil.rethrow(e, CLASS, "getTotalModelTime");
            return;
        } finally {
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }


	public static final void getTotalStepTime (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getTotalStepTime)>> ---
        // @sigtype java 3.5
		// [i] field:0:optional modelID
		// [o] field:1:optional stepTimes
		// [o]     object:0:required sum_duration
		// [o]     object:0:required stepid
		// [o]     object:0:required step_name
        ///////////////////////////////////////////////////////////////////////////////
        // This service returns the total execution time for each step of a model
        ///////////////////////////////////////////////////////////////////////////////
        
        // Initialize DB connection too.
        initialize();
                
        // Declare local variables
        IDataCursor pc = null;
        // modelID is read outside the try, so its absence is not caught by the SQLException
        // handler.
        String modelID = MonitorUtil.getRequiredParam( pipeline, "modelID" );
                
        try {
        	
            // Execute method that returns time for all steps of the model.
            BasicList bl = _ma.getTotalTimeByStep(modelID);
        
            Table t = null;
        
            // A null or empty result leaves stepTimes null.
            if (bl == null || bl.getRowCount() <= 0) {
                t = null;
            } else {
                t = new Table(bl.getFields());
                
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }        
                    
            // Save result table in pipeline
            pc = pipeline.getCursor();
            pc.insertAfter("stepTimes", t);
        }
        catch (SQLException e) {
            e.printStackTrace();
            Debug.logError(1300, 119, e.toString());
            MonitorUtil.rethrow(e, CLASS, "getTotalStepTime");
            return;
        } finally {
            if (pc != null)
                pc.destroy();
        }
		// --- <<IS-END>> ---

    }

	// --- <<IS-START-SHARED>> ---
    public static ManagerAccess _ma = null;

    private static final String CLASS = "wm.monitor.manager";
    
     /**
     *  Initializes Monitor database connection.
     */
    public static void initialize() {
        
        // The check and the assignment are not synchronized, so two concurrent first calls can
        // each create a ManagerAccess, and the later assignment wins.
        if (_ma == null)
            _ma = new ManagerAccess();
    }
	// --- <<IS-END-SHARED>> ---
}
