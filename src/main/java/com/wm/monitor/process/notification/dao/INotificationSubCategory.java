/*
 * Middle tree level: a named, counted node that holds individual notifications.
 */
package com.wm.monitor.process.notification.dao;

import java.util.List;

public interface INotificationSubCategory extends INotification {

	public abstract List<INotifications> getNotification();

}
