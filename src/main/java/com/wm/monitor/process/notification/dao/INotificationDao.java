/*
 * Contract for fetching one page of notifications for one status in a time window, with an
 * optional process key and a chosen set of output fields.
 */
package com.wm.monitor.process.notification.dao;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.process.notification.NotificationStatusEnum;

import java.sql.Timestamp;

public interface INotificationDao {

	public INotificationCategory getNotification(Timestamp fromDate,
			Timestamp endDate, NotificationStatusEnum NotificationStatusEnum,
			String processKey, String outputFields, int maxRows, int pageNo)
			throws MonitorException;
}
