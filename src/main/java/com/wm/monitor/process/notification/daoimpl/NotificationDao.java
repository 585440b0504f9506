/*
 * Fetches one page of notifications for a single status from the ProcessAudit data source. It
 * returns them as a "Business Processes" category holding one subcategory named after that status.
 * NotificationQuery builds the main query from the status, output fields and process key, then
 * wraps it for paging, and the window start and end are bound as its first two parameters. Each
 * row becomes a Notification whose payload carries the process key, the audit time and any
 * optional fields requested. Its description is the status message with the process key filled in.
 * SQL errors become MonitorException after logging.
 */
package com.wm.monitor.process.notification.daoimpl;

import com.webmethods.bpo.common.service.mon.ProcessConstants;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.process.notification.NotificationStatusEnum;
import com.wm.monitor.process.notification.constants.NotificationConstants;
import com.wm.monitor.process.notification.dao.INotificationCategory;
import com.wm.monitor.process.notification.dao.INotificationDao;
import com.wm.monitor.process.notification.dao.INotifications;
import com.wm.monitor.process.notification.query.NotificationQuery;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.monitor.util.PipelineUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.text.StrSubstitutor;

public class NotificationDao implements INotificationDao,Constants,TableConstants , ProcessConstants{
	/**
	 * Shared by all instances and created lazily by initialize; because it is public and static,
	 * any caller can read or replace it.
	 */
	public static ProcessAccess _pa = null;
	public static final void initialize()
	{
		if (_pa == null)
		{
			_pa = new ProcessAccess();
		}
	}
	
	@Override
	public INotificationCategory getNotification(Timestamp fromDate, Timestamp endDate,NotificationStatusEnum statusEnum, String processKey, String fields, int maxRows,int pageNo ) throws MonitorException
	{
		
		// Makes sure _pa exists before the query runs; the first call creates it, and later calls
		// keep that same instance.
		initialize();
			NotificationCategory category= new NotificationCategory();
			category.setCategoryName(NotificationConstants.CATEGORY_BUSINESS_PROCESSES);
			List<NotificationSubCategory> subCategories= new ArrayList<NotificationSubCategory>();
			category.setSubCategory(subCategories);
						
				// Only this one subcategory is added, for the requested status.
				NotificationSubCategory subCategory = new NotificationSubCategory();
				subCategory.setSubCategoryName(statusEnum.getStatusName());
				subCategories.add(subCategory);		
			
				Query q = NotificationQuery.getInstance().generateNotificationQuery(statusEnum, fields, processKey);
				Debug.logDebugPlus(2, 0, 120, "Notification Main Query "+ q.toString());
				// Paging wraps the full query text, so pageNo and maxRows go into the SQL through
				// getPagedQuery and are not bound as parameters.
				StringQuery pageQuery =new StringQuery(NotificationQuery.getInstance().getPagedQuery(q.toString(), pageNo, maxRows));
				Debug.logDebugPlus(2, 0, 120, "Notification Paged Query "+ pageQuery.toString());
				PreparedStatement ps = null;
				ResultSet rs = null;
				DataSource _ds = new ISDataSource("ProcessAudit");
				
				try {
					ps = new ISPreparedStatement(_ds, pageQuery.toString());
					ps.clearParameters();					
					// The timestamps fill the first two placeholders of the paged SQL: start
					// first, then end.
					ps.setTimestamp(1, fromDate);
					ps.setTimestamp(2, endDate);
					rs = MonitorDbUtil.getResultSet(ps);
					Notification notification= null;
					List<INotifications> notificationList = new ArrayList<INotifications>();
					while(rs.next())
					{
						notification= new Notification();
						notification.setHeaderText(statusEnum.getStatusName());
						NotificationPayload payload= new NotificationPayload();
						String procKey = rs.getString("PROCESSKEY");
						payload.setProcKey(procKey);
						// AUDITTIMESTAMP holds milliseconds; a NULL reads as 0.
						long auditTime = rs.getLong("AUDITTIMESTAMP");
						auditTime=PipelineUtil.getGMTTime(auditTime);
						payload.setTime(auditTime);
						// Optional fields are chosen by substring match on the fields string, so
						// "instanceID,status" turns on both. Once any row is read, fields must be
						// non-null, or contains throws.
						if(fields.contains(NotificationConstants.ATTR_INSTANCE_ID))
						{
							String instanceID = rs.getString("INSTANCEID");
							payload.setInstanceID(instanceID);
						}						
						if(fields.contains(NotificationConstants.ATTR_MODEL_VERSION))
						{
							String modelVersion = rs.getString("MODELVERSION");
							payload.setModelVersion(modelVersion);
						}
						if(fields.contains(NotificationConstants.ATTR_STATUS))
						{
							// Status is taken from the requested enum, not read from a column.
							payload.setStatus(statusEnum.getStatusName());
						}
						if(fields.contains(NotificationConstants.ATTR_EXTERNAL_ID))
						{
							String externalID = rs.getString(ProcessAccess.COLNM_EXTID);
							payload.setExternalID(externalID);
						}
						
						notification.setNotificationPayload(payload);
						
						Map values = new HashMap();
						values.put("procKey", payload.getProcKey());
						// StrSubstitutor replaces %(procKey) with the process key. With a message
						// "%(procKey) completed" and key OrderFlow, the description becomes
						// "OrderFlow completed". Placeholders that have no value are left as
						// written.
						StrSubstitutor sub = new StrSubstitutor(values, "%(", ")");
						
						// Overwrites the status name set when the notification was created, so the
						// header shown is the process key.
						notification.setHeaderText(payload.getProcKey());
						notification.setTime(auditTime);
						notification.setDescription(sub.replace(statusEnum.getStatusMessage()));
						notificationList.add(notification);
					}
					// Set after the loop ends; a page with no rows still attaches an empty list.
					subCategory.setNotification(notificationList);
				}
				catch (SQLException e) {
					Debug.logError(910, 119, e.toString());
					Debug.logDebugPlus(4, 910, 119, Debug
							.stackTraceToString(e));
					// The error is logged with a debug-level stack trace, then wrapped under
					// message code 910, so callers only see MonitorException.
					throw new MonitorException(e, PkgUtil.msg(910, e.toString()));		
					} 
					finally
					{
					  
				// Close the ResultSet and the statement.
					if (rs != null) {
						// Close failures are printed and swallowed, so they never mask the result
						// or an exception already being thrown.
						try {rs.close();} catch (SQLException e) {e.printStackTrace();} 
						}
					if (ps != null) {
						try {ps.close();} catch (SQLException e) {e.printStackTrace();} 
						}
					}
	
		return category;
	}

	}
