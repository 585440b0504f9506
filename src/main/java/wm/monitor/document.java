/*
 * Builds the monitor's document list in two ways. getList uses the caller's own select and where
 * clauses only when both are non-empty and the user has the "canEditSQL" setting; otherwise it
 * builds the list from individual filter fields through Document.getList. It then stores the
 * BasicList in the session under "listID" and calls wm.monitor.util:handleList for page 0.
 * generateListSQL parses the same filter fields, asks Document for the equivalent SQL, and puts
 * its select and where parts into the pipeline, but only for users with "canEditSQL".
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Document;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.query.StringQuery;

public final class document implements Constants
{
	// -----( APPLICATION PRIVATE CONSTANTS--INTERNAL USED ONLY )-----

  private static final String CLASS="wm.monitor.document";

	static final document _instance = new document();

	static document _newInstance() { return new document(); }

	static document _cast(Object o) { return (document)o; }

	// ---( server methods )---




	public static final void getList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getList)>> ---
		final String method = "getList";
		try
		{
			// "listID" is required because it becomes the session key for the built list.
			String listID = MonitorUtil.getRequiredParam(pipeline, "listID");
			BasicList bl = null;
			
			String selectClause = ValuesEmulator.getString(pipeline, "selectClause");
			String whereClause = ValuesEmulator.getString(pipeline, "whereClause");
			// The null checks come before the equals calls, so a missing clause falls back to the
			// filter path instead of throwing. A user without "canEditSQL" always takes the filter
			// path, even when clauses are supplied.
			if (selectClause == null || 
					whereClause == null ||
					!Permissions.getBooleanSetting(
						Service.getUser().getName(), "canEditSQL") ||
					selectClause.equals("") ||
					whereClause.equals("")) 
			{
				String documentID =
					ValuesEmulator.getString(pipeline, "documentID");
				String[] typeList =
					(String[]) ValuesEmulator.get(pipeline, "typeList");
				int[] typeSet = MonitorUtil.convertDocumentType(typeList);
				
				String documentName =
					ValuesEmulator.getString(pipeline, "documentName");
				String dne = 
					ValuesEmulator.getString(pipeline, "documentNameExact");
				// These flags are checkbox values: only "on", in any letter case, counts as true,
				// and an absent value counts as false.
				boolean documentNameExact = 
					dne != null && dne.equalsIgnoreCase("on");
				
				String serverID = ValuesEmulator.getString(pipeline, "serverID");
				String sie = 
					ValuesEmulator.getString(pipeline, "serverIDExact");
				boolean serverIDExact = 
					sie != null && sie.equalsIgnoreCase("on");
					
				String selectRange = ValuesEmulator.getString(pipeline, "range");
				String fd =
					ValuesEmulator.getString(pipeline, "fromDate");
				// An absent or empty date becomes 0L; non-empty text is parsed by
				// MonitorUtil.parseDate.
				Long fromDate = 
					fd != null && fd.length() != 0 ?
							MonitorUtil.parseDate(fd) : new Long(0L);
				String td =
					ValuesEmulator.getString(pipeline, "toDate");
				Long toDate = 
					td != null && td.length() != 0 ?
							MonitorUtil.parseDate(td) : new Long(0L);
				int maxRows = 
					ValuesEmulator.getInt(pipeline, "maxRows", 0);
				
				String ia = ValuesEmulator.getString(pipeline, "isAnd");
				// The sense of "isAnd" is inverted: "on" gives false, while null or any other
				// value gives true.
				boolean isAnd = ia == null || !ia.equalsIgnoreCase("on");
				
				bl = Document.getList(
					documentID, typeSet,
					documentName, documentNameExact,
					serverID, serverIDExact,
					selectRange, fromDate, toDate, 
					maxRows, isAnd);
			} 
			else 
			{
				// The two clauses are joined directly with no space added, so any separator must
				// already be in the supplied text.
				bl = Document.getList(selectClause + whereClause);
			}

			Session s = Service.getSession();
			// Removing the old entry first makes the new list replace any earlier list stored
			// under the same listID.
			s.remove(listID);
			s.putClean(listID, bl);
			
			/* call handlelist */
			ValuesEmulator.put(pipeline, "outputRecordName", "documents");
			ValuesEmulator.put(pipeline, "requestedPageNum", "0");
			// handleList runs on this same pipeline, which still holds "listID" together with the
			// output record name and requested page set just above.
			Service.doInvoke("wm.monitor.util", "handleList", pipeline);		
		}
		catch (Exception e)
		{
			Debug.logError(251, 119, e.toString());
			MonitorUtil.rethrow(e, CLASS, method); 
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Fills "selectClause" and "whereClause" with the SQL that the filter fields would produce, so
	 * that a user allowed to edit SQL can start from it. The filter fields are read exactly as in
	 * getList.
	 */
	public static final void generateListSQL (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(generateListSQL)>> ---
		final String method = "getList";
		try
		{
			// Without "canEditSQL" the method does nothing and the pipeline is returned unchanged.
			if (Permissions.getBooleanSetting(
						Service.getUser().getName(), 
						"canEditSQL")) 
			{
				// The returned value is not used; the call only makes "listID" a required input
				// here as well.
				MonitorUtil.getRequiredParam(pipeline, "listID");
				
					String documentID =
						ValuesEmulator.getString(pipeline, "documentID");
					String[] typeList =
						(String[]) ValuesEmulator.get(pipeline, "typeList");
					int[] typeSet = MonitorUtil.convertDocumentType(typeList);
					
					String documentName =
						ValuesEmulator.getString(pipeline, "documentName");
					String dne = 
						ValuesEmulator.getString(pipeline, "documentNameExact");
					boolean documentNameExact = 
						dne != null && dne.equalsIgnoreCase("on");
					
					String serverID = ValuesEmulator.getString(pipeline, "serverID");
					String sie = 
						ValuesEmulator.getString(pipeline, "serverIDExact");
					boolean serverIDExact = 
						sie != null && sie.equalsIgnoreCase("on");
						
					String selectRange = ValuesEmulator.getString(pipeline, "range");
					String fd =
						ValuesEmulator.getString(pipeline, "fromDate");
					Long fromDate = 
						fd != null && fd.length() != 0 ?
								MonitorUtil.parseDate(fd) : new Long(0L);
					String td =
						ValuesEmulator.getString(pipeline, "toDate");
					Long toDate = 
						td != null && td.length() != 0 ?
								MonitorUtil.parseDate(td) : new Long(0L);
					int maxRows = 
						ValuesEmulator.getInt(pipeline, "maxRows", 0);
					
					String ia = ValuesEmulator.getString(pipeline, "isAnd");
					boolean isAnd = ia == null || !ia.equalsIgnoreCase("on");
					
					String query = Document.generateListSQL(
						documentID, typeSet,
						documentName, documentNameExact,
						serverID, serverIDExact,
						selectRange, fromDate, toDate, 
						maxRows, isAnd);
				
					// StringQuery splits the generated SQL text into the select and where parts
					// written to the pipeline.
					StringQuery sq = new StringQuery(query);
					ValuesEmulator.put(
						pipeline, "selectClause", sq.getSelectClause());
					ValuesEmulator.put(
						pipeline, "whereClause", sq.getWhereClause());
			}


		}
		catch(Exception e)
		{
			Debug.logError(251, 119, e.toString());
			MonitorUtil.rethrow(e, CLASS, method); 
		}
		// --- <<IS-END>> ---

                
	}
}
