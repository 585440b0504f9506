package ws.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Archive;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;

/**
 * Returns archive results.
 */
public class archive extends Thread
{
	static final archive _instance = new archive();

	static archive _newInstance()
	{
		return new archive();
	}

	static archive _cast( Object o )
	{
		return (archive)o;
	}

	/**
	* Returns the archive service results
	* additional pipeline inputs may be: startDate (Long) or # of days (int), not both;
	* if # of days is not supplied, the start date is derived from the default # of days
	*/
	public static final void getResults( IData pipeline )
		throws ServiceException
	{
		try
		{
			Long sd = (Long)ValuesEmulator.get( pipeline, "startDate" );
			int days = ValuesEmulator.getInt( pipeline, "days" );
			// Supplying both startDate and days is rejected by logging and returning with no
			// "archiveResults" key, not by throwing.
			if( sd != null && days > 0 ) 
			{
				Debug.logError(300, 119);
				return;
			}
			else
			{
				long startDate = -1;
				if( sd != null )
					startDate = ((Long)sd).longValue();
				// When startDate is not given, the start date is derived from "days"; the
				// configured day count only applies when "days" is zero or negative.
				if( sd == null )
				{
					if( days <= 0 )
					{
						String strDays = MonitorUtil.getMonitorProperty( "wm.monitor.archiveResults.days" );
						// A missing or non-numeric property makes parseInt throw, which the catch
						// turns into a MonitorException.
						days = Integer.parseInt( strDays );
					}
					startDate = MonitorUtil.createAgedDate( days );
				}
				BasicList bl = Archive.getArchiveResults( startDate );
				Table t = null;
				// An empty or null result still puts "archiveResults", with a null value, so
				// callers can test for null instead of for a missing key.
				if( bl != null && bl.getRowCount() > 0 )
					t = MonitorUtil.convertBasicListToTable( bl );
				ValuesEmulator.put( pipeline, "archiveResults", t );
			}
		}
		catch( Exception e )
		{
            Debug.logError( 324, 119, e.toString() );
            Debug.logDebugPlus( 4, 324, 119, Debug.stackTraceToString(e) );
			throw new MonitorException( e );
		}
	}
}
