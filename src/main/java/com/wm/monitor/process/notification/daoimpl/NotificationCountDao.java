package com.wm.monitor.process.notification.daoimpl;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.process.notification.NotificationStatusEnum;
import com.wm.monitor.process.notification.constants.NotificationConstants;
import com.wm.monitor.process.notification.dao.INotificationCategory;
import com.wm.monitor.process.notification.dao.INotificationCountDao;
import com.wm.monitor.process.notification.query.NotificationQuery;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Counts notifications per status over a time window from the ProcessAudit data source.
 */
public class NotificationCountDao implements INotificationCountDao {
	
	public NotificationCountDao()
	{
		
	}

	@Override
	public INotificationCategory getNotificationCount(Timestamp fromDate, Timestamp endDate,List<NotificationStatusEnum> statusEnum) throws MonitorException
	{
		NotificationCategory category= new NotificationCategory();
		category.setCategoryName(NotificationConstants.CATEGORY_BUSINESS_PROCESSES);
		List<NotificationSubCategory> subCategories= new ArrayList<NotificationSubCategory>();
		// Attached before it is filled, so the rows added in the loop show up in the returned
		// category.
		category.setSubCategory(subCategories);
		
		StringQuery query = NotificationQuery.getInstance().getNotificationCountQuery(statusEnum);
		Debug.logDebugPlus(2, 0, 120, "Notification Count Query "+ query.toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		DataSource _ds = new ISDataSource("ProcessAudit");
		
		try {
			ps = new ISPreparedStatement(_ds, query.toString());
			ps.clearParameters();
			ps.setLong(1, fromDate.getTime());
			ps.setLong(2, endDate.getTime());
			// Execute the query.
			rs = MonitorDbUtil.getResultSet(ps);
			long totalCount = 0;
			// Each status is read as a column of the row. If the result has more than one row,
			// each row adds its own set of subcategories and the total adds up across all rows.
			while (rs.next()) {
				for (int i = 0; i < statusEnum.size(); i++) 
				{
					NotificationStatusEnum e= statusEnum.get(i);
					long count = 0;
					// The column name must match getStatusName(). A SQL NULL reads as 0.
					count=rs.getLong(e.getStatusName());			
					totalCount = totalCount + count;
					NotificationSubCategory subCategory = new NotificationSubCategory();
					subCategory.setCount(count);
					subCategory.setSubCategoryName(e.getStatusName());
					subCategories.add(subCategory);
				}				
			}
			category.setCount(totalCount);

		} catch (SQLException e) {
			// SQL errors are logged and rethrown as MonitorException with message 910. Errors
			// while closing are only printed, so the first failure is what the caller sees.
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug
					.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));		
			} 
			finally
			{
			  
		// Close the ResultSet and the statement.
			if (rs != null) {
				try {rs.close();} catch (SQLException e) {e.printStackTrace();} 
				}
			// The statement is closed after the ResultSet because the ResultSet depends on it.
			if (ps != null) {
				try {ps.close();} catch (SQLException e) {e.printStackTrace();} 
				}
			}
		return category;
	}

}
