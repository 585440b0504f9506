/*
 * Top level of the notification tree: a named, counted node holding its subcategories.
 */
package com.wm.monitor.process.notification.dao;

import com.wm.monitor.process.notification.daoimpl.NotificationSubCategory;

import java.util.List;

public interface INotificationCategory extends INotification  {


	public abstract List<NotificationSubCategory> getSubCategory();


}
