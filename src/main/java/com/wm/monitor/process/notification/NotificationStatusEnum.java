/*
 * Lists two process statuses, each with a status number, a display name and a message template
 * containing a %(procKey) placeholder.
 */
package com.wm.monitor.process.notification;

public enum NotificationStatusEnum {

	/**
	 * getStatusNo returns these fixed numbers, 4 and 2, not the enum ordinal.
	 */
	FAILED(4, "Failed", "%(procKey) failed"), 
	ENDED(2, "Completed", "%(procKey) completed");
	
	private int statusNo;
	private String statusName;
	private String statusMessage;
	
	private NotificationStatusEnum(int statusNo, String statusName, String statusMessage){
		this.statusNo = statusNo;
		this.statusName = statusName;
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getStatusName() {
		return statusName;
	}

	public int getStatusNo() {
		return statusNo;
	}

}
