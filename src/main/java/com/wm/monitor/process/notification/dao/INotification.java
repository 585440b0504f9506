/*
 * Common view of every notification tree node: a name and a count.
 */
package com.wm.monitor.process.notification.dao;

public interface INotification {

	public abstract String getName();

	public abstract long getCount();

}
