package pub.monitor.reporting;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.monitor.app.ProcessDataMart;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.Constants;

/**
 * Provides services for populating the process reporting data mart.
 */
public final class processDataMart implements Constants
{
	static final processDataMart _instance = new processDataMart();

	static processDataMart _newInstance() { return new processDataMart(); }

	static processDataMart _cast(Object o) { return (processDataMart)o; }
    
	private static final String CLASS = "pub.monitor.reporting.processDataMart";
    
	public processDataMart() {}


	/**
	 * extract service extracts monitor data into the data mart.
	 */
	public static final void extract(IData pipeline)  
		throws ServiceException {
        
		try {
			ProcessDataMart.extract();
		} catch (Exception e) {       
			Debug.logDebug(0, 120, "extract error: " + Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, CLASS, "extract()");
		}
	}


	/**
	 * transformAndLoad service transforms the extracted data and loads it
	 * into the data mart.
	 */
	public static final void transformAndLoad(IData pipeline)  
		throws ServiceException {
        
		try {
			                   
			ProcessDataMart.transform();
                        
		} catch(Exception e) {
			Debug.logDebug(0, 120, "transformAndLoad error: " + Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, CLASS, "transformAndLoad()");

		}
	}

	/**
	 * aggregateDay service aggregates the data mart by day.
	 */
	public static final void aggregateDay(IData pipeline)  
		throws ServiceException {
        
		try {
			ProcessDataMart.aggregateByDay();
		} catch(Exception e) {
			Debug.logDebug(0, 120, "aggregateDay error: " + Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, CLASS, "aggregateDay()");

		}
	}

	/**
	 * populateProcessDataMart service runs extract, transform and the
	 * aggregation by day in sequence.
	 */
	public static final void populateProcessDataMart(IData pipeline)  
		throws ServiceException {
        
		// Order matters: transform works on what extract produced, and the day aggregation runs
		// over the transformed data. A failure at any step skips the later ones.
		try {
			ProcessDataMart.extract();
			ProcessDataMart.transform();
			ProcessDataMart.aggregateByDay();
		} catch(Exception e) {
			Debug.logDebug(0, 120, "populateProcessDataMart error: " + Debug.stackTraceToString(e));
			// The operation name passed on is aggregateDay(), whichever of the three steps failed.
			MonitorUtil.rethrow(e, CLASS, "aggregateDay()");
		}
	}

}
