/*
 * Builds SQL for notification monitoring over the PRA_PROCESS_RECENT table.
 * generateNotificationQuery returns a distinct Query filtered by status, an optional process key
 * and an audit time window. getPagedQuery wraps an already rendered query string to return one
 * page, and getNotificationCountQuery builds a per-status count query. Both the generated query
 * and the count query end with two bound timestamp placeholders, lower bound first and upper bound
 * second, which the caller must fill in that order.
 */
package com.wm.monitor.process.notification.query;

import com.webmethods.bpo.common.service.mon.ProcessConstants;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.process.notification.NotificationStatusEnum;
import com.wm.monitor.query.StringQuery;

import java.util.Iterator;
import java.util.List;

public class NotificationQuery implements Constants, TableConstants, ProcessConstants

/*
 * Class: NotificationQuery.java Package: com.wm.monitor.process.notification.query.
 * NotificationQuery
 */

{
	/**
	 * Shared by all instances; initialize creates it on the first call while it is still null, and
	 * generateNotificationQuery calls initialize first.
	 */
	public static ProcessAccess _pa = null;

	private static NotificationQuery _instance;

	public final static void initialize() {
		if (_pa == null)
			_pa = new ProcessAccess();
	} // initialize

	
	public  Query generateNotificationQuery(NotificationStatusEnum statusEnum, String fields,String processKey)
    {
        initialize();
    	// Query holds all of the query information
        Query nQuery = new Query();
        nQuery.setQueryDistinct();
        // Columns are chosen by substring tests on fields, so "instanceID,status" adds the
        // instance id and status columns; a null fields throws NullPointerException here.
        if ((fields.contains("instanceID"))){
          nQuery.addSelectColumn(PROCRECENT_COL_IID);
        }
        // The process key and the audit timestamp are selected whatever fields holds.
        nQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEY);
        if((fields.contains("modelVersion"))){
              nQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_MODELVERSION);
        }
        if((fields.contains("status"))){
            nQuery.addSelectColumn(new Column(ProcessAccess.TBL_PROCRECENT,
                "STATUS"));
        }
        if((fields.contains("externalID"))){
        nQuery.addSelectColumn(new Column(ProcessAccess.TBL_PROCRECENT, ProcessAccess.COLNM_EXTID));
        }
        nQuery.addSelectColumn(new Column(ProcessAccess.TBL_PROCRECENT, "AUDITTIMESTAMP"));
        

        // Setup the set of criteria based upon the query elements
        CriteriaSet cs = new CriteriaSet();
        cs.setOperator(1);
        
        cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", statusEnum.getStatusNo());
        
        // A null or empty key leaves the query spanning all process keys.
        if(processKey!=null && !processKey.isEmpty()){
        cs.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", processKey);
        }
        // lower and upper time boundaries are bound later as statement parameters
        cs.addCriterion(new Column(ProcessAccess.TBL_PROCRECENT,
                "AUDITTIMESTAMP"), ">=", new PSParameter());
        // This second placeholder is the upper bound, so values must be bound lower bound first,
        // then upper.
        cs.addCriterion(new Column(ProcessAccess.TBL_PROCRECENT,
                "AUDITTIMESTAMP"), "<=", new PSParameter());
        
        if (cs.getCriteriaSize() > 0)
            nQuery.addWhereCriteria(cs);
        
        nQuery.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);
        return nQuery;
    }
	
	
	public String getPagedQuery(String mainQuery ,int pageNumber,int  pageSize){
	    // The query must contain an uppercase "FROM"; without it indexOf gives -1 and the
	    // substring call below throws StringIndexOutOfBoundsException.
	    int fromClauseIdx = mainQuery.indexOf("FROM");
	    // Keeps the select list but cuts the two characters just before FROM; the row number
	    // column is then spliced in ahead of FROM.
	    String queryStringBeforeFromClause = mainQuery.substring(0, fromClauseIdx - 2);
	    String rowNumClause = ", ROW_NUMBER() OVER (ORDER BY AUDITTIMESTAMP DESC) AS RowNumber ";
	    String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause+ mainQuery.substring(fromClauseIdx);
	    // Rows are numbered newest audit time first and the outer filter keeps one page, e.g.
	    // pageNumber 3 and pageSize 20 gives BETWEEN 41 AND 60.
	    String pagedQuery = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY" + " WHERE ROWNUMBER BETWEEN "
	    + ((pageNumber-1)*pageSize+1) + " AND "
	    + pageNumber*pageSize + " ORDER BY ROWNUMBER";
		return pagedQuery;
	}
	
	public StringQuery getNotificationCountQuery(List<NotificationStatusEnum> statusEnum) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT ");
		Iterator<NotificationStatusEnum> iterator = statusEnum.iterator();
		while(iterator.hasNext()){
			NotificationStatusEnum notificationEnum = iterator.next();
			  // Each status becomes one count column named by its status name, counting only rows
			  // whose STATUS equals that status number.
			  queryBuilder.append("COUNT(CASE WHEN t4.STATUS="+notificationEnum.getStatusNo()+
		                            " THEN 1 ELSE NULL END) as "+notificationEnum.getStatusName()+",");
		}
		// Drops the trailing comma after the last count; with an empty list it drops the space
		// after SELECT instead, leaving no count columns.
		queryBuilder.deleteCharAt(queryBuilder.length()-1);
		queryBuilder.append(" FROM PRA_PROCESS_RECENT t4");
		queryBuilder.append(" WHERE t4.AUDITTIMESTAMP>=? AND t4.AUDITTIMESTAMP<=?");
        return new StringQuery(queryBuilder.toString());
	}
	
	
	/**
	 * Function to return the singleton instance of NotificationQuery
	 *
	 * @return returns an instance of the NotificationQuery object
	 */
	public static NotificationQuery getInstance() {
		// Created on the first call, and the same object is returned on every later call.
		if (_instance == null)
			_instance = new NotificationQuery();
		return _instance;
	} // getInstance
	
}
