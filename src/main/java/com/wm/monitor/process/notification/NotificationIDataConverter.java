/*
 * Converts notification objects into nested IData documents. A category becomes one IData keyed by
 * sub-category name, each sub-category becomes an array of notification IData, and each
 * notification carries its payload as a nested IData under "Payload". The three map methods call
 * one another downward in that order, and null text fields are left out rather than stored.
 * getInstance hands out one lazily created instance.
 */
package com.wm.monitor.process.notification;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.monitor.process.notification.dao.INotificationCategory;
import com.wm.monitor.process.notification.dao.INotificationSubCategory;
import com.wm.monitor.process.notification.dao.INotifications;
import com.wm.monitor.process.notification.daoimpl.NotificationPayload;
import com.wm.monitor.process.notification.daoimpl.NotificationSubCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationIDataConverter {
	
	/**
	 * Set on the first getInstance call and reused after that.
	 */
	private static NotificationIDataConverter _instance = null;
	
	/**
	 * This is to convert POJO to IData. This method has the POJO to IData mapping for the sub category of the {@link INotificationCategory} object
	 * @param category : The POJO object to convert
	 * @return IData : returns the IData object format after converting
	 */
	public IData mapNotificationSubCategoryToIData(INotificationCategory category){
		List<NotificationSubCategory> subCategory = category.getSubCategory();						
		IData subCategoryIData = IDataFactory.create();			
		// Each sub-category adds one key named after it, whose value is an array built from that
		// sub-category's notification list.
		Iterator iterator = subCategory.iterator();	
		while(iterator.hasNext()){
			INotificationSubCategory notificationSubCategory = (INotificationSubCategory)iterator.next();
			String subCategoryName = notificationSubCategory.getName();
			notificationSubCategory.getNotification();
			List<IData> notificationIData = mapNotificationToIData(notificationSubCategory);
			// When the sub-category count is non-zero, an extra IData holding only "count" is
			// appended after the notifications, so readers must expect the last array element to
			// be a count entry rather than a notification; with a count of 0 the array holds
			// notifications only.
			if(notificationSubCategory.getCount()!=0){
				IData count = IDataFactory.create();	
				IDataUtil.put(count.getCursor(), "count", new Long(notificationSubCategory.getCount()));
				notificationIData.add(count);
			}	       
			// toArray yields an Object array rather than an IData array, so readers find an
			// Object[] under this key.
			IDataUtil.put(subCategoryIData.getCursor(), subCategoryName, notificationIData.toArray());
		}
		// The category total sits beside the sub-category keys in the same IData under "count",
		// and is left out when it is zero.
		if(category.getCount()!=0)
			IDataUtil.put(subCategoryIData.getCursor(), "count", new Long(category.getCount()));

		return subCategoryIData;
				
	}
	
	/**
	 * @param  notificationSubCategory   sub category whose notifications are mapped
	 * @return List<IData>
	 */
	public List<IData> mapNotificationToIData( INotificationSubCategory notificationSubCategory){
		
		List<INotifications> notificationList = notificationSubCategory.getNotification();
		// Returned as a mutable ArrayList even when the notification list is null and the result
		// is empty, because the caller appends the count entry to it.
		List<IData> notificationsIData = new ArrayList<IData>();
		if(notificationList != null)
		{
		Iterator iterator = notificationList.iterator();	
       
		while(iterator.hasNext() ){
			IData notificationIData = IDataFactory.create();	
			INotifications notification = (INotifications)iterator.next();
			byte[] image = notification.getImage();	       
			// image, description, headerText and contextMenu are put only when non-null, so any of
			// those keys may be absent.
			if(image!=null){
				IDataUtil.put(notificationIData.getCursor(), "image", image);			
			}
			String description = notification.getDescription();	       
			if(description!=null){
				IDataUtil.put(notificationIData.getCursor(), "description", description);			
			}
			String headerText = notification.getHeaderText();
			if(headerText!=null){
				IDataUtil.put(notificationIData.getCursor(), "headerText", headerText);			
			}
			long time = notification.getTime();
			// timestamp is always put, since getTime returns a primitive long that has no null
			// case.
			IDataUtil.put(notificationIData.getCursor(), "timestamp", time);
			
			String contextMenu = notification.getContextMenu();
			if(contextMenu!=null){
				IDataUtil.put(notificationIData.getCursor(), "contextMenu", contextMenu);			
			}
			NotificationPayload notificationPayload = notification.getNotificationPayload();
			// mapNotificationPayloadToIData dereferences the payload, so every notification must
			// carry a non-null payload.
			IData notificationPayloadIData = mapNotificationPayloadToIData(notificationPayload); 
			IDataUtil.put(notificationIData.getCursor(), "Payload", notificationPayloadIData);                
			notificationsIData.add(notificationIData);
		}
		}
		return notificationsIData;
		
	}
	
	/**
	 * @param  notificationPayload  payload to map
	 * @return IData
	 */
	public IData mapNotificationPayloadToIData(NotificationPayload notificationPayload){
		IData payloadIData = IDataFactory.create();	
		String procKey = notificationPayload.getProcKey();
		notificationPayload.getTime();
		String modelVersion =notificationPayload.getModelVersion();
		String instanceID = notificationPayload.getInstanceID();
		String status = notificationPayload.getStatus();
		String externalID = notificationPayload.getExternalID();
		// As with notifications, string fields go in only when non-null, while auditTimestamp is
		// always written.
		if(procKey!=null)
		{
		 IDataUtil.put(payloadIData.getCursor(), "procKey", notificationPayload.getProcKey());
		}
		if(instanceID!=null)
		{
		 IDataUtil.put(payloadIData.getCursor(), "instanceID", notificationPayload.getInstanceID());
		}
		IDataUtil.put(payloadIData.getCursor(), "auditTimestamp", notificationPayload.getTime());
		if(modelVersion!=null)
		{
		 IDataUtil.put(payloadIData.getCursor(), "modelVersion", notificationPayload.getModelVersion());
		}
		if(status!=null)
		{
		 IDataUtil.put(payloadIData.getCursor(), "status", notificationPayload.getStatus());
		}
		if(externalID!=null)
		{
		 IDataUtil.put(payloadIData.getCursor(), "externalID", notificationPayload.getExternalID());
		}
		return payloadIData;
			
	}
	
	public static NotificationIDataConverter getInstance(){
		if(_instance == null){
			_instance = new NotificationIDataConverter();
		}
		return _instance;
	}

}
