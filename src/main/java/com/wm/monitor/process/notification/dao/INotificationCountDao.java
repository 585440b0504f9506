/*
 * Contract for counting notifications per status between two timestamps, returned as one category
 * holding one subcategory per status.
 */
package com.wm.monitor.process.notification.dao;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.process.notification.NotificationStatusEnum;

import java.sql.Timestamp;
import java.util.List;

public interface INotificationCountDao {
	
	public INotificationCategory getNotificationCount(Timestamp fromDate, Timestamp endDate,  List<NotificationStatusEnum> statusEnum) throws MonitorException;

}
