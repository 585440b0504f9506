package com.wm.monitor.process.notification.resources;

/*
 * Class: NotificationErrorMessages.java Package:
 * com.wm.monitor.process.notification.resources. NotificationErrorMessages
 */

public class NotificationErrorMessages {

}
