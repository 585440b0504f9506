/*
 * Counts notifications in a time window for the chosen statuses and writes the result back into
 * the pipeline. Three string inputs are read. The type string becomes a list of status enums, and
 * the two times become timestamps. NotificationCountDao returns a category tree, which is
 * converted to IData and stored on the pipeline cursor. Any failure is logged and rethrown through
 * MonitorUtil.rethrow.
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
import com.wm.monitor.process.notification.daoimpl.NotificationCountDao;
import com.wm.monitor.util.PipelineUtil;

import java.sql.Timestamp;
import java.util.ArrayList;

public class notificationcount {

	public static final void _get(IData pipeline) throws ServiceException {

		IData pipelineinput = pipeline;
		IDataCursor pipelineCursor = pipelineinput.getCursor();

		try {
			NotificationCountDao countDao = new NotificationCountDao();
			String fromTime = ValuesEmulator.getString(pipelineinput, "fromTime");
			String endTime = ValuesEmulator.getString(pipelineinput, "endTime");
			String statusValues = ValuesEmulator.getString(pipelineinput, "notificationType");
			// All three inputs are copied to locals before the pipeline is passed to clearPipeline
			// and before the output is written.
			PipelineUtil.clearPipeline(pipelineinput);

			ArrayList<NotificationStatusEnum> notificationEnumList = new ArrayList<NotificationStatusEnum>();
			// Matching is by substring, so every enum whose status name occurs anywhere in
			// notificationType is selected. An input that matches none gives an empty list.
			for (NotificationStatusEnum e : NotificationStatusEnum.values()) {
				if (statusValues.contains(e.getStatusName())) {
					notificationEnumList.add(e);
				}
			}

			// Both times must be numeric strings, because Long.parseLong throws
			// NumberFormatException on null or non-digit input, which lands in the catch block.
			Timestamp fromDate = new Timestamp(MonitorUtil.getLocalTime(Long.valueOf(Long.parseLong(fromTime))));
			Timestamp endDate = new Timestamp(MonitorUtil.getLocalTime((Long.valueOf(Long.parseLong(endTime)))));

			Debug.logDebugPlus(2, 0, 119, "From Time " + fromTime);
			Debug.logDebugPlus(2, 0, 119, "From Date " + fromDate);
			Debug.logDebugPlus(2, 0, 119, "End Time " + endTime);
			Debug.logDebugPlus(2, 0, 119, "End Date " + endDate);
			Debug.logDebugPlus(2, 0, 119, "Notification Type " + statusValues);
			
			INotificationCategory category = countDao.getNotificationCount(fromDate, endDate, notificationEnumList);
			IData categoryData = NotificationIDataConverter.getInstance().mapNotificationSubCategoryToIData(category);
			Debug.logDebugPlus(2, 0, 119, "Category Data " + categoryData);
			IDataUtil.put(pipelineCursor, "Business Processes", categoryData);

		} catch (Exception e) {
			e.printStackTrace();

			Debug.logError(31, 119, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));

			MonitorUtil.rethrow(e, "rs.monior.process.notification", "_get");
		} finally {
			// The cursor is destroyed whether the service succeeds or fails.
			if (pipelineCursor != null) {
				pipelineCursor.destroy();
			}
		}

	}

}
