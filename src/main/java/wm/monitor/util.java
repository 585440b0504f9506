/*
 * Static services that work on an IData pipeline. They read and write the package settings file
 * monitor.cnf, page and sort a list held in the user's session, build a month calendar grid in the
 * session's locale, end the current session, and hand the pipeline to host services under
 * wm.server and pub.remote. Apart from monitor.cnf, the only state they share is the caller's
 * pipeline and Session. handleList expects a BasicList to be stored in the session under the given
 * listID before it is called. getCalendar reads the locale from the same session that disconnect
 * tears down.
 */
package wm.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.util.Table;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Each service is a public static final method that takes the pipeline, so callers never need an
 * instance of this class.
 */
public final class util implements Constants 
{
	/**
	 * A single shared instance that is created when the class loads; _newInstance builds a fresh
	 * one and _cast narrows an Object to this type.
	 */
	static final util	_instance = new util();
	private static final String CLASS = "wm.monitor.util";

	static util _newInstance() { return new util(); }

	static util _cast(Object o) { return (util)o; }

    public static final void test(
        IData
            pipe
        )
        throws ServiceException
    {
    }
    
    /**
     * Has three paths. A save when edit is "true" and monitor.cnf exists, a read when the file
     * exists and edit is anything else, and a first-run path that creates the file with defaults.
     * Errors are reported through errorMessage in the pipeline rather than thrown.
     */
    public static final void configSettings(
        IData
            pipe
        )
        	throws ServiceException
    {
    	String errorMessage = null;
    	String message = null;
    	try {
   		
    		//get pkg config settings
    		File cfg = Server.getResources().getPackageConfigDir("WmMonitor");
    		File cnf = new File(cfg, "monitor.cnf");
   			Properties props = new Properties();
   			// Only the exact string "true" selects the save path. A missing edit or any other
   			// value, such as "TRUE", falls through to the read path.
   			String edit = (String) ValuesEmulator.get(pipe, "edit");
   			if(cnf.exists()){
   				if(edit != null && edit.equals("true")) {
   					String myWebmethodsHost = (String) ValuesEmulator.get(pipe, "myWebmethodsHost");
   					String myWebmethodsPort = (String) ValuesEmulator.get(pipe, "myWebmethodsPort");
   					String portalPath = (String) ValuesEmulator.get(pipe, "myWebmethodsPath");
   					String myWebmethodsTransport = (String) ValuesEmulator.get(pipe, "myWebmethodsTransport");
   					String myWebmethodsUserName = (String) ValuesEmulator.get(pipe, "myWebmethodsUserName");
   					String myWebmethodsPassword = (String) ValuesEmulator.get(pipe, "myWebmethodsPassword");
   					String dlsEnabled = (String) ValuesEmulator.get(pipe, "dlsEnabled");
   					String dlsSuperUser = (String) ValuesEmulator.get(pipe, "dlsSuperUser");
   					String dbRetries = (String) ValuesEmulator.get(pipe, "dbRetries");
   					String connTimeout = (String) ValuesEmulator.get(pipe, "connTimeout");
   					String aclSetting = (String) ValuesEmulator.get(pipe, "aclSetting");
   					String archiveResultsDays = (String) ValuesEmulator.get(pipe, "archiveResultsDays");
   					String reportingBatchSize = (String) ValuesEmulator.get(pipe, "reportingBatchSize");
   					String jdbcArchive = (String) ValuesEmulator.get(pipe, "jdbcArchive");
   					String addMwUsertoMonitorACL = (String) ValuesEmulator.get(pipe, "addMwUsertoMonitorACL");
   					String resubmitOnLocalIS = (String) ValuesEmulator.get(pipe, "resubmitOnLocalIS");
   					
   					// Checkbox-style inputs are turned into "true" or "false". "on" gives "true",
   					// any other non-empty value gives "false", and null or empty also gives
   					// "false". For example, dlsEnabled="yes" is stored as "false".
   					if(dlsEnabled != null && !dlsEnabled.equals("")){
   						if(dlsEnabled.equals("on"))
   							dlsEnabled = "true";
   						else
   							dlsEnabled = "false";
   					}else{
   						dlsEnabled = "false";
   					}
   					
   					if(jdbcArchive != null && !jdbcArchive.equals("")){
   						if(jdbcArchive.equals("on"))jdbcArchive = "true";
   						else
   							jdbcArchive = "false";
   					}else{
   						jdbcArchive = "false";
   					}
   					
   					if(addMwUsertoMonitorACL != null && !addMwUsertoMonitorACL.equals("")){
   						if(addMwUsertoMonitorACL.equals("on"))addMwUsertoMonitorACL = "true";
   						else addMwUsertoMonitorACL = "false";
   					}else{
   						addMwUsertoMonitorACL = "false";
   					}
   					
   					if(resubmitOnLocalIS != null && !resubmitOnLocalIS.equals("")){
   						if(resubmitOnLocalIS.equals("on"))resubmitOnLocalIS = "true";
   						else resubmitOnLocalIS = "false";
   					}else{
   						resubmitOnLocalIS = "false";
   					}
   					// The existing file is loaded before any keys are overwritten, so keys that
   					// this form does not set are kept when the properties are stored again.
   					FileInputStream fi = new FileInputStream(cnf);
   					props.load(fi);
   					fi.close();
   					// Each setting falls back to a fixed default when its input is null or empty.
   					// For example, an empty myWebmethodsPort is saved as "8585" and an empty
   					// dbRetries as "3".
   					if(myWebmethodsHost != null && !myWebmethodsHost.equals(""))
   						props.put("wm.monitor.myWebmethodsHost", myWebmethodsHost);
   					else props.put("wm.monitor.myWebmethodsHost", "localhost");
   					if(myWebmethodsPort != null && !myWebmethodsPort.equals(""))
   						props.put("wm.monitor.myWebmethodsPort", myWebmethodsPort);
   					else props.put("wm.monitor.myWebmethodsPort", "8585");
   					if(portalPath != null && !portalPath.equals(""))
   						props.put("wm.monitor.myWebmethodsPath", portalPath);
   					else props.put("wm.monitor.myWebmethodsPath", "");
   					if(myWebmethodsTransport != null && !myWebmethodsTransport.equals(""))
   						props.put("wm.monitor.myWebmethodsTransport", myWebmethodsTransport);
   					else props.put("wm.monitor.myWebmethodsTransport", "http");
   					if(myWebmethodsUserName != null && !myWebmethodsUserName.equals(""))
   						props.put("wm.monitor.myWebmethodsUserName", myWebmethodsUserName);
   					else props.put("wm.monitor.myWebmethodsUserName", "Administrator");
   					// A non-empty password other than five asterisks goes to
   					// MonitorUtil.updatePassword under MonitorMWSPassword and never into the
   					// properties file. Otherwise the stored wm.monitor.myWebmethodsPassword
   					// property is set to empty.
   					if(myWebmethodsPassword != null && !myWebmethodsPassword.equals("") && !myWebmethodsPassword.equals("*****"))
   						MonitorUtil.updatePassword("MonitorMWSPassword", myWebmethodsPassword);
   					else
   						props.put("wm.monitor.myWebmethodsPassword", "");
   					if(dlsEnabled != null && !dlsEnabled.equals(""))
   						props.put("wm.monitor.dlsEnabled", dlsEnabled);
   					else{
   						System.out.println("setting dlsEnabled false");
   						props.put("wm.monitor.dlsEnabled", "false");
   					}
   					if(dlsSuperUser != null && !dlsSuperUser.equals(""))
   						props.put("wm.monitor.dlsSuperUser", dlsSuperUser);
   					else props.put("wm.monitor.dlsSuperUser", "Administrator");
   					if(dbRetries != null && !dbRetries.equals(""))
   						props.put("wm.monitor.dbRetries", dbRetries);
   					else props.put("wm.monitor.dbRetries", "3");
   					if(connTimeout != null && !connTimeout.equals(""))
   						props.put("wm.monitor.connTimeout", connTimeout);
   					else props.put("wm.monitor.connTimeout", "10000");
   					if(aclSetting != null && !aclSetting.equals(""))
   						props.put("wm.monitor.aclSetting", aclSetting);
   					else props.put("wm.monitor.aclSetting", "0");
   					if(archiveResultsDays != null && !archiveResultsDays.equals(""))
   						props.put("wm.monitor.archiveResults.days", archiveResultsDays);
   					else props.put("wm.monitor.archiveResults.days", "14");
   					if(reportingBatchSize != null && !reportingBatchSize.equals(""))
   						props.put("wm.monitor.etlBatchSize", reportingBatchSize);
   					else props.put("wm.monitor.etlBatchSize", "100");
   					if(jdbcArchive != null && !jdbcArchive.equals(""))props.put("wm.monitor.jdbcArchive", jdbcArchive);
   					else props.put("wm.monitor.jdbcArchive", "false");
   					if(addMwUsertoMonitorACL != null && !addMwUsertoMonitorACL.equals(""))
   						props.put("wm.monitor.addMwUsertoMonitorACL", addMwUsertoMonitorACL);
   					else props.put("wm.monitor.addMwUsertoMonitorACL","false");
   					if(resubmitOnLocalIS != null && !resubmitOnLocalIS.equals(""))
   						props.put("wm.monitor.resubmitOnLocalIS",resubmitOnLocalIS);
   					else props.put("wm.monitor.resubmitOnLocalIS","true");
   					// Rewrites the whole of monitor.cnf from props, with an empty header comment.
   					props.store(new FileOutputStream(cnf),"");
  					
   					
   					// The normalized flag values are written back to the pipeline so that the
   					// caller sees "true" or "false" rather than the submitted "on".
   					message = PkgUtil.msg(750);
   					ValuesEmulator.put(pipe, "message", message);
   					ValuesEmulator.put(pipe, "dlsEnabled", dlsEnabled);
   					ValuesEmulator.put(pipe, "jdbcArchive", jdbcArchive);
   					ValuesEmulator.put(pipe, "addMwUsertoMonitorACL", addMwUsertoMonitorACL);
   					ValuesEmulator.put(pipe, "resubmitOnLocalIS", resubmitOnLocalIS);
   				
   				}else{
   					FileInputStream fi = new FileInputStream(cnf);
   					props.load(fi);
   					fi.close();
   					// The getProperty default only applies when the key is absent. The check on
   					// the next line also maps a key that is present but empty back to "localhost",
   					// and the port value is handled the same way.
   					String myWebmethodsHost = props.getProperty("wm.monitor.myWebmethodsHost","localhost");
   					if(myWebmethodsHost.equals("")) myWebmethodsHost = "localhost";
   					ValuesEmulator.put(pipe, "myWebmethodsHost", myWebmethodsHost);
   					
   					String myWebmethodsPort = props.getProperty("wm.monitor.myWebmethodsPort","8585");
   					if(myWebmethodsPort.equals("")) myWebmethodsPort = "8585";
   					ValuesEmulator.put(pipe, "myWebmethodsPort", myWebmethodsPort);
   					
   					String portalPath = props.getProperty("wm.monitor.myWebmethodsPath","");
   					if(portalPath.equals("")) portalPath = "";
   					ValuesEmulator.put(pipe, "myWebmethodsPath", portalPath);
   					
   					// For these keys a present but empty value is passed through unchanged. No
   					// password value is placed in the pipeline on this read path.
   					ValuesEmulator.put(pipe, "myWebmethodsTransport", props.getProperty("wm.monitor.myWebmethodsTransport", "http"));
   					ValuesEmulator.put(pipe, "myWebmethodsUserName", props.getProperty("wm.monitor.myWebmethodsUserName", "Administrator"));
   					ValuesEmulator.put(pipe, "dlsEnabled", props.getProperty("wm.monitor.dlsEnabled","false"));
   					ValuesEmulator.put(pipe, "dlsSuperUser", props.getProperty("wm.monitor.dlsSuperUser","Administrator"));
   					ValuesEmulator.put(pipe, "dbRetries", props.getProperty("wm.monitor.dbRetries","3"));
   					ValuesEmulator.put(pipe, "connTimeout", props.getProperty("wm.monitor.connTimeout","10000"));
   					ValuesEmulator.put(pipe, "aclSetting", props.getProperty("wm.monitor.aclSetting","0"));
   					ValuesEmulator.put(pipe, "archiveResultsDays", props.getProperty("wm.monitor.archiveResults.days","14"));
   					ValuesEmulator.put(pipe, "reportingBatchSize", props.getProperty("wm.monitor.etlBatchSize","100"));
   					ValuesEmulator.put(pipe, "jdbcArchive", props.getProperty("wm.monitor.jdbcArchive","false"));
   					ValuesEmulator.put(pipe, "addMwUsertoMonitorACL", props.getProperty("wm.monitor.addMwUsertoMonitorACL","false"));
   					
   					ValuesEmulator.put(pipe, "resubmitOnLocalIS", props.getProperty("wm.monitor.resubmitOnLocalIS","true"));
   				}
   			}else{
   				// On this path the file did not exist. It puts an error message in the pipeline,
   				// creates monitor.cnf, stores every default, and mirrors those defaults into the
   				// pipeline with an empty password.
   				errorMessage = PkgUtil.msg(751);
   				ValuesEmulator.put(pipe, "errorMessage", errorMessage);
   					cnf.createNewFile();
   					props.put("wm.monitor.myWebmethodsHost", "localhost");
   					props.put("wm.monitor.myWebmethodsPort", "8585");
   					props.put("wm.monitor.myWebmethodsPath", "");
   					props.put("wm.monitor.myWebmethodsTransport", "http");
   					props.put("wm.monitor.myWebmethodsUserName", "Administrator");
   					props.put("wm.monitor.dlsEnabled", "false");
   					props.put("wm.monitor.dlsSuperUser", "Administrator");
   					props.put("wm.monitor.dbRetries", "3");
   					props.put("wm.monitor.connTimeout", "10000");
   					props.put("wm.monitor.aclSetting", "0");
   					props.put("wm.monitor.archiveResults.days", "14");
   					props.put("wm.monitor.etlBatchSize", "100");
   					props.put("wm.monitor.jdbcArchive", "false");
   					props.put("wm.monitor.addMwUsertoMonitorACL", "false");
   					props.put("wm.monitor.resubmitOnLocalIS", "true");
   					props.store(new FileOutputStream(cnf),"");
   					ValuesEmulator.put(pipe, "myWebmethodsHost", "localhost");
   					ValuesEmulator.put(pipe, "myWebmethodsPort", "8585");
   					ValuesEmulator.put(pipe, "myWebmethodsPath", "");
   					ValuesEmulator.put(pipe, "myWebmethodsTransport", "http");
   					ValuesEmulator.put(pipe, "myWebmethodsUserName", "Administrator");
   					ValuesEmulator.put(pipe, "myWebmethodsPassword", "");
   					ValuesEmulator.put(pipe, "dlsEnabled", "false");
   					ValuesEmulator.put(pipe, "dlsSuperUser", "Administrator");
   					ValuesEmulator.put(pipe, "dbRetries", "3");
   					ValuesEmulator.put(pipe, "connTimeout", "10000");
   					ValuesEmulator.put(pipe, "aclSetting", "0");
   					ValuesEmulator.put(pipe, "archiveResultsDays", "14");
   					ValuesEmulator.put(pipe, "reportingBatchSize", "100");
   					ValuesEmulator.put(pipe, "jdbcArchive", "false");
   					ValuesEmulator.put(pipe, "addMwUsertoMonitorACL", "false");
   					ValuesEmulator.put(pipe, "resubmitOnLocalIS", "true");
   				
    		}
    		
    	}catch(Exception e){
    		// Any failure on any path, such as an I/O error while loading or storing, is logged
    		// with its stack trace and reported only through errorMessage. The service itself
    		// returns normally.
    		errorMessage = PkgUtil.msg(751);
			ValuesEmulator.put(pipe, "errorMessage", errorMessage);
    		Debug.logError(0, 119,"Error while saving Monitor configuration: " + Debug.stackTraceToString(e));
    	}
    }
    
    /**
     * Returns one page of a session-held BasicList as a Table, under both the output name and
     * listPage, along with paging state.
     */
    public static final void handleList(IData pipeline)
    throws ServiceException 
	{
		try {
			String listID = MonitorUtil.getRequiredParam(pipeline, "listID");
			String out = ValuesEmulator.getString(pipeline, "outputRecordName");
			// When outputRecordName is absent or empty, the table is returned under the listID key
			// itself.
			if (out == null || out.length() == 0) {
				out = listID;
			}

			String sortCol = ValuesEmulator.getString(pipeline, "sortColumn");
			int reqPage = ValuesEmulator.getInt(pipeline, "requestedPageNum");
			
			Session s = Service.getSession();
			// The list must already be in the session under listID, and the cast expects a
			// BasicList.
			BasicList bl = (BasicList) s.get(listID);

			Table t = null;
			// For an empty list no sorting or paging is done. t stays null and null is put under
			// the output keys, while the page counts still come from bl.
			if (bl.getRowCount() > 0) {
				// A sort request takes priority over any page request and always returns to page
				// 0, so the user lands on the first page of the newly sorted list.
				if (sortCol != null && sortCol.length() != 0) {
					String sortAsc = ValuesEmulator.getString(pipeline, "sortAscending");
					boolean asc = (sortAsc == null || sortAsc.length() == 0) ? true
							: !sortAsc.equalsIgnoreCase("false");

					bl.sort(sortCol, asc);
					reqPage = 0;
				} 
				else if (reqPage < 0) {
					String relPage 	= ValuesEmulator.getString(pipeline, "requestedPageRel");
					String cp 		= MonitorUtil.getRequiredParam(pipeline, "currentPageNum");
					// A non-numeric currentPageNum throws NumberFormatException, which the catch
					// block passes to MonitorUtil.rethrow.
					int currPage =  new Integer(cp).intValue();
					
					if (relPage.equalsIgnoreCase("prev")) {
						reqPage = --currPage;
					} 
					else if (relPage.equalsIgnoreCase("next")) {
						reqPage = ++currPage;
					}
				}
				// setPage must come before the nextInPage loop, because that loop walks only the
				// rows of the selected page and copies each one into the table.
				bl.setPage(reqPage);
				t = new Table(bl.getFields());
				
				while (bl.nextInPage()) {
					t.addRow(bl.getRow());
				}
			}
		
			// Removes each paging input and its ...List counterpart so that request parameters do
			// not linger in the pipeline after the service returns.
			ValuesEmulator.remove(pipeline, "listID");
			ValuesEmulator.remove(pipeline, "listIDList");
			ValuesEmulator.remove(pipeline, "currentPageNum");
			ValuesEmulator.remove(pipeline, "currentPageNumList");
			ValuesEmulator.remove(pipeline, "sortColumn");
			ValuesEmulator.remove(pipeline, "sortColumnList");
			ValuesEmulator.remove(pipeline, "sortAscending");
			ValuesEmulator.remove(pipeline, "sortAscendingList");
			ValuesEmulator.remove(pipeline, "requestedPageNum");
			ValuesEmulator.remove(pipeline, "requestedPageNumList");
			ValuesEmulator.remove(pipeline, "requestedPageRel");
			ValuesEmulator.remove(pipeline, "requestedPageRelList");
			
			// The old value under the output name is removed first so that put leaves a single
			// entry holding the new table.
			ValuesEmulator.remove(pipeline, out);
			
			ValuesEmulator.put(pipeline, out, t);
			
			ValuesEmulator.put(pipeline, "listPage", t);
			ValuesEmulator.put(pipeline, "currentPageNum", 	bl.getCurrentPage());
			ValuesEmulator.put(pipeline, "totalNumPages", 	bl.getTotalPages());
			ValuesEmulator.put(pipeline, "hasNextPage", 	bl.hasNextPage() 		? "true" : "false");
			ValuesEmulator.put(pipeline, "hasPrevPage", 	bl.hasPreviousPage() 	? "true" : "false");
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, util.class.getName(), "handleList");
		}
	}
    
    /**
     * Builds calendarRec for the requested year and month. It holds weekday names ordered from the
     * locale's first day of week, plus one seven-cell dates row per week. monthName is put at the
     * top level of the pipeline.
     */
    public static final void getCalendar(
    		IData
    			pipeline)
    	throws ServiceException
    	{
    		IDataCursor 
	    		c = null;
    		String
	    		sYear = null;
    		String
	    		sMonth = null;
    		try
    			{
            	c = pipeline.getCursor();
               	Session session = Service.getSession();
            	Locale 
	    			browserLocale = session.getLocale();
               	Calendar 
	    			cal = Calendar.getInstance(browserLocale);
               	DateFormatSymbols 
	    			dfs = new DateFormatSymbols(browserLocale);
               	String[] 
	    			weekdays = dfs.getWeekdays();
               	Vector
	    			wdv = new Vector();

		   		// make adjustment for first day of week
		   		int
		    		firstDayOfWeek = cal.getFirstDayOfWeek();
		   		// getWeekdays is indexed by the Calendar day constants, where 1 is Sunday through
		   		// 7 Saturday and index 0 is empty. With firstDayOfWeek 2 (Monday), the first loop
		   		// adds indices 2 to 7. The second loop adds index 1 and skips the empty index 0,
		   		// which gives Monday through Sunday.
		   		for (int dayOfWeek=firstDayOfWeek; dayOfWeek<weekdays.length; dayOfWeek++)
		   			{
		    		wdv.addElement(weekdays[dayOfWeek]);
		   			}
		   		for (int dayOfWeek=0; dayOfWeek<firstDayOfWeek; dayOfWeek++)
		   			{
		    		if ((weekdays[dayOfWeek] != null) && (! weekdays[dayOfWeek].equals("")))
		    			{
		        		wdv.addElement(weekdays[dayOfWeek]);
		    			}
		   			}
				   
			   	// Create IData for calendar record
			   	String[] 
			   		wd = new String[wdv.size()];
			   	wdv.copyInto(wd);
		        IData
		       		calendarRec = IDataFactory.create();
		        IDataCursor 
			    	calCsr = calendarRec.getCursor();
		        calCsr.insertAfter("weekdays", wd);
		               
		               
		        /* year and month are required in the pipeline */
               	int
			    	year = -1, month = -1;
               	// year and month must both be present. A missing key throws here, but that
               	// exception is replaced in the catch block below.
               	if (! c.first("year"))
               		{
                	throw new ServiceException(PkgUtil.msg(801, "year"));    	
               		}
               	else
               		{
                	year = IDataUtil.getInt(c);
               		}
               	if (! c.first("month"))
               		{
                	throw new ServiceException(PkgUtil.msg(801, "month"));    	
               		}
               	else
               		{
                	// The value goes straight to Calendar.set, so month is zero-based: 0 is
                	// January and 11 is December.
                	month = IDataUtil.getInt(c);
               		}
               	if (year == -1) throw new ServiceException(PkgUtil.msg(827,new String[]{"year",""+year}));
               	if (month == -1) throw new ServiceException(PkgUtil.msg(827,new String[]{"month",""+month}));
               	sYear = String.valueOf(year);
               	sMonth = String.valueOf(month);
               	// getMinimum(DATE) is 1, so the calendar is positioned on the first day of the
               	// requested month.
               	cal.set(year, month, cal.getMinimum(Calendar.DATE));
               	SimpleDateFormat
			    	monthFormat = new SimpleDateFormat("MMMMM", browserLocale);
               	String
			    	monthName = monthFormat.format(cal.getTime()); 
               	c.insertAfter("monthName", monthName);
                
               	int
		    		dow = cal.get(Calendar.DAY_OF_WEEK),
           	    	numWk = MonitorUtil.getNumWk(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), browserLocale);
               	IData[] 
		               weeks = new IData[numWk];
               	for (int i=0; i<numWk; i++)
           			{
            		weeks[i] = IDataFactory.create();
           			}

           		IDataCursor
		    		wC = null;
               	String[][] 
						       dates = new String[numWk][7];

		    	   	// compensate for the first day of week
		    	   	for (int i=(dow-firstDayOfWeek>=0 ? dow-firstDayOfWeek : dow-firstDayOfWeek+7); i<7; i++)
		    	   		{
		        		dates[0][i] = "" + cal.get(Calendar.DATE);
		        		// roll changes only the day of the month and wraps from the last day back
		        		// to 1 without moving to the next month. The later loop relies on this
		        		// wrap to detect the end of the month.
		        		cal.roll(Calendar.DATE, true);
		    	   		}
		    	   	wC = weeks[0].getCursor();
		    	   	wC.insertAfter("dates", dates[0]);
		    	   	wC.destroy();
		    	   	for (int i=1; i<numWk; i++)
		    	   		{
		        		wC = weeks[i].getCursor();
		        		for (int j=0; j<7; j++)
		        			{
		            		// Once the date has wrapped back to 1, the month is finished. The
		            		// remaining cells stay null, and any further rows in weeks come out
		            		// all null.
		            		if (cal.get(Calendar.DATE) == 1) break;
		            		dates[i][j] = "" + cal.get(Calendar.DATE);
		            		cal.roll(Calendar.DATE, true);
		        			}
				        wC.insertAfter("dates", dates[i]);
		        		wC.destroy();
		    	   		}
		    	   	calCsr.insertAfter("weeks", weeks);
		    	   	calCsr.destroy();
		    	   	c.insertAfter("calendarRec", calendarRec);
		    	   	}
		    catch (Throwable t)
		    	{
			   	// Any Throwable, including the missing-parameter exceptions above, is logged and
			   	// replaced by a MonitorException whose message uses sYear and sMonth. Those values
			   	// are null if the failure happened before they were set.
			   	Debug.logDebug(0, 119, Debug.stackTraceToString(t));
			   	Debug.logError(2, 119);
			   	throw new MonitorException(PkgUtil.msg(828, new String[]{sYear,sMonth}));
		    	}
		    finally
		       	{
		        // The pipeline cursor is released on both the success and the failure path.
		        if (c != null) c.destroy();
		       	}
    	}

    /**
     * Uses the older Values API and returns the same object it received, with $result added.
     */
    public static final Values disconnect(
        Values
            in
    )
    {
        Values
            out = in;
        Session
            session = Service.getSession();
        // Removes the session's stored context and then detaches the session from the current
        // invocation state, so the rest of this invocation runs without one. $result is "ok" only
        // on this path.
        if ( session != null )
        {
            //clear the session ID on server
            StateManager.deleteContext(session.getSessionID());
            Service.desistContext(session);
            InvokeState
                state = InvokeState.getCurrentState();
            state.setSession( null );
            out.put("$result", "ok");
        }
        else
            {
                out.put("$result", "Couldn't find session");
            }
        return out;
    }
    
    public static final void refreshProcessLabels(
        IData
            pipeline
    )
        	throws ServiceException
    {
    	// Delegates entirely to DbUtil.refreshProcessLabels and reads and writes nothing in the
    	// pipeline.
    	DbUtil.refreshProcessLabels();
    }
    
    public static final void getCurrentUser(
        IData
            pipeline
    )
        	throws ServiceException
    {
    	// Reports the name of the user bound to the current invocation as userName.
    	ValuesEmulator.put(pipeline, "userName", InvokeState.getCurrentUser().getName());
    }

	public static final void getRemoteServers(IData pipeline)
    throws ServiceException 
	{
		try {
			// Passes the caller's pipeline as input to wm.server.remote:serverList. The same
			// pattern is used below for group, user and package information.
			pipeline = Service.doInvoke("wm.server.remote", "serverList", pipeline);
		}
		catch (Exception e) {
			// Any failure from the delegated call goes to MonitorUtil.rethrow, tagged with this
			// class name and the service name.
			MonitorUtil.rethrow(e, util.class.getName(), "getRemoteServers");
		}
	}

	public static final void groupList(IData pipeline)
    throws ServiceException 
	{
		try {
			pipeline = Service.doInvoke("wm.server.access", "groupList", pipeline);
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, util.class.getName(), "groupList");
		}
	}

	public static final void userList(IData pipeline)
    throws ServiceException 
	{
		try {
			pipeline = Service.doInvoke("wm.server.access", "userList", pipeline);
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, util.class.getName(), "userList");
		}
	}

	public static final void packageInfo(IData pipeline)
    throws ServiceException 
	{
		try {
			// Sets the package input to WmMonitor, replacing any package value the caller
			// supplied, so packageInfo always describes this package.
			ValuesEmulator.put(pipeline, "package", "WmMonitor");
			pipeline = Service.doInvoke("wm.server.packages", "packageInfo", pipeline);
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, util.class.getName(), "packageInfo");
		}
	}

	/**
	 * Invokes a service on a remote server alias: hands the pipeline ($alias, $service and the
	 * service's input) to the host's remote invoke, whose output stays in the pipeline.
	 */
	public static final void remoteInvoke(IData pipeline)
    throws ServiceException 
	{
		try {
			pipeline = Service.doInvoke("pub.remote", "invoke", pipeline);
		}
		catch (Exception e) {
			MonitorUtil.rethrow(e, util.class.getName(), "remoteInvoke");
		}
	}

	/**
       * determines if this request should bypass functional privilege and/or
	 * Data level security: its value must be that of the package setting
	 * wm.monitor.bypassFunctionalPrivilegeAndDLS, empty (no bypass) unless an administrator sets one
	 */
	public static boolean bypassFuncPrivAndDLS(IData pipeline) {
		// The pipeline value must exactly equal the package setting, and the setting must be
		// non-empty. For example, a setting of "abc" with input "abc" returns true, "ABC" returns
		// false, and an unset or empty setting returns false for every input.
		String bypass = (String)ValuesEmulator.get(pipeline, "bypassFunctionalPrivilegeAndDLS");
		String key = MonitorUtil.getMonitorProperty("wm.monitor.bypassFunctionalPrivilegeAndDLS");
       	return (bypass != null && key != null && key.length() > 0 && bypass.equals(key));
	}


}
