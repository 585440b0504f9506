/*
 * Static pipeline services that read document data from com.wm.monitor.app.Document and Control
 * and return it on the IData pipeline. Each service reads its inputs by key and calls the backend.
 * Any BasicList rows are copied into a Table, and the output is left null when no rows come back.
 * Failures are logged and handed to MonitorUtil.rethrow with this class and the method name.
 * getList and getDetails also pass the bypass flag from util.bypassFuncPrivAndDLS to the backend.
 */
package ws.monitor;

import com.webmethods.bpo.common.service.mon.Document;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Control;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;

import java.util.Date;

import wm.monitor.util;

/**
 * Return set transaction documents.
 */
public final class document implements com.webmethods.bpo.common.service.mon.Document
{
	/** Maximum number of rows to return from the database. */
	private static final int MAX_SEARCH_RESULTS = 10000;
	static final document _instance = new document();
	private static final String CLASS = "ws.monitor.document";

	static document _newInstance()
	{
		return new document();
	}

	static document _cast( Object o )
	{
		return (document)o;
	}

	/**
	* Returns the document type names
	*/
	public static final void getDocumentNames( IData pipeline )
		throws ServiceException
	{
		//put stuff on pipeline
		IDataCursor cPipe = null;

		//call control 
		String[] s = com.wm.monitor.app.Document.getDocumentNames();

		// The names are fetched before the try, so a failure there leaves without the cursor ever
		// being opened.
		try
		{
 			cPipe = pipeline.getCursor();
			IDataUtil.put( cPipe, "documentNames", s );
			cPipe.destroy();
		}
		finally
		{
			if( cPipe != null ) cPipe.destroy();
		}
	}

	/**
	* Returns an array of document type names.
	* @return String[] - String array with document type names.
	*/
	public String[] getDocumentNames()
	{
		// The instance form required by the interface always returns an empty array and does not
		// consult the backend, unlike the static service above.
		return( new String[0] );
	}


	/** Generates and returns the document list, uses params keyword, documentID, type, documentName, clientID */
	public static final void getList( IData pipeline )
		throws ServiceException
	{
		try
		{
			String keyword = ValuesEmulator.getString( pipeline, "keyword" );
			String documentID = ValuesEmulator.getString( pipeline, "documentID" );
			// A non-empty "typeSet" array takes priority; otherwise the single "type" string is
			// wrapped in a one-element array, which holds null when "type" is absent.
			String[] docTypeList = (String[])ValuesEmulator.get( pipeline, "typeSet" );
			int[] docTypeSet = null;
			if( docTypeList == null || docTypeList.length == 0 )
			{
				String strType = ValuesEmulator.getString( pipeline, "type" );
				docTypeSet = MonitorUtil.convertDocumentType( new String[] {strType} );
			}
			else
				docTypeSet = MonitorUtil.convertDocumentType( docTypeList );

			String documentName = (String)ValuesEmulator.getString( pipeline, "documentName" );
				String dne = (String)ValuesEmulator.getString( pipeline, "documentNameExact" );
			// Exact-match flags are true only for the text "true" in any case; an absent or any
			// other value means false.
			boolean documentNameExact = (dne != null && dne.equalsIgnoreCase( "true" ) );
			String serverID = (String)ValuesEmulator.getString( pipeline, "clientID" );
				String sie = (String)ValuesEmulator.getString( pipeline, "clientIDExact" );
			boolean serverIDExact = (sie != null && sie.equalsIgnoreCase( "true" ) );

			String selectRange = (String)ValuesEmulator.getString( pipeline, "range" );

			String fd = ValuesEmulator.getString( pipeline, "fromDate" );
			Date fromDate = null;
			// fromDate is set only for a positive millisecond value; blank, zero or negative
			// leaves it null, and non-numeric text throws NumberFormatException, which the catch
			// below handles.
			if( fd != null && fd.length() > 0 && Long.parseLong( fd ) > 0 )
				fromDate = new Date( Long.parseLong( fd ) );
			String td = ValuesEmulator.getString( pipeline, "toDate" );
			Date toDate = null;
			// toDate is set only when the value is below this fixed bound; larger values leave it
			// null, the same as giving no end date.
			if( td != null && td.length() > 0 && Long.parseLong( td ) < Long.parseLong( "32532623247000" ) )
				toDate = new Date( Long.parseLong( td ) );

			// Defaults to 200 when missing; -1 or anything above MAX_SEARCH_RESULTS becomes 10000
			// (for example 50000 gives 10000), while 0 and other negatives pass through unchanged.
			int maxRows = ValuesEmulator.getInt( pipeline, "maxRows", 200 );
			//limit the returned rows
			if( maxRows == -1 || maxRows > MAX_SEARCH_RESULTS )
				maxRows = MAX_SEARCH_RESULTS;

			String ia = (String)ValuesEmulator.getString( pipeline, "isAnd" );
			// True only when "isAnd" is present and is not "false" in any case, so a missing value
			// gives false.
			boolean isAnd = (ia != null && (ia == null || !ia.equalsIgnoreCase("false")));

			boolean bypassCheck = util.bypassFuncPrivAndDLS( pipeline );

			// Missing dates are passed as 0 rather than null, so the backend gets 0 for an open
			// bound.
			BasicList bl = com.wm.monitor.app.Document.getWsList( keyword, documentID, docTypeSet, documentName,
								documentNameExact, serverID, serverIDExact, selectRange, 
								(fromDate == null ? new Long( 0 ) : new Long( fromDate.getTime() )), 
								(toDate == null ? new Long( 0 ) : new Long( toDate.getTime() )), maxRows, isAnd, bypassCheck );
			Table t = null;
			if( bl.getRowCount() > 0 )
			{
				// Sorting happens only when rows exist and a sort column is given; sortAscending
				// must be "true" in any case for true to be passed, otherwise false is passed.
				String sortCol = ValuesEmulator.getString( pipeline, "sortColumn" );
				if( sortCol != null && sortCol.length() > 0 )
				{
					String sa = ValuesEmulator.getString( pipeline, "sortAscending" );
					boolean sortAsc = (sa != null && sa.equalsIgnoreCase( "true" ));
					bl.sort( sortCol, sortAsc );
				}
				// Rows are copied after sorting, so the Table keeps the sorted order; with no
				// rows, "documents" is set to null.
				t = new Table( bl.getFields() );
				while( bl.next() ) t.addRow( bl.getRow() );
			}
			ValuesEmulator.put( pipeline, "documents", t );
		}
		catch( Exception e )
		{
            Debug.logError( 251, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.document", "getList" );
		}
	}

	/** Returns details for a document */
	public static final void getDetails( IData pipeline )
		throws ServiceException
	{
		try
		{
			String docID = MonitorUtil.getRequiredParam( pipeline, "documentID" );
			Table t = null;
			boolean bypassCheck = util.bypassFuncPrivAndDLS( pipeline );
			BasicList bl = com.wm.monitor.app.Document.getDetails( docID, bypassCheck );
			// A null list is tolerated here and yields a null "details".
			if( bl != null && bl.getRowCount() > 0 )
			{
				t = new Table( bl.getFields() );
				while( bl.next() )
					t.addRow( bl.getRow() );
			}
			ValuesEmulator.put( pipeline, "details", t );
		}
		catch( Exception e )
		{
            Debug.logError( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.document", "getDetails" );
		}
	}

	/** Returns document for viewing */
	public static final void getDocument( IData pipeline )
		throws ServiceException
	{
		try
		{
			String docid = MonitorUtil.getRequiredParam( pipeline, "documentID" );
			IData[] documentList = com.wm.monitor.app.Document.getDocumentList( docid );
			ValuesEmulator.put( pipeline, "document", documentList );
		}
		catch( Exception e )
		{
            Debug.logError( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.document", "getDocument" );
		}
	}

	/** Checks if document exists */
	public static final void exists( IData pipeline )
		throws ServiceException
	{
		try
		{
			String docid = MonitorUtil.getRequiredParam( pipeline, "documentID" );
			boolean exists = com.wm.monitor.app.Document.exists( docid );
			// The result is stored as the string "true" or "false", not as a Boolean.
			ValuesEmulator.put( pipeline, "exists", new Boolean( exists ).toString() );
		}
		catch( Exception e )
		{
            Debug.logCritical( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.document", "exists" );
		}
	}

	/**
	 * Retrieves the document actions, if any
	 */
	public static final void getActions( IData pipeline )
		throws ServiceException
	{
		try
		{
			String docid = MonitorUtil.getRequiredParam( pipeline, "documentID" );
			// Actions come from Control rather than Document; a list with no rows leaves "actions"
			// null.
			BasicList bl = Control.getDocumentActions( docid );
			Table t = null;
			if( bl.getRowCount() > 0 )
			{
				t = new Table( bl.getFields() );
				while ( bl.next() )
					t.addRow( bl.getRow() );
			}

			ValuesEmulator.put( pipeline, "actions", t );
		}
		catch( Exception e )
		{
            Debug.logError( 257, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.document", "getActions" );
		}
	}

}
