/*
 * Resubmits one or many stored documents and reports the outcome as an HTML-ready "message" string
 * on the pipeline instead of throwing. Both services first clear any old message. They then
 * require either the bypass flag from util.bypassFuncPrivAndDLS or at least one of two resubmit
 * privileges; without these they set the denial message and return. Document IDs and exception
 * text pass through escapeHtml before they are embedded in a message.
 */
package ws.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Document;
import com.wm.monitor.app.DocumentControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;

import java.util.Enumeration;
import java.util.Vector;

import wm.monitor.util;

/**
 * Processes documents.
 */
public final class documentControl
{
	static final documentControl _instance = new documentControl();
	private static final String CLASS = "ws.monitor.documentControl";

	static documentControl _newInstance()
	{
		return new documentControl();
	}

	static documentControl _cast( Object o )
	{
		return (documentControl)o;
	}

	/** Resubmits a document, applying optional edits
	 * input param = "documentID"
	 */
	public static final void resubmit( IData pipeline )
		throws ServiceException
	{
		String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
		String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
		// This is read outside the try, so a missing "documentID" reaches the caller as an
		// exception rather than becoming a message; it also lets the catch block use docID.
		String docID = MonitorUtil.getRequiredParam( pipeline, "documentID" );
		try
		{
			// Cleared first so that a stale message from an earlier call never survives an early
			// return.
			ValuesEmulator.remove( pipeline, "message" );
			boolean bypassPrivilege = util.bypassFuncPrivAndDLS( pipeline );
			// The call is refused only when bypass is off and neither privilege is granted; any
			// one of the three is enough.
			if( !bypassPrivilege &&  
				!Permissions.isPrivilegeGranted( resubmitPrivAlias ) &&
				!Permissions.isPrivilegeGranted( modifyResubmitPrivAlias ) )
			{
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(265) );
                return;
			}
			String edits = ValuesEmulator.getString( pipeline, "edits" );
			// edits may be absent; the boolean result chooses between the success and failure
			// messages.
			if( DocumentControl.resubmit( docID, edits ) )
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(1203, escapeHtml( docID )) );
			else
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(1202, escapeHtml( docID )) );
		}
		catch( Exception e )
		{
            Debug.logError( 250, 119, e.toString() );
            ValuesEmulator.put( pipeline, "message", PkgUtil.msg(1202, escapeHtml( docID )) + ": " + escapeHtml( e.getMessage() ) );
		}
	}

	/** Resubmits a set of documents
	 * input param = "docIDs", a String[] of document ids
	 */
	public static final void multiResubmit( IData pipeline )
		throws ServiceException
	{
		String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
		String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
		try
		{
			ValuesEmulator.remove( pipeline, "message" );
			boolean bypassPrivilege = util.bypassFuncPrivAndDLS( pipeline );
			if( !bypassPrivilege &&  
				!Permissions.isPrivilegeGranted( resubmitPrivAlias ) &&
				!Permissions.isPrivilegeGranted( modifyResubmitPrivAlias ) )
			{
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(265) );
                return;
			}
			String[] docIDs = (String[])ValuesEmulator.get( pipeline, "docIDs" );

			String docid = null;
			IData pipe = null;
			Vector resubmitted = new Vector();
			// A null "docIDs" skips the loop and falls through to the nothing-resubmitted message.
			for( int i=0; docIDs != null && i < docIDs.length; i++ )
			{
				docid = docIDs[i];
				pipe = Document.get( docid );
				// Duplicate IDs are resubmitted once after success, but a failed ID is tried again
				// at each repeat; Document.get still runs for every entry, duplicates included.
				if( !resubmitted.contains(docid) )
				{
					if( DocumentControl.resubmit( docid, pipe, bypassPrivilege ) )
						resubmitted.add( docid );
				}
			}

			if( !resubmitted.isEmpty() )
			{
				// Builds one indented line per resubmitted ID, for example IDs a and b give
				// "&nbsp;&nbsp;a<br>&nbsp;&nbsp;b<br>".
				String rsblist = "";
				Enumeration e = resubmitted.elements();
				while ( e.hasMoreElements() )
					rsblist = rsblist + "&nbsp;&nbsp;" + escapeHtml( (String)e.nextElement() ) + "<br>";
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(236, rsblist) );
			}
			else
                ValuesEmulator.put( pipeline, "message", PkgUtil.msg(1201) );
		}
		catch( Exception e )
		{
            Debug.logError( 250, 119, e.toString() );
            ValuesEmulator.put( pipeline, "message", PkgUtil.msg(266) + ": " + escapeHtml( e.getMessage() ) );
		}
	}

	/** Encodes text for inclusion in an HTML message */
	private static String escapeHtml( String s )
	{
		// Null passes through as null; each of & < > " ' is replaced by its entity, so a<b becomes
		// a&lt;b.
		if( s == null )
			return null;
		StringBuffer sb = new StringBuffer( s.length() );
		for( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

}
