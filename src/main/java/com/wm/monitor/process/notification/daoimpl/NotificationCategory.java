/*
 * Mutable bean for the top of the notification tree; the DAOs fill it through setters, and callers
 * read it through INotificationCategory. Both DAOs name it and attach a subcategory list, and
 * NotificationCountDao also sets the summed count.
 */
package com.wm.monitor.process.notification.daoimpl;

import com.wm.monitor.process.notification.dao.INotificationCategory;

import java.util.List;

public class NotificationCategory implements INotificationCategory {
	private String categoryName;
	private long count;
	private List<NotificationSubCategory> subCategory;


	@Override
	public String getName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	@Override
	public List<NotificationSubCategory> getSubCategory() {

		return subCategory;
	}

	/**
	 * Keeps the caller's list by reference, so entries the DAOs add to that list after this call
	 * still appear here.
	 */
	public void setSubCategory(List<NotificationSubCategory> subCategories) {
		this.subCategory = subCategories;
	}

	@Override
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}


}
