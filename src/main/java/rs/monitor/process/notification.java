/*
 * Returns process notifications for a time range as a category document under "Business
 * Processes". The filter inputs are read first: times, notification type, process key, output
 * fields, and page size and number. The pipeline is then cleared, defaults are applied, and the
 * type text is matched to one NotificationStatusEnum. NotificationDao runs the query and the
 * result is converted to IData. Failures are logged and passed to MonitorUtil.rethrow, and the
 * cursor is destroyed in the finally block.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.process.notification.NotificationIDataConverter;
import com.wm.monitor.process.notification.NotificationStatusEnum;
import com.wm.monitor.process.notification.dao.INotificationCategory;
import com.wm.monitor.process.notification.dao.INotificationDao;
import com.wm.monitor.process.notification.daoimpl.NotificationDao;
import com.wm.monitor.util.PipelineUtil;

import java.sql.Timestamp;

public class notification {
	
    public static final void _get(IData pipeline)throws ServiceException
    {
    	IDataCursor pipelineCursor = pipeline.getCursor();

    	
    	try {
    		INotificationDao notificationDao = new NotificationDao();
    		String fromTime = ValuesEmulator.getString(pipeline, "fromTime");
        	String endTime = ValuesEmulator.getString(pipeline, "endTime");
        	String statusValues = ValuesEmulator.getString(pipeline, "notificationType");
        	String pKey =  ValuesEmulator.getString(pipeline, "pKey");
        	String fields =  ValuesEmulator.getString(pipeline, "outputFields");
        	// The code below treats -1 in maxRows or pageNo as "not given".
        	int maxRows = ValuesEmulator.getInt(pipeline, "maxRows");
        	int pageNo = ValuesEmulator.getInt(pipeline, "pageNo"); 
        	
        	
    		
    		PipelineUtil.clearPipeline(pipeline);
    		Timestamp fromDate;
    		Timestamp endDate;
    		if (fromTime == null || fromTime.isEmpty()) {
    			fromTime = "0";
    		}
    		// Times are parsed as long decimal text and passed through MonitorUtil.getLocalTime.
    		// An empty fromTime becomes 0, but endTime has no default, so a missing or non-numeric
    		// value makes parseLong throw into the catch block.
    		fromDate = new Timestamp(MonitorUtil.getLocalTime(Long.parseLong(fromTime)));
    		endDate = new Timestamp(MonitorUtil.getLocalTime(Long.parseLong(endTime)));
    		
    		// defaults: at most 200 rows, first page, failed notifications
    		if (maxRows == -1 || maxRows > 200) {
        		maxRows = 200;
        	}
        	
        	if (pageNo == -1){
        		pageNo = 1;
        	}
        	
        	if (statusValues == null || statusValues.isEmpty()){
        		statusValues = NotificationStatusEnum.FAILED.getStatusName();
        	}
        	
        	if (fields == null) {
        		fields = "";
        	}
    		
    		
    		// the first status named in the requested types is used
    		NotificationStatusEnum notificationEnum = null; 
        	// Matching is by substring in enum declaration order, so text that names two statuses
        	// selects the one declared first in the enum. If nothing matches, null is passed to
        	// the DAO.
        	for (NotificationStatusEnum e: NotificationStatusEnum.values()) {
        		if(statusValues.contains(e.getStatusName())){
        			notificationEnum = e;
        			break;
        		}
        	}
        	
        	Debug.logDebugPlus(2, 0, 119,"From Time " + fromTime);
        	Debug.logDebugPlus(2, 0, 119,"From Time " + fromDate);
        	Debug.logDebugPlus(2, 0, 119, "End Time " + endTime);
        	Debug.logDebugPlus(2, 0, 119, "End Date " + endDate);
        	Debug.logDebugPlus(2, 0, 119, "Notification Type " + statusValues);
        	Debug.logDebugPlus(2, 0, 119, "Process Key " + pKey );
        	Debug.logDebugPlus(2, 0, 119, "Fields " + fields );
        	Debug.logDebugPlus(2, 0, 119, "Max Rows " + maxRows );
        	Debug.logDebugPlus(2, 0, 119, "Page No " + pageNo );
        	
        	
    		
    		INotificationCategory category = notificationDao.getNotification(fromDate,endDate,notificationEnum,pKey, fields,maxRows,pageNo);
    		IData categoryData = NotificationIDataConverter.getInstance().mapNotificationSubCategoryToIData(category); 			
    		
    		Debug.logDebugPlus(2, 0, 119,"Category Data " + categoryData.toString());
    		
    		// The output key contains a space, so callers must read exactly "Business Processes".
    		IDataUtil.put(pipelineCursor,"Business Processes", categoryData);
    		
    	 } catch(Exception e) {
    		e.printStackTrace();
    		Debug.logError( 31, 119, e.toString());
            Debug.logDebugPlus( 4, 31, 
            					119, Debug.stackTraceToString( e ) ); 
            
            MonitorUtil.rethrow( e, "rs.monior.process.notification", "_get" ); 
    	 
    	} finally {
    		if ( pipelineCursor != null )  pipelineCursor.destroy();
    	}
    	
    	
    }

}
