package com.wm.monitor.process.notification.dao;

/**
 * This interface represents the payload of the Notification.
 * It gives information like time, instance Id, process name, version, status and external id.   
 */
public interface INotificationPayload {
	
	

}
