/*
 * Mutable bean for the middle level of the notification tree. NotificationCountDao sets its name
 * and count, while NotificationDao sets its name and the list of notifications for one status. The
 * interface getters read back whatever these setters stored.
 */
package com.wm.monitor.process.notification.daoimpl;

import com.wm.monitor.process.notification.dao.INotificationSubCategory;
import com.wm.monitor.process.notification.dao.INotifications;

import java.util.List;

public class NotificationSubCategory implements INotificationSubCategory
{

	private String subCategoryName;
	private List<INotifications> notification;
	private long count;

	@Override
	public String getName() {
		return subCategoryName;
	}

	public void setSubCategoryName(String subCategoryName) {
		this.subCategoryName = subCategoryName;
	}

	@Override
	public List<INotifications> getNotification() {
		return notification;
	}
	/**
	 * Stores the caller's list by reference; NotificationDao passes in a list that is already
	 * complete.
	 */
	public void setNotification(List<INotifications> notification) {
		this.notification = notification;
	}

	@Override
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

}
