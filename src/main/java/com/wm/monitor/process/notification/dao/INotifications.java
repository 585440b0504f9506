/*
 * Read-only view of one notification: image, description, header text, context menu, time and a
 * payload carrying the process details.
 */
package com.wm.monitor.process.notification.dao;

import com.wm.monitor.process.notification.daoimpl.NotificationPayload;

/**
 * Represents a notification returned by the monitor notification service
 *
 */
public interface INotifications {

	public abstract byte[] getImage();

	public abstract String getDescription();

	public abstract String getHeaderText();

	public abstract String getContextMenu();

	/**
	 * NotificationDao fills this with the GMT-converted audit time.
	 */
	public abstract long getTime();

	public abstract NotificationPayload getNotificationPayload();

}
