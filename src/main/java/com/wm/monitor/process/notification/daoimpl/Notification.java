package com.wm.monitor.process.notification.daoimpl;

import com.wm.monitor.process.notification.dao.INotifications;

/**
 * A plain holder for one notification. NotificationDao sets the header, description, time and
 * payload.
 */
public class Notification implements INotifications
{

	/**
	 * Fields not set stay null.
	 */
	private String description;
	private String headerText;
	/**
	 * A primitive, so a notification whose time was never set reports 0 rather than null.
	 */
	private long time;
	private NotificationPayload notificationPayload;

	/**
	 * Process notifications carry no image.
	 */
	@Override
	public byte[] getImage() {
		return null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	/**
	 * Process notifications carry no context menu.
	 */
	@Override
	public String getContextMenu() {
		return null;
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public NotificationPayload getNotificationPayload() {
		return notificationPayload;
	}

	public void setNotificationPayload(NotificationPayload notificationPayload) {
		this.notificationPayload = notificationPayload;
	}

}
