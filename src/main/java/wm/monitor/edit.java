/*
 * Lets a browser user view or edit a working copy of an IData record held in the server session,
 * then save or discard it. editIData runs on every request: the first request from a monitor page
 * deep-clones the session record into internalEditRecord and records that page's fields in
 * fromPageInfo. Later requests from the edit page change one typed field, found by the submitted
 * bookmark. Each request then renders the copy as nested HTML rows through showNextElement or
 * viewNextElement, and buildSubmit adds a form back to the originating page. saveEdited stores the
 * copy under a chosen name and cancelEdited drops it.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/*******************************************************************************
edit
*******************************************************************************/
public final class edit
{
    /**
     * A single shared object; all the working members are static and read or write the session, so
     * nothing is kept per instance.
     */
    static final edit _instance = new edit();
    /**
     * CLASS names this class when MonitorUtil.rethrow reports a failure, together with the name of
     * the failing public method.
     */
    private static final String CLASS = "wm.monitor.edit";
    /**
     * A request whose pageName equals EDIT_PAGE is treated as a follow-up from the editor itself.
     * Every update form generated below posts back here with this pageName, which keeps the origin
     * recorded on the first request in effect.
     */
    static final String EDIT_PAGE = "editIData.dsp";
    static final String PROCESS_PAGE = "inst_stepDetails.dsp";
    static edit _newInstance() { return new edit(); }
    /**
     * _cast throws ClassCastException for any object that is not an edit.
     */
    static edit _cast(Object o) { return (edit)o; }

    /**
     * Each PAGE_PARAMS list names the request fields that are copied into fromPageInfo on the
     * first request from that page, and later written back as hidden inputs by buildSubmit so the
     * page can be requested again. Index 0 is always pageName, which buildSubmit skips because it
     * writes pageName separately.
     */
    static final String PROCESS_PAGE_PARAMS[] = {
        "pageName",
        "instanceID",
        "stepID",
        "contextID",
        "status",
        "instanceIteration",
        "stepIteration",
        "instanceStatus",
        };
    
    /**
     * The four detail pages PROCESS_PAGE, SERVICE_PAGE, ACTIVATION_PAGE and DOCUMENT_PAGE are the
     * only origins editIData accepts. Each one also selects the pipelineType heading label that is
     * shown above the record.
     */
    static final String SERVICE_PAGE = "svc_detail.dsp";
    static final String SERVICE_PAGE_PARAMS[] = {
        "pageName",
        "contextID",
        };
        
    static final String ACTIVATION_PAGE = "act_detail.dsp";
    static final String ACTIVATION_PAGE_PARAMS[] = {
        "pageName",
        "activationID",
        "auditID",
        "auditTimestamp",
        "adapterName",
        };
        
    static final String DOCUMENT_PAGE = "doc_detail.dsp";
    static final String DOCUMENT_PAGE_PARAMS[] = {
        "pageName",
        "documentID",
        };
        
    /**
     * MSGHDR and MSGFTR wrap an error message in a table row. The error paths put this row into
     * IDataPageOut in place of the rendered record.
     */
    static final String MSGHDR = "<TR><TD class=\"message\">";
    static final String MSGFTR = "</TD></TR>";
    /**
     * Inside one bookmark segment, ARRAY_DELIM separates a record-list key from an element index,
     * as in items#2. Whole segments are separated by a vertical bar.
     */
    static final String ARRAY_DELIM = "#";
    /**
     * IREC is the session key of the working copy that every edit is applied to. The key exists
     * from the first request until saveEdited or cancelEdited removes it.
     */
    static final String IREC = "internalEditRecord";
    /**
     * DEF_IN is the session key that is read when the request names no record. DEF_OUT is the key
     * that saveEdited writes to when it gets no name. With the defaults, the saved result
     * therefore lands under a different key from the source.
     */
    static final String DEF_IN = "IDataEditIn";
    static final String DEF_OUT = "IDataEditOut";
    static int nestLoop = 0;
    
    /***** no instance data here *****/
    
    
    /** 
     * Stores the contents of the edited IData record in the session
     * and removes "internalEditRecord" from it.
     * @param pipeline contains:
     *
     *      <pre>recordName</pre>           name of record (null : use default)
     */
    public static final void saveEdited ( IData pipeline )
    throws ServiceException
    {
        try {
            // ValuesEmulator.getString reads recordName from the pipeline. A null or empty value
            // falls back to DEF_OUT.
            String rec = ValuesEmulator.getString( pipeline, "recordName" );
            if ( (rec==null) || (rec.length()==0) ) 
            {
                rec = DEF_OUT;
            }
            // The working copy comes from the caller's own session, so a save only sees edits that
            // were made earlier in that same session.
            Session s = Service.getSession();
            IData d = (IData) s.get( IREC );
            // The working copy is stored under the target name, replacing any value already there.
            // It is then removed from IREC, so after a save the next first request starts from a
            // fresh clone.
            s.putClean( rec, d );
            s.remove( IREC );
                
        }
        catch (Exception e)
        {
            // Any exception raised above is reported through MonitorUtil.rethrow, tagged with the
            // class name and this method name.
            MonitorUtil.rethrow(e, CLASS, "saveEdited" );
        }
    }
        
    /** 
     * Clears an edited IData record from the session. 
     */
    public static final void cancelEdited ( IData pipeline )
    throws ServiceException
    {
        try {
            Session s = Service.getSession();
            // Only the working copy is dropped. The source record and any result saved earlier
            // stay in the session untouched.
            s.remove( IREC );                
        }
        catch (Exception e)
        {
            MonitorUtil.rethrow(e, CLASS, "cancelEdited" );
        }
    }
        
    /** 
     * Builds the edit or view page for an IData record held in the session.
     */
    public static final void editIData ( IData pipeline )
    throws ServiceException
    {
        try {
            Session theSession = Service.getSession(); 
            // Hands the current user session to the private overload. Any exception that escapes
            // it is rethrown through MonitorUtil with the name editIData.
            editIData( pipeline, theSession );
        }
        catch (Exception e)
        {
            MonitorUtil.rethrow(e, CLASS, "editIData" );
        }
    }
            
    /** 
     * used internally
     */
    private static void editIData ( IData pipeline, Session theSession )
    {
        // This method handles a whole request in one pass. It resolves the source record, sets up
        // or reloads the working copy and the origin info, checks the originating page, applies at
        // most one typed update at the bookmarked spot, and then renders the page. Each early exit
        // writes an error row to IDataPageOut, destroys its cursors and returns.
        String  editType = null;
        
        IData   fromPageInfo = null;
        IData   outIData = null;
        String  pageParams[] = null;

        IDataCursor pipelineCursor = pipeline.getCursor();
        // The pipeline and session cursors are destroyed before each return below, together with
        // fromPageCursor and outCursor once those exist.
        IDataCursor sessionCursor = theSession.getCursor();
        IDataCursor fromPageCursor = null;
        IDataCursor outCursor = null;
        
        // Logs the whole pipeline at debug level 5. The string concatenation runs on every
        // request, before logDebugPlus is called.
        Debug.logDebugPlus( 5, 1000, 119, 
            "===== PIPELINE =====\n"
            +pipeline.toString()+
            "\n===== PIPELINE =====" );
        
        
        // recordName selects which session entry is the source, and DEF_IN is used when the key is
        // absent. The edit forms send recordName back, so follow-up requests keep the same name.
        String recName = DEF_IN;
        if ( pipelineCursor.first( "recordName" ) )
        {
            recName = (String) pipelineCursor.getValue();
        }
        // IDIn only matters on a first request, where it is deep-cloned. Follow-up requests work
        // on the copy stored under IREC.
        IData IDIn = IDataUtil.getIData( sessionCursor, recName );
        
        String pageName = IDataUtil.getString( pipelineCursor, "pageName" );
        Debug.logDebugPlus( 5, 1000, 119, pageName );
        
        
        // Without pageName the request cannot be tied to any page. It fails with message 1002
        // before the session is changed.
        if ( pageName == null )
        {
            Debug.logCritical( 1002, 119 );
            IDataUtil.put( pipelineCursor, "IDataPageOut",  MSGHDR + PkgUtil.msg(1002) + MSGFTR );
            pipelineCursor.destroy();
            sessionCursor.destroy();
            return;
        }
        
        
        /*************************/
        /*** SET UP VARIABLES ****/
        /*************************/
        boolean is_first_time = ( pageName.equals( EDIT_PAGE ) == false );
        
        // Any pageName other than EDIT_PAGE counts as a first request, including unrecognised
        // names. For those names the working copy is still replaced here, before the page check
        // further down rejects them with 1002.
        if ( is_first_time  == true ) 
        {
            /*** first time in for each variable list ***/
            
            /*** fromPageInfo is a record to store the name of the originating page 
                 and all of its editable variables
                 this is used to redisplay the originating page with any modifications the user makes ***/
            fromPageInfo  = IDataFactory.create();
            // The fresh fromPageInfo stays empty until the page-field loop below fills it and puts
            // it into the session, where follow-up requests read it back.
            outIData = IDataFactory.create();
            
            try 
            {
                /*** work on a copy of the input record, kept in the session until saved or cancelled ***/
                outIData = IDataUtil.deepClone( IDIn );
                // Storing the clone under IREC replaces any working copy left behind by an earlier
                // unsaved edit, so those unsaved changes are lost.
                IDataUtil.put( sessionCursor, IREC, outIData );
                
            } 
            catch ( Exception e )
            {
                // If the clone fails, nothing is put under IREC, so any earlier working copy stays
                // in place. The user sees message 1001.
                e.printStackTrace( System.out );
                Debug.logCritical( 1001, 119 );
                IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1001) + MSGFTR );
                pipelineCursor.destroy();
                sessionCursor.destroy();
                return;        
            }
        } 
        else 
        {
            /*** anything other than the first time in for each variable list ***/
            
            /** fromPageInfo is read out of the session **/
            fromPageInfo = IDataUtil.getIData( sessionCursor, "fromPageInfo" );
            
            /** outIData is read out of the session **/
            outIData = IDataUtil.getIData( sessionCursor, IREC );
            // A follow-up request that finds no working copy fails with 1005 and logs the session.
            // This happens, for example, after saveEdited or cancelEdited has already removed the
            // copy.
            if ( outIData == null )
            {
                Debug.logCritical( 1005, 119 );
                Debug.logCritical( 1006, 119, theSession.toString() );
                IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1005) + MSGFTR );
                pipelineCursor.destroy();
                sessionCursor.destroy();
                return;
            }
            
            /** editType is the datatype of the variable being modified **/
            editType = IDataUtil.getString( pipelineCursor, "editType" ); 
        }
        
        
        // On a first request these cursors point at the empty fromPageInfo and the new clone. On
        // later requests they point at the records stored in the session.
        fromPageCursor = fromPageInfo.getCursor();
        outCursor = outIData.getCursor();
        
        
        /***** check originating page name *****/
        if (pageName.equals(  PROCESS_PAGE ) )
        {
            // The originating page decides which request fields must be remembered, so that the
            // return form can rebuild that page's request.
            pageParams = PROCESS_PAGE_PARAMS;
        }
        else
        if (pageName.equals(  SERVICE_PAGE ) )
        {
            pageParams = SERVICE_PAGE_PARAMS;
        }
        else
        if (pageName.equals(  ACTIVATION_PAGE ) )
        {
            pageParams = ACTIVATION_PAGE_PARAMS;
        }
        else
        if (pageName.equals(  DOCUMENT_PAGE ) )
        {
            pageParams = DOCUMENT_PAGE_PARAMS;
        }
        else
        if (pageName.equals(  EDIT_PAGE ) )
        {
            // On follow-up requests no fields are copied, so fromPageInfo keeps exactly what the
            // first request stored.
            pageParams = null; // could be viewing IData from anywhere, from clicking on a recordlist variable
        }
        else 
        {
            // A pageName that matches none of the five known pages ends the request with 1002.
            Debug.logCritical( 1002, 119 );
            IDataUtil.put( pipelineCursor, "IDataPageOut",  MSGHDR + PkgUtil.msg(1002) + MSGFTR );
            pipelineCursor.destroy();
            sessionCursor.destroy();
            fromPageCursor.destroy();
            outCursor.destroy();
            return;
        }
        
        /***** build originating page name parameters *****/
        if ( pageParams != null )
        {
            // Every listed field is copied with whatever getString returns for it, including
            // fields the request does not carry. fromPageInfo is put into the session on each
            // pass, and the last put leaves it there under its key.
            for ( int i=0; i<pageParams.length; i++ )
            {
                IDataUtil.put( fromPageCursor, pageParams[i], IDataUtil.getString( pipelineCursor, pageParams[i] ) );
                IDataUtil.put( sessionCursor, "fromPageInfo", fromPageInfo );
            }
        }
        
        /***** configure returning page and pipeline label from.. originating page name *****/
        fromPageCursor.home();
        // fromPage is the originating page, either just stored or kept from the first request. It
        // can never be EDIT_PAGE, because a request carrying EDIT_PAGE never stores one.
        String fromPage = IDataUtil.getString( fromPageCursor, "pageName" );
        if ( fromPage.equals( SERVICE_PAGE ) )
        {
            // pipelineType receives a heading label from PkgUtil.lbl that matches the kind of page
            // the record came from.
            IDataUtil.put( pipelineCursor, "pipelineType",  PkgUtil.lbl( "svcs" ) );
        }
        else
        if ( fromPage.equals( PROCESS_PAGE ) )
        {
            IDataUtil.put( pipelineCursor, "pipelineType",  PkgUtil.lbl( "procs" ) );
        }
        else
        if ( fromPage.equals( DOCUMENT_PAGE ) )
        {
            IDataUtil.put( pipelineCursor, "pipelineType", PkgUtil.lbl( "docs" ) );
        }
        else
        if ( fromPage.equals( ACTIVATION_PAGE ) )
        {
            IDataUtil.put( pipelineCursor, "pipelineType", PkgUtil.lbl( "4xsvcs" ) );
        }
        else
        {
            // A stored origin that matches none of the four detail pages ends the request with
            // 1002.
            Debug.logCritical( 1002, 119 );
            IDataUtil.put( pipelineCursor, "IDataPageOut",  MSGHDR + PkgUtil.msg(1002) + MSGFTR );
            pipelineCursor.destroy();
            sessionCursor.destroy();
            fromPageCursor.destroy();
            outCursor.destroy();
            return;
        }
        
        
        /*************************/
        /***** PERFORM UPDATE ****/
        /*************************/
        outCursor = gotoBookmark( pipelineCursor, outCursor );
        
        // By this point gotoBookmark has moved outCursor into the nested record that the submitted
        // form came from. The key of the first pipeline entry names the field to change. Every
        // update form writes its value input ahead of its hidden inputs.
        pipelineCursor.first();
        String strKey = pipelineCursor.getKey();  // variable to update

        // editType is read only on follow-up requests. A first request, or a follow-up without
        // editType, skips the update and goes straight to rendering.
        if ( editType != null )
        {
            /*** perform data conversion, assign result to temp variables ***/    
            try 
            {
                if ( editType.equals( "String" ) )
                {
                    // Rendering turned line breaks into <br> inside single-line text inputs. Here
                    // every <br> becomes a newline again, so a<br>b is stored as a and b on two
                    // lines.
                    String strVal = IDataUtil.getString( pipelineCursor );
                    
                                  /*** turn <br> back into newlines ***/
                 	strVal = replaceSubstring(strVal, "<br>", "\n");
                      
                    // next(strKey) searches forward from the cursor's position for the key. If the
                    // target record lacks the key, the update is refused with 1009 rather than
                    // adding a new key. Once the key is found, put replaces its value.
                    if ( outCursor.next( strKey ) == false )
                    {
                        Debug.logCritical( 1009, 119 );
                        IDataUtil.put( pipelineCursor, "IDataPageOut", 
                                MSGHDR + PkgUtil.msg(1009) + MSGFTR );
                        pipelineCursor.destroy();
                        sessionCursor.destroy();
                        fromPageCursor.destroy();
                        outCursor.destroy();
                        return;
                    }
                    IDataUtil.put( outCursor, strKey, strVal );
                }
                else
                if ( editType.equals( "Date" ) )
                {
                    String strDt = IDataUtil.getString( pipelineCursor );
                    // Dates are displayed and parsed with the same timestrMillis label pattern, so
                    // a displayed date submitted unchanged parses back to the same value. When the
                    // text does not fit the pattern, parse with a ParsePosition returns null
                    // instead of throwing.
                    Date dt = new SimpleDateFormat( PkgUtil.lbl( "timestrMillis" ) ).parse( strDt,  new ParsePosition( 0 ) );
                    if ( dt == null )
                    {
                        // The unparseable text is thrown as NumberFormatException so that it
                        // reaches the same catch that shows conversion errors to the user.
                        throw new NumberFormatException( strDt );
                    }

                    if ( outCursor.next( strKey ) == false )
                    {
                        // For the typed edits, a key missing from the target record raises
                        // ServiceException. The catch below turns it into message 1021, which
                        // names the type.
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, dt );
                }
                else
                if ( editType.equals( "Boolean" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    // new Boolean never fails. The text true in any letter case gives true, and
                    // every other text, including null, gives false.
                    Boolean o = new Boolean( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Short" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    // The integer wrappers parse decimal text and throw NumberFormatException for
                    // bad or out-of-range text. For example, 40000 fails for Short because its
                    // maximum is 32767, and 300 fails for Byte.
                    Short o = new Short( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Integer" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    Integer o = new Integer( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Long" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    Long o = new Long( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Float" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    // Float and Double also accept exponent forms and special names, such as 1e3
                    // or NaN.
                    Float o = new Float( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Double" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    Double o = new Double( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Character" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    // Only the first character of the submitted text is kept, so ab is stored as
                    // a.
                    Character o = new Character( strVal.charAt( 0 ) );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "Byte" ) )
                {
                    String strVal = IDataUtil.getString( pipelineCursor );
                    Byte o = new Byte( strVal );
                    if ( outCursor.next( strKey ) == false )
                    {
                        ServiceException se = new ServiceException( PkgUtil.msg(1021,editType) );
                        Debug.logDebug( 0, 119, Debug.stackTraceToString( se ) );
                        throw se;
                    }
                    IDataUtil.put( outCursor, strKey, o );
                }
                else
                if ( editType.equals( "StringList" ) )
                {
                    // A list edit reads the array stored under the field key plus List, so names
                    // becomes namesList. If that array is absent, the request fails with 1008.
                    String strArray[] = IDataUtil.getStringArray( pipelineCursor, strKey + "List" );
                        
                    if ( strArray == null )
                    {
                        Debug.logCritical( 1008, 119 );
                        IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1008) + MSGFTR );
                        pipelineCursor.destroy();
                        sessionCursor.destroy();
                        fromPageCursor.destroy();
                        outCursor.destroy();
                        return;
                    }

                    /*** turn <br> back into newlines ***/
                    for ( int i=0 ; i<strArray.length ; i++ )
	 	            {
		 	            // Every element gets the same <br>-to-newline conversion as a single
		 	            // string.
		 	            strArray[i] = replaceSubstring(strArray[i], "<br>", "\n");
	 	            }

                    // The whole submitted array replaces the old value, so its length follows what
                    // was sent.
                    if ( outCursor.next( strKey ) == false )
                    {
                        Debug.logCritical( 1008, 119 );
                        IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1008) + MSGFTR );
                        pipelineCursor.destroy();
                        sessionCursor.destroy();
                        fromPageCursor.destroy();
                        outCursor.destroy();
                        return;        
                    }
                    IDataUtil.put( outCursor, strKey, strArray );
                }
                else
                if ( editType.equals( "StringTable" ) )
                {
                
                    // A table edit arrives as one flat array under the key plus List. The table
                    // form sends height and width as hidden fields. If either is missing it
                    // defaults to 0, which builds an empty table.
                    String strArray[] = IDataUtil.getStringArray( pipelineCursor, strKey + "List" );
                    if ( strArray == null )
                    {
                        Debug.logCritical( 1010, 119 );
                        IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1010) + MSGFTR );
                        pipelineCursor.destroy();
                        sessionCursor.destroy();
                        fromPageCursor.destroy();
                        outCursor.destroy();
                        return;
                    }
            
                    int height = IDataUtil.getInt( pipelineCursor, "height", 0 );
                    int width = IDataUtil.getInt( pipelineCursor, "width", 0 );
                    // Cells are filled row by row from the flat array. With height 2 and width 3,
                    // strArray[0] to strArray[2] form row 0 and strArray[3] to strArray[5] form
                    // row 1, so strTable[1][0] is strArray[3]. The array must hold at least height
                    // times width entries.
                    String strTable[][] = new String[height][width];
                    int k = 0;
                    for (int i=0;i<height;i++)
                    {
                        for (int j=0;j<width;j++)
                        {
                            strTable[i][j] = strArray[k++];
                                /*** turn <br> back into newlines ***/
                            strTable[i][j] = replaceSubstring(strTable[i][j], "<br>", "\n");
                        }
                    }
                    // The table replaces the old value only when the key exists in the bookmarked
                    // record. Otherwise the request ends with 1010.
                    if ( outCursor.next( strKey ) == false )
                    {
                        Debug.logCritical( 1010, 119 );
                        IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1010) + MSGFTR );
                        pipelineCursor.destroy();
                        sessionCursor.destroy();
                        fromPageCursor.destroy();
                        outCursor.destroy();
                        return;        
                    }
                    IDataUtil.put( outCursor, strKey, strTable );
                }
                
            }
            catch ( ServiceException se )
            {
                // Type errors and missing keys end here. Each branch stores its value only after
                // its checks pass, so the working copy is left unchanged.
                Debug.logCritical( 1021, 119, editType );
                IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + PkgUtil.msg(1021,editType) + MSGFTR );
                pipelineCursor.destroy();
                sessionCursor.destroy();
                fromPageCursor.destroy();
                outCursor.destroy();
                return;        
            }
            catch ( NumberFormatException n )
            {
                // The exception text can repeat the submitted input, so its angle brackets are
                // escaped before the text is placed in the page.
                IDataUtil.put( pipelineCursor, "IDataPageOut", MSGHDR + replaceAngleBrackets( n.toString() ) + MSGFTR );
                pipelineCursor.destroy();
                sessionCursor.destroy();
                fromPageCursor.destroy();
                outCursor.destroy();
                return;
            }
        }
        
        // action defaults to view. Only edit, in any letter case, gives editable rows and the Save
        // and Cancel buttons. Every update form posts action=edit, so the page stays editable
        // after an update.
        String action = "view";
        if ( pipelineCursor.first( "action" ) )
        {
            action = (String) pipelineCursor.getValue();
        }
        
        /*************************/
        /***** DISPLAY DATA ******/
        /*************************/
        try 
        {
            // displayIData always renders the working copy under IREC, whatever recName holds.
            // recName is only carried into the generated forms.
            String out = displayIData(
                action,
                recName,
                sessionCursor
            );
            // On success the rendered rows go into IDataPageOut. On the error paths above,
            // IDataPageOut holds a single message row instead.
            IDataUtil.put(pipelineCursor, "IDataPageOut", out);
        
            /*** generate <FORM> tag ***/
            buildSubmit( action, pipelineCursor, sessionCursor, recName );
        }        
        catch ( OutOfMemoryError o )
        {
            // Running out of memory while building the HTML, or any other throwable, becomes an
            // errorMessage entry instead of failing the request. If the failure happens before
            // rendering finishes, IDataPageOut is not set.
            o.printStackTrace();
            Debug.logError( 1020, 119 );
            String errorMessage = PkgUtil.msg(1020);
            pipelineCursor.insertAfter("errorMessage", errorMessage);
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
            Debug.logError( 1019, 119, e.toString() );
            String errorMessage = PkgUtil.msg(1019,e.toString());
            pipelineCursor.insertAfter("errorMessage", errorMessage);
        }
        
        // The cursors are released here. The working copy and fromPageInfo stay in the session for
        // the next request.
        pipelineCursor.destroy();
        sessionCursor.destroy();
        fromPageCursor.destroy();
        return;
    }
        
    /*************************
     *Recurse the output record 
     *@param action edit or view action
     *@param recName name of the record being edited
     *@param sessionCursor cursor on the session holding the edited record
     *@return a String HTML document view/edit of the IData document.
     *
     *************************/
    private static final String displayIData (
        String action,
        String recName,
        IDataCursor sessionCursor
    ) 
    {
        StringBuffer outStringBuf = new StringBuffer();
        // Rendering always starts from the top of the working copy. The update bookmark plays no
        // part in what is shown.
        IData outIData = IDataUtil.getIData( sessionCursor, IREC );	    
        if ( outIData == null )
        {
            Debug.logCritical( 1005, 119 );
        }
        
        IDataCursor outCursor = outIData.getCursor();
        // Edit, EDIT or edit selects editable output. Any other action value gives the read-only
        // view.
        if ( action.equalsIgnoreCase( "edit" ) )
        {
            showNextElement( outCursor, recName, outStringBuf );
        }
        else
        {
            viewNextElement( outCursor, recName, outStringBuf );
        }
        outCursor.destroy();
        return outStringBuf.toString();            
    }
        
    /*************************
     * builds the form that returns to the originating page, plus its buttons,
     * and stores it as "formSubmitValue" in the pipeline
     * @param action edit or view action
     * @param pipelineCursor cursor to the pipeline
     * @param sessionCursor cursor on the session holding "fromPageInfo"
     * @param recordName name of the record being edited
     * 
     *************************/
    private static final void buildSubmit (
        String action,
        IDataCursor pipelineCursor, 
        IDataCursor sessionCursor,
        String recordName
    )
    {
        // buildSubmit rebuilds the originating page's request from fromPageInfo, so leaving the
        // editor returns to that page with the same parameters.
        IDataCursor fromPageCursor = IDataUtil.getIData( sessionCursor, "fromPageInfo" ).getCursor();
        StringBuffer outStringBuf = new StringBuffer();
        String pageParams[] = null;
        
        // A missing pageName is logged as 1004, and an error row is added ahead of the form.
        String pageName = IDataUtil.getString( fromPageCursor, "pageName" );
        if ( pageName == null )
        {
            Debug.logCritical( 1004, 119 );
            outStringBuf.append( MSGHDR + PkgUtil.msg(1004) + MSGFTR );
        }
        else 
        if ( pageName.equals(  PROCESS_PAGE ) )
        {
            pageParams = PROCESS_PAGE_PARAMS;
        }
        else
        if ( pageName.equals(  SERVICE_PAGE ) )
        {
            pageParams = SERVICE_PAGE_PARAMS;
        }
        else
        if ( pageName.equals(  ACTIVATION_PAGE ) )
        {
            pageParams = ACTIVATION_PAGE_PARAMS;
        }
        else
        if ( pageName.equals(  DOCUMENT_PAGE ) )
        {
            pageParams = DOCUMENT_PAGE_PARAMS;
        }
        else
        if ( pageName.equals(  EDIT_PAGE ) )
        {
            pageParams = null; // could be viewing IData from anywhere, from clicking on a recordlist variable
        }
        else
        {
            Debug.logCritical( 1004, 119 );
        }
        
        /*** build form tag ***/
        outStringBuf.append( "<FORM name=\"saveform\" action=\"redirect.dsp\" "+
            "method=\"POST\">" );
            
        // The form posts to redirect.dsp. The pageName written here is the originating page, not
        // the edit page.
        outStringBuf.append( "\r\t\t\t\t"+
            "<INPUT TYPE=\"HIDDEN\" NAME="+
            "\"pageName\" VALUE=\""+ pageName +"\">" );
        // Double quotes in the record name are escaped so they cannot close the VALUE attribute.
        // The same escaped name also goes into the Submit field below.
        outStringBuf.append( "\r\t\t\t\t"+
            "<INPUT TYPE=\"HIDDEN\" NAME="+
            "\"recordName\" VALUE=\""+ replaceQuotes( recordName ) +"\">" );
        outStringBuf.append( "\r\t\t\t\t"+
            "<INPUT TYPE=\"HIDDEN\" NAME="+
            "\"Submit\" VALUE=\""+ replaceQuotes( recordName ) +"\">" );
            
        if ( pageParams != null )
        {        
            // The loop starts at index 1 to skip pageName, which every parameter list holds at
            // index 0 and which was written above.
            for ( int i=1; i<pageParams.length; i ++ )
            { 
                outStringBuf.append( "\r\t\t\t\t"+
                    "<INPUT TYPE=\"HIDDEN\" NAME="+
                    "\""+ pageParams[i] +"\" VALUE=\""+
                    replaceQuotes( IDataUtil.getString( fromPageCursor, pageParams[i] ) ) +"\">" );
            }
        }
            
        // Only the process page gets the hidden fromedit=true field.
        if ( pageName.equals( PROCESS_PAGE ) )
        {
            outStringBuf.append( "\r\t\t\t\t"+
                "<INPUT TYPE=\"HIDDEN\" NAME="+
                "\"fromedit\" VALUE=\"true\">" );
        }
        
        outStringBuf.append( "</FORM>" );
        
        /*** build save and cancel buttons ***/
        if ( action.equalsIgnoreCase( "edit" ) )
        {        
            // Edit mode gets Save and Cancel buttons, and view mode gets a single Done button.
            // Each button passes its word to a page script named submit, and the button labels
            // come from PkgUtil.lbl.
            outStringBuf.append( "\r<BUTTON TYPE='SUBMIT' "+
                "onclick=\"submit('Save')\">"+
                PkgUtil.lbl("save")+
                "</button>&nbsp;\r" );
             
            outStringBuf.append( "<BUTTON TYPE='SUBMIT' "+
                "onclick=\"submit('Cancel')\">"+
                PkgUtil.lbl("cancel")+
                "</button>" );
        }
        else
        {
             outStringBuf.append( "<BUTTON TYPE='SUBMIT' "+
                "onclick=\"submit('Done')\">"+
                PkgUtil.lbl("done")+
                "</button>" );
        }
        
        fromPageCursor.destroy();
        // The finished form goes into formSubmitValue, kept apart from the rendered rows in
        // IDataPageOut.
        IDataUtil.put( pipelineCursor, "formSubmitValue", outStringBuf.toString() );
        return;
    }
            
        
    /****
     * moves to the position named by "wmMonitorBookmark" in the output IData record
     * @param pipelineCursor cursor to pipeline 
     * @param outCursor cursor to output IData record
     *****/
    private static final IDataCursor gotoBookmark (
        IDataCursor pipelineCursor,
        IDataCursor outCursor
    )
    {
        // The bookmark lists the path from the top record down to the record that holds the field.
        // For example, order|items#1| means key order, then element 1 of the record list items
        // inside it.
        String bookmark = IDataUtil.getString( pipelineCursor, "wmMonitorBookmark" );
        if ( (bookmark !=null) && (bookmark.equals("") == false ) )
        {
            // StringTokenizer skips empty tokens, so the trailing bar adds no extra step.
            StringTokenizer st = new StringTokenizer(bookmark, "|");
            
            // Loop through the tokens.
            IData outIData = null;
            String str1 = "";
            String str2 = "";
            StringTokenizer st2 = null;
            while (st.hasMoreTokens()) 
            {
                IData idarr[];
                str1 = st.nextToken();
                
                st2 = new StringTokenizer(str1, ARRAY_DELIM );
                
                // A segment containing # names an element of a record list: items#1 splits into
                // the key items and the index 1. A segment without # names a nested record.
                if (st2.countTokens() > 1)
                {
                    str2 = st2.nextToken();
                    idarr = IDataUtil.getIDataArray(outCursor, str2);
                    // Integer.parseInt converts the index text, so the text 1 selects idarr[1].
                    outIData = idarr[Integer.parseInt(st2.nextToken())];
                }
                else
                {
                    outIData = IDataUtil.getIData(outCursor, str1);
                }
                
                // A step that cannot be resolved is logged as 1007 and skipped. The cursor stays
                // on the last record that was found, and the next segment is looked up there.
                if ( outIData == null )
                {
                    Debug.logCritical( 1007, 119 );
                }
                else
                {
                    // Each step replaces outCursor with a new cursor on the nested record, which
                    // starts before that record's first entry.
                    outCursor = outIData.getCursor();
                }
            }
        }
        // Returns the cursor on the innermost record, or the cursor that was passed in when there
        // is no bookmark.
        return outCursor;
    }
        
    /* Replace every occurrence of a substring
     ****/
    private static final String replaceSubstring(
	    String str, 
        String replacee,
        String replacement
    ) {
        // Works by repeatedly cutting the text after each match. For abXcdXe with X replaced by a
        // dash, it appends ab and a dash, then cd and a dash, then the remaining e, giving
        // ab-cd-e. Null, and text without any match, are returned unchanged.
        if (str == null) return str;
 		int replacelen = replacee.length();
		int i = str.indexOf(replacee);
		if (i<0) return str;
		StringBuffer result = new StringBuffer();
		while (i>=0) {
			result = result.append(str.substring(0,i)).append(replacement);
			str = str.substring(i+replacelen);
			i = str.indexOf(replacee);
		}
		result.append(str);
		return result.toString();
	}
    
    /* Replace character with a String
     ****/
    private static final String replaceChar
	(
		String str,
		char replacee,
		String replacement
	)
	{
		// Null and empty input come back unchanged. Otherwise each occurrence of the character is
		// swapped for the string, so a"b becomes a&quot;b when quotes are replaced.
		if (str == null) 
        	return str;
		
		int len = str.length();
        if (len > 0)
        {
	        StringBuffer result = new StringBuffer();
            
            for (int i=0; i<len; i++)
            {
		        char c = str.charAt(i);
                if ( c == replacee )
                {
                    result.append( replacement );
                }
                else
                {
                    result.append(c);
                }
            }
			return result.toString();
        }
		return str;	
	}
    
    /* replace quotes with entity names
     ****/
    private static final String replaceQuotes(
	    String str
    )
	{
		// Escaping double quotes keeps a value inside an HTML attribute that is written with
		// double quotes.
		return replaceChar(str, '"',  "&quot;");
	}
    
    /** Replaces carriage return and line feed characters with "<br>"
     * so line breaks survive in the generated HTML.
     */
    private static final String replaceCarriageReturns
	(
		String str
    )
    {
        // Carriage returns and line feeds each become <br>, so a line break in a string shows up
        // as <br> inside the text input. When that field is submitted, the String edit turns each
        // <br> back into a newline.
        return replaceChar(
            replaceChar(str, '\r', "<br>"),
            '\n', "<br>" 
        );
    }
    
    /* replace angle brackets with entity names
     ****/
    private static final String replaceAngleBrackets
	(
		String str
	)
	{
		// Escapes < and > so that values in the read-only view show as text and not as markup. The
		// ampersand is left as it is.
		return replaceChar(
            replaceChar(str, '<', "&lt;"), 
            '>', "&gt;");
	}
    
    /**
     * starts the editable HTML rendering of a record at the top level,
     * with oddRow true and an empty bookmark
     * @see edit#viewNextElement(IDataCursor, String, StringBuffer)
     **/
    private static final void showNextElement (
        IDataCursor plCursor,
        String recName,
        StringBuffer IDataPageOut
    )
    {
        // The record name's quotes are escaped once here, because the name is written into the
        // hidden fields of every update form. The literal empty bookmark marks the top level for
        // the identity checks further down.
        showNextElement( plCursor, replaceQuotes( recName ), true, "", IDataPageOut );
        return;
    }
    
    /**
     * recursive method to render an IData record as editable HTML
     * @param plCursor cursor on IData object
     * @param recName name of the record being edited
     * @param oddRow row colouring
     * @param bookmark for editing within arrays
     * @param IDataPageOut receives the generated HTML
    **/
    private static final void showNextElement
    (
        IDataCursor plCursor,
        String recName,
        boolean oddRow,
	    String bookmark,
        StringBuffer IDataPageOut
    )
    {
        // Each call renders one entry and then calls itself for the next entry. Recursion
        // therefore goes one level deeper for every entry as well as for every nested record, and
        // the chain ends when next() finds no more entries.
        if ( plCursor.next() )
        {
            
            // don't process ProcessData
            if (plCursor.getKey().compareToIgnoreCase("ProcessData") == 0)
            {
                // ProcessData entries are skipped with no output and no change to the row colour.
                showNextElement( plCursor, recName, oddRow, bookmark, IDataPageOut );
                return;
            }
            String dataKey = plCursor.getKey();         // Object key
            Debug.logDebugPlus( 6, 0, 119, "dataKey <"+dataKey+">" );
            
            
            Object dataValue = plCursor.getValue();      // Object value
            Debug.logDebugPlus( 6, 0, 119, "  dataValue <"+dataValue+">" );
            
            Class dataClass = null;
            String dataType = "";
            // A null value leaves dataType empty. It then matches no structure name and falls
            // through to the later checks.
            if (dataValue != null)
            {
                dataClass = dataValue.getClass();
                Debug.logDebugPlus( 6, 0, 119, "  dataClass <"+dataClass+">" );
                
                dataType  = dataClass.getName();             // Object class
                Debug.logDebugPlus( 6, 0, 119, "  dataType <"+dataType+">" );
            }
            
            /*********************************************************
             *Setting properties of 'rw' (Row) to help determin odd or even line count 
             *to help color code tables of information. 
             *********************************************************/
            String rw = oddRow ? "oddrow" : "evenrow";
            
            // Records are recognised by exact class name, so only these three IData classes are
            // expanded as nested records.
            if ( 
               (dataType.equals( "com.wm.data.BasicData" ))
            || (dataType.equals( "com.wm.data.ISMemDataImpl" ))
            || (dataType.equals( "com.wm.util.Values" ))
            )
            {
                /*************************************************************
                 *recurse into the structure
                 *************************************************************/
                Debug.logDebugPlus( 6, 0, 119, "  displaying structure" );
                // A nested record gets a collapsible row. The image id is img plus bookmark plus
                // key, the div id is bookmark plus key, and the image's onClick passes that id to
                // collapse.
                IData record = IDataUtil.getIData( plCursor );
                if ( record != null )
                {
                    IDataPageOut.append("\r<!-- record"+" -- "+rw+" -->");
                    IDataPageOut.append("\r<TR>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                    IDataPageOut.append("<IMG id=\"img"+bookmark+dataKey+"\" ");
                    
                    // This is an identity comparison. It holds for the literal passed in at the
                    // top level, so top-level records start expanded with a minus icon. Nested
                    // bookmarks are built by concatenation and are never empty, so nested records
                    // start hidden with a plus icon.
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append(
                            "src=\"images/tree_minus.gif\" ");
                    }
                    else
                    {
                        IDataPageOut.append(
                            "src=\"images/tree_plus.gif\" ");
                    }
                    
                    IDataPageOut.append(" onClick=\"collapse('"+
                        bookmark+dataKey+"');\">");
                    IDataPageOut.append(
                        "&nbsp;"+dataKey+"</TD>");
                    IDataPageOut.append("\r\t<td class="+rw+"-l>");
                    IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+"\" ");
                    
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("style=\"display:block\">");
                    }
                    else
                    {
                        IDataPageOut.append("style=\"display:none\">");
                    }
                    
                    IDataPageOut.append("\r\t<TABLE>");
                    IDataCursor recCursor = record.getCursor();
                    // Children get the parent bookmark plus key and a bar, such as order|. Their
                    // forms send this back so that gotoBookmark can walk down to this record. The
                    // first child row takes the same colour as this row.
                    showNextElement( recCursor, recName, oddRow, 
                        bookmark+dataKey+"|", IDataPageOut );    
                    recCursor.destroy();                            
                    IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                    IDataPageOut.append("\r</TR>");
                }
                // The next sibling takes the opposite colour, whether or not the record was null.
                showNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                return;
            }
            
            /*********************************************************
             *Simple values edited through a single text field
             *********************************************************/
            String editType = null;
            String strVal = null;
            // These checks use instanceof, so subclasses of the listed types also match.
            if ( dataValue instanceof Integer )
            {
                editType = "Integer";
            }
            else
            if ( dataValue instanceof Short )
            {
                editType = "Short";
            }
            else
            if ( dataValue instanceof Long )
            {
                editType = "Long";
            }
            else
            if ( dataValue instanceof Float )
            {
                editType = "Float";
            }
            else
            if ( dataValue instanceof Double )
            {
                editType = "Double";
            }
            else
            if ( dataValue instanceof Date )
            {
                editType = "Date";
                // Dates are formatted with the timestrMillis label pattern, which is the pattern
                // the Date edit parses with.
                strVal = new SimpleDateFormat( PkgUtil.lbl( "timestrMillis" ) ).format( (Date) dataValue );
            }
            else
            if ( dataValue instanceof Character )
            {
                editType = "Character";
            }
            else
            if ( dataValue instanceof Byte )
            {
                editType = "Byte";
            }
            
            if ( editType != null )
            {
                // The other simple types are shown through toString, so an Integer 42 appears as
                // 42, which the matching constructor parses back on submit.
                if ( strVal == null )
                {
                    strVal = dataValue.toString();
                }
                Debug.logDebugPlus( 6, 0, 119, "  displaying "+editType+" <"+strVal+">" );
                IDataPageOut.append(
                    "\r<!-- "+editType+" -- "+rw+" -->");
                IDataPageOut.append(
                    "\r<TR><FORM ACTION=\""+
                    EDIT_PAGE+"\" METHOD=\"POST\">");
                IDataPageOut.append(
                    "\r\t<td class="+rw+
                    "-l valign=top>");
                // Leaf rows show a blank tree image with no onClick handler in place of the plus
                // or minus icon.
                IDataPageOut.append("<IMG src=\"images/tree_blank"+
                    ".gif\">");
                IDataPageOut.append("&nbsp;"+dataKey+"</TD>");
                IDataPageOut.append(
                    "\r\t<td class="+rw+
                    "-l>");
                // The text input is named after the key and comes before the hidden fields. On
                // submit, editIData takes that first field's key as the name to update.
                IDataPageOut.append(
                    "\r\t\t&nbsp;<INPUT TYPE"+
                    "=\"TEXT\" NAME=\""+dataKey+
                    "\" VALUE=\""+strVal+"\">");
                IDataPageOut.append(
                    "\r\t</TD>");
                IDataPageOut.append(
                    "\r\t<td class="+rw+
                    "-l>");
                IDataPageOut.append(
                    "\r\t\t<INPUT TYPE=\"SUBMIT\" VALUE=\""+
                    PkgUtil.lbl("update")+
                    "\"></TD>");
                // The hidden fields tell editIData where the field lives (wmMonitorBookmark),
                // which record and type it is (recordName, editType), and to stay in edit mode
                // (action).
                IDataPageOut.append(
                    "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                    "=\"wmMonitorBookmark\" VALUE=\""+
                    bookmark+"\">");
                IDataPageOut.append(
                    "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                    "=\"pageName\" VALUE=\""+
                    EDIT_PAGE+"\">");
                IDataPageOut.append(
                    "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                    "=\"recordName\" VALUE=\""+
                    recName+"\">");
                IDataPageOut.append(
                    "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                    "=\"editType\" VALUE=\""+editType+"\">");
                IDataPageOut.append(
                    "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                    "=\"action\" VALUE=\"edit\">");
                IDataPageOut.append(
                    "\r</FORM></TR>");
                showNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                return;
            }
            
            // Record lists are checked after the simple types and before any string handling.
            if ( dataValue instanceof IData[] )
            {
                /********************************************************
                 *Show Record Array
                 ********************************************************/
                IData[]	records = (IData[]) dataValue; 
                if ( records != null )
                {
                    Debug.logDebugPlus( 6, 0, 119, "  displaying structure array" );
                    
                    /*** insert row to display record array ***/
                    IDataPageOut.append("\r<!-- recordlist"+" -- "+rw+" -->");
                    IDataPageOut.append("\r<TR>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                    IDataPageOut.append(
                        "<IMG id=\"img"+bookmark+dataKey+"\" ");
                        
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append(
                            "src=\"images/tree_minus.gif\" ");
                    }
                    else
                    {
                        IDataPageOut.append(
                            "src=\"images/tree_plus.gif\" ");
                    }
                    IDataPageOut.append(" onClick=\"collapse('"+
                        bookmark+dataKey+"');\">");
                    IDataPageOut.append(
                        "&nbsp;"+dataKey+"</TD>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l>");
                    IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+"\" ");
                    
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("style=\"display:block\">");
                    }
                    else
                    {                
                        IDataPageOut.append("style=\"display:none\">");
                    }
                    
                    IDataPageOut.append("\r\t<TABLE>");
                    
                    /*** now loop through every row of the recordlist, including empty rows ***/
                    for ( int i=0; i < records.length; i ++ )
                    {                    
                        // Each element gets its own row labelled key[i], with ids built from
                        // bookmark plus key plus i, and always starts collapsed. Null elements
                        // still get an empty row, so the labels match array positions.
                        IDataPageOut.append("\r<!-- "+rw+" -->");
                        IDataPageOut.append("\r<TR>");
                        
                        IDataPageOut.append("\r\t<td class="+rw+
                            "-l valign=top>");
                        
                        IDataPageOut.append("<IMG id=\"img"+
                            bookmark+dataKey+i+"\" ");
                        
                            IDataPageOut.append(
                                "src=\"images/tree_plus.gif\" ");
                    
                        IDataPageOut.append(" onClick=\"collapse('"+
                            bookmark+dataKey+i+"');\">");
                        
                        IDataPageOut.append(
                        "&nbsp;"+dataKey+"[" + i + "]"+"</TD>");
                    
                        IDataPageOut.append("\r\t<td class="+rw+"-l>");
                        
                        IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+i+"\" ");
                        IDataPageOut.append("style=\"display:none\">");                    
                        
                        IDataPageOut.append("\r\t<TABLE>");
                        
                        if ( records[i] != null )
                        {
                            IDataCursor cRecords = records[i].getCursor();
                            // Element children get bookmark plus key plus #i and a bar, such as
                            // order|items#2|, which gotoBookmark splits back into key and index.
                            showNextElement( 
                                cRecords, 
                                recName,
                                oddRow, 
                                bookmark+dataKey+ARRAY_DELIM+i+"|", 
                                IDataPageOut );
                            cRecords.destroy();
                        }
                    
                        IDataPageOut.append(
                            "\r\t</TABLE></DIV></TD>");
                        
                        IDataPageOut.append("\r</TR>");
                        
                        // Row colours alternate by element. The oddRow value left after the loop
                        // is the one that the next sibling negates.
                        oddRow = !oddRow;
                        rw = oddRow ? "oddrow" : "evenrow";
                    }
                    // This closes the table, div, cell and row that were opened for the list
                    // itself.
                    IDataPageOut.append(
                        "\r\t</TABLE></DIV></TD>");
                    IDataPageOut.append("\r</TR>");
                } 
                showNextElement( plCursor, recName, !oddRow, bookmark, 
                    IDataPageOut );
                return;
            } else {
                // String tables are tried first, then string arrays, then plain strings. A kind is
                // taken as matching when its IDataUtil getter returns non-null for the current
                // entry.
                String[][] strTable = IDataUtil.getStringTable(
                    plCursor);
                if ( strTable != null )
                {
                    /*********************************************************
                     *Build the String Table data
                     *********************************************************/
                    Debug.logDebugPlus( 6, 0, 119, "  displaying string table" );
                    int height = strTable.length;
                    if (height > 0)
                    {
                        // Width is taken from the last row, and every row is rendered with that
                        // many cells.
                        int width = strTable[height-1].length;
                    
                        IDataPageOut.append("\r<!-- string table"+
                            " -- "+rw+" -->");
                            
                        // The form opens before the row, so all cell inputs of the table belong to
                        // one submission.
                        IDataPageOut.append(
                            "\r<FORM ACTION=\""+
                            EDIT_PAGE+"\" METHOD=\"POST\">");
                        
                        IDataPageOut.append("\r<TR>");
                        
                        IDataPageOut.append("\r\t<TD class="+rw+
                           "-l valign=top>");
                        
                        IDataPageOut.append("<IMG id=\"img"+
                            bookmark+dataKey+"\" ");
                            
                        if ( bookmark == "" )
                        {
                            IDataPageOut.append(
                                "src=\"images/tree_minus.gif\" ");
                        }
                        else
                        {
                            IDataPageOut.append(
                                "src=\"images/tree_plus.gif\" ");
                        }
                        
                        IDataPageOut.append(" onClick=\"collapse('"+
                            bookmark+dataKey+"');\">");
                        IDataPageOut.append(
                            "&nbsp;"+dataKey+"</TD>");
                        IDataPageOut.append("\r\t<TD class="+rw+
                            "-l>");
                        IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+"\" ");
                        
                        if ( bookmark == "" )
                        {
                            IDataPageOut.append("style=\"display:block\">");
                        }
                        else
                        {
                            IDataPageOut.append("style=\"display:none\">");
                        }
                        
                        IDataPageOut.append("\r\t<TABLE>");
                        for (int i=0;i<height;i++)
                        {
                            IDataPageOut.append("\r\t\t<TR>");
                                    
                            for (int j=0;j<width;j++)
                            {
                                IDataPageOut.append(
                                    "\r\t\t\t<TD class="+rw+"-l>");
                                        // Every cell input is named after the key. The StringTable
                                        // edit reads the cells back from the key plus List and
                                        // refills them row by row, using the hidden height and
                                        // width.
                                        IDataPageOut.append("<INPUT TYPE"+
                                    "=\"TEXT\" NAME=\""+dataKey+
                                    "\" VALUE=\""+
                                    replaceQuotes(strTable[i][j])+"\"></TD>");
                            }
                            IDataPageOut.append("\r\t\t</TR>");
                        }
                        
                        IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                        
                        IDataPageOut.append("\r\t<TD class="+rw+
                            "-l valign=top>");
                        IDataPageOut.append(
                            "\r\t\t<INPUT TYPE=\"SUBMIT\" VALUE=\""+
                            PkgUtil.lbl("update")+
                            "\">");
                            
                        IDataPageOut.append("\r\t</TD>");
                        IDataPageOut.append("\r</TR>");
                        
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"wmMonitorBookmark\" VALUE=\""+
                            bookmark+"\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"pageName\" VALUE=\""+
                            EDIT_PAGE+"\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"recordName\" VALUE=\""+ recName +"\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"editType\" VALUE=\"StringTable\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"action\" VALUE=\"edit\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"height\" VALUE=\""+height+"\">");
                        IDataPageOut.append("\r<INPUT TYPE=\"HIDDEN\" "+
                            "NAME=\"width\" VALUE=\""+width+"\">");
                            
                        IDataPageOut.append("\r</FORM>");
                        }
                    else 
                    {
                        // An empty table shows only its key and an empty value cell, with no form,
                        // so it cannot be edited from this page.
                        IDataPageOut.append("\r\t<TR><td class="+rw+"-l>");
                        IDataPageOut.append("<IMG src=\"images/tree_blank"+
                            ".gif\">");
                        IDataPageOut.append("&nbsp;"+dataKey+"</TD>");
                    
                        IDataPageOut.append("<TD class="+rw+
                            "-l></TD></TR>");
                    }
                    showNextElement( plCursor, recName, !oddRow, bookmark, 
                        IDataPageOut );
                    return;
                
                } else {
                    String[] strArr = IDataUtil.getStringArray(
                        plCursor);
                    if (strArr != null) {
                        /*********************************************************
                         *Build the String Array
                         *********************************************************/
                        Debug.logDebugPlus( 6, 0, 119, "  displaying string array" );
                        
                        int len = strArr.length;
                        if (len > 0)
                        {
                            // strKey holds the entry's key and is inserted wherever the label or
                            // input name is needed.
                            StringBuffer strKey = 
                                new StringBuffer(
                                    plCursor.getKey() 
                               );
                               
                            IDataPageOut.append("\r<!-- string array"+
                                " -- "+rw+" -->");
                                
                            IDataPageOut.append(
                                "\r<FORM ACTION=\""+
                                EDIT_PAGE+"\" METHOD=\"POST\">");
                            
                            IDataPageOut.append("\r<TR>");
                            
                            // The first row holds the key and the update button, each with rowspan
                            // equal to the array length, so every later element adds only one
                            // input cell. Three elements, for example, give one full row and two
                            // input-only rows.
                            IDataPageOut.append("\r\t<td class="+rw+
                                "-l rowspan="+
                                len+" valign=top><IMG src=\"images/"+
                                "tree_blank.gif\">"+"&nbsp;"+
                                strKey+"</TD>");
                                
                            IDataPageOut.append("\r\t<td class="+rw+
                                "-l>");
                            IDataPageOut.append(
                                "\r\t\t&nbsp;<INPUT TYPE"+
                                "=\"TEXT\" NAME=\""+strKey+
                                "\" VALUE=\""+
                                 replaceQuotes(strArr[0])+"\">");
                            IDataPageOut.append("\r\t</TD>");
                        
                            IDataPageOut.append("\r\t<td class="+rw+
                                "-l rowspan="+
                                len+" valign=top><INPUT TYPE=\"SUBMIT\""+
                                " VALUE=\""+PkgUtil.lbl("update")+"\"></"+
                                "TD>");
                                
                            IDataPageOut.append("\r</TR>");
                            
                            for (int i=1; i<len; i++)
                            {
                                oddRow = !oddRow;
                                rw = oddRow ? "oddrow" : "evenrow";
                                IDataPageOut.append(
                                    "\r\t<TR><td class="+rw+
                                    "-l>");
                                IDataPageOut.append(
                                    "\r\t\t&nbsp;<INPUT TYPE"+
                                    "=\"TEXT\" NAME=\""+strKey+
                                    "\" VALUE=\""+
                                     replaceQuotes(strArr[i])+"\"></"+
                                    "TD></TR>");
                            }
                            // The hidden fields follow the last element. Their editType StringList
                            // makes editIData replace the whole array.
                            IDataPageOut.append(
                                "\r\t\t<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"wmMonitorBookmark\" VALUE=\""+
                                bookmark+"\">");
                            IDataPageOut.append(
                                "\r\t\t<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"pageName\" VALUE=\""+
                                EDIT_PAGE+"\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"recordName\" VALUE=\""+recName+"\">");
                            IDataPageOut.append(
                                "\r\t\t<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"editType\" VALUE=\"StringList\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"action\" VALUE=\"edit\">");
                            IDataPageOut.append("\r</FORM>");
                            }
                        else 
                        {
                            // An empty array, like an empty table, shows only its key with no
                            // form.
                            IDataPageOut.append("\r\t<TR><td class="+rw+
                                "-l>");
                            IDataPageOut.append("<IMG src=\"images/tree_blank"+
                                ".gif\">");
                            IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                    
                            IDataPageOut.append("<TD class="+rw+
                                "-l></TD></TR>");
                        }
                        showNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                        return;
                    
                    } else {
                        String strVar = IDataUtil.getString( plCursor );
                        if (strVar != null)
                        {
                            /*********************************************************
                             *Get the string
                            *********************************************************/
                             Debug.logDebugPlus( 6, 0, 119, "  displaying string <"+strVar+">" );
                            IDataPageOut.append(
                                "\r<!-- string"+" -- "+rw+" -->");
                            IDataPageOut.append(
                                "\r<TR><FORM ACTION=\""+
                                EDIT_PAGE+"\" METHOD=\"POST\">");
                                
                            IDataPageOut.append(
                                "\r\t<td class="+rw+
                                "-l>");
                            IDataPageOut.append("<IMG src=\"images/tree_blank"+
                                ".gif\">");
                            IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                        
                            IDataPageOut.append(
                                "\r\t<td class="+rw+
                                "-l>");
                            // Quotes are escaped before line breaks become <br>, so the value
                            // cannot end the VALUE attribute early.
                            IDataPageOut.append(
                                "\r\t\t&nbsp;<INPUT TYPE"+
                                "=\"TEXT\" NAME=\""+plCursor.getKey()+
                                "\" VALUE=\""+
                                 replaceCarriageReturns(replaceQuotes( strVar ) )+
                                 "\">");
                            IDataPageOut.append(
                                "\r\t</TD>"
                            );
                            IDataPageOut.append(
                                "\r\t<td class="+rw+
                                "-l>"
                            );
                            IDataPageOut.append(
                                "\r\t\t<INPUT TYPE=\"SUBMIT\" VALUE=\""+
                                PkgUtil.lbl("update")+
                                "\"></TD>"
                            );
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"wmMonitorBookmark\" VALUE=\""+
                                bookmark+"\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"pageName\" VALUE=\""+
                                EDIT_PAGE+"\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"recordName\" VALUE=\""+
                                recName+"\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"editType\" VALUE=\"String\">");
                            IDataPageOut.append(
                                "\r<INPUT TYPE=\"HIDDEN\" NAME"+
                                "=\"action\" VALUE=\"edit\">");
                            IDataPageOut.append(
                                "\r</FORM></TR>");
                            showNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                            return;
                        } else {
                            /*********************************************************
                             * Unknown object - doesn't match any of the above
                             *********************************************************/
                             Debug.logDebugPlus( 6, 0, 119, "no type match - don't show data" );
                            // Values that no branch recognises get a row with only their key, and
                            // the walk continues with the next entry.
                            IDataPageOut.append(
                                "\r\t<TR><td class="+rw+
                                "-l>");
                            IDataPageOut.append("<IMG src=\"images/tree_blank"+
                                ".gif\">");
                            IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                        
                            IDataPageOut.append("<TD class="+rw+
                                "-l></TD></TR>");
                        }
                    }
                }
            }
            // This call is reached only after the row for an unrecognised value. Every other
            // branch recurses and returns on its own.
            showNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
            return;
        }
    }
    
    /**
     * recursive method used by the "view" action to produce a read-only HTML view of the edited IData record
     **/
    private static final void viewNextElement
    (
        IDataCursor plCursor,
        String recName,
        StringBuffer IDataPageOut
    )
    {
        // Starts like showNextElement, with the literal empty bookmark and odd colouring for the
        // first row. The record name is not escaped here, because the view writes it into no
        // forms.
        viewNextElement( plCursor, recName, true, "", IDataPageOut );
        return;
    }
            
    /**
    * recursive method used by the "view" action to produce a read-only HTML view of the edited IData record
    * @param plCursor cursor on IData object
    * @param recName name of the record being viewed
    * @param oddRow row colouring
    * @param bookmark for editing within arrays
    * @param IDataPageOut receives the generated HTML
    **/
    private static final void viewNextElement 
    (
        IDataCursor plCursor,
        String recName,
        boolean oddRow,
        String bookmark,
        StringBuffer IDataPageOut
    )
    { 
        // Walks the entries in the same order, and with the same recursion, as showNextElement,
        // but writes values as plain text. Bookmarks are still built so that the collapse ids
        // match, although no update forms carry them.
        if ( plCursor.next() )
        {
            // don't process ProcessData
            if (plCursor.getKey().compareToIgnoreCase("ProcessData") == 0) 
            {    
                viewNextElement( plCursor, recName, oddRow, bookmark, IDataPageOut );
                return;
            }
            String dataKey = plCursor.getKey();         // Object key
            Debug.logDebugPlus( 6, 0, 119, "dataKey <"+dataKey+">" );

            Object dataValue = plCursor.getValue();      // Object value
            Debug.logDebugPlus( 6, 0, 119, "  dataValue <"+dataValue+">" );
            
            Class dataClass = null;
            String dataType = "";
            if (dataValue != null)
            {
                dataClass = dataValue.getClass();
                Debug.logDebugPlus( 6, 0, 119, "  dataClass <"+dataClass+">" );
                
                dataType  = dataClass.getName();             // Object class
                Debug.logDebugPlus( 6, 0, 119, "  dataType <"+dataType+">" );
            }
            
            
            /*********************************************************
             *Setting properties of 'rw' (Row) to help determin odd or even line count in databrowse page
             *********************************************************/
            String rw = oddRow ? "oddrow" : "evenrow"; 
            
            // Nested records are expanded exactly as in edit mode, with the same ids, icons and
            // colour rules.
            if ( 
               (dataType.equals( "com.wm.data.BasicData" ))
            || (dataType.equals( "com.wm.data.ISMemDataImpl" ))
            || (dataType.equals( "com.wm.util.Values" ))
            )
            {
                /*************************************************************
                 *recurse into the structure
                 *************************************************************/
                Debug.logDebugPlus( 6, 0, 119, "  displaying structure" );
    	        IData record = IDataUtil.getIData( plCursor );
                if ( record != null )
                {
                    IDataPageOut.append("\r<!-- record"+" -- "+rw+" -->");
                    IDataPageOut.append("\r<TR>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                    IDataPageOut.append("<IMG id=\"img"+bookmark+dataKey+"\" ");
                    
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("src=\"images/tree_minus.gif\" ");
                    }
                    else
                    {
                        IDataPageOut.append("src=\"images/tree_plus.gif\" ");
                    }
                    
                    IDataPageOut.append(" onClick=\"collapse('"+bookmark+dataKey+"');\">");
                    IDataPageOut.append("&nbsp;"+dataKey+"</TD>");
                    IDataPageOut.append("\r\t<td class="+rw+"-l>");
                    IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+"\" ");
                    
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("style=\"display:block\">");
                    }
                    else
                    {
                        IDataPageOut.append("style=\"display:none\">");
                    }
                
                    IDataPageOut.append("\r\t<TABLE>");
                    IDataCursor recCursor = record.getCursor();
                    viewNextElement( 
                        recCursor, 
                        recName, 
                        oddRow, 
                        bookmark+dataKey+"|", 
                        IDataPageOut );
                    recCursor.destroy();
                
                    IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                    IDataPageOut.append("\r</TR>");
                }
                viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                return;
            }
            else 
            if ( dataType.equals( "java.util.Date" ) )
            {
                // Only values whose class is exactly java.util.Date take this branch, because it
                // compares the class name. In edit mode instanceof is used, whereas here a Date
                // subclass falls through to the later checks.
                Date dt = (Date) dataValue;
                if ( dt != null )
                {
                    String strDt = new SimpleDateFormat( PkgUtil.lbl( "timestrMillis" ) ).format( dt );
                    Debug.logDebugPlus( 6, 0, 119, "  displaying date <"+dt+">" );
                    
                    IDataPageOut.append("\r<!-- date"+" -- "+rw+" -->");
                    // The date row is wrapped in a form that holds no inputs.
                    IDataPageOut.append("\r<TR><FORM ACTION=\""+
                        EDIT_PAGE+"\" METHOD=\"POST\">");
                        
                    IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                    IDataPageOut.append("<IMG src=\"images/tree_blank.gif\">");
                    IDataPageOut.append("&nbsp;"+dataKey+"</TD>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l>");
                    IDataPageOut.append("\r\t\t&nbsp;"+strDt);
                    IDataPageOut.append("\r\t</TD>");
                    IDataPageOut.append("\r</FORM></TR>");
                }
                viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                return;
            }
            else
            if ( dataValue instanceof IData[] )
            {
                /********************************************************
                 * Show Record Array
                 ********************************************************/
                IData[]	records = (IData[]) dataValue;                                   	   	 
                // Record lists render as in edit mode: elements start collapsed and their children
                // are walked by viewNextElement.
                if ( records != null )
                {
                    Debug.logDebugPlus( 6, 0, 119, "  displaying structure array" );
                    
                    /*** insert row to display record array ***/
                    IDataPageOut.append("\r<!-- recordlist"+" -- "+rw+" -->");
                    IDataPageOut.append("\r<TR>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                    IDataPageOut.append("<IMG id=\"img"+bookmark+dataKey+"\" ");
                        
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("src=\"images/tree_minus.gif\" ");
                    }
                    else
                    {
                        IDataPageOut.append("src=\"images/tree_plus.gif\" ");
                    }
                    
                    IDataPageOut.append(" onClick=\"collapse('"+bookmark+dataKey+"');\">");
                    IDataPageOut.append("&nbsp;"+dataKey+"</TD>");
                    
                    IDataPageOut.append("\r\t<td class="+rw+"-l>");
                    IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+"\" ");
                    
                    if ( bookmark == "" )
                    {
                        IDataPageOut.append("style=\"display:block\">");
                    }
                    else
                    {
                        IDataPageOut.append("style=\"display:none\">");
                    }
                    
                    IDataPageOut.append("\r\t<TABLE>");
                    
                    /*** now loop through every row of the recordlist, including empty rows ***/
                    for ( int i=0; i < records.length; i ++ )
                    {                                        
                        IDataPageOut.append("\r<!-- "+rw+" -->");
                        IDataPageOut.append("\r<TR>");
                        
                        IDataPageOut.append("\r\t<td class="+rw+"-l valign=top>");
                        
                        IDataPageOut.append("<IMG id=\"img"+bookmark+dataKey+i+"\" ");
                        IDataPageOut.append("src=\"images/tree_plus.gif\" ");
                        IDataPageOut.append(" onClick=\"collapse('"+bookmark+dataKey+i+"');\">");
                        IDataPageOut.append("&nbsp;"+dataKey+"[" + i + "]"+"</TD>");
                    
                        IDataPageOut.append("\r\t<td class="+rw+"-l>");
                        
                        IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+i+"\" ");
                        IDataPageOut.append("style=\"display:none\">");                    
                        
                        IDataPageOut.append("\r\t<TABLE>");
                        
                        if ( records[i] != null )
                        {
                            IDataCursor cRecords = records[i].getCursor();
                            viewNextElement( 
                                cRecords, 
                                recName, 
                                oddRow, 
                                bookmark+dataKey+ARRAY_DELIM+i+"|", 
                                IDataPageOut );
                            cRecords.destroy();
                        }
                        
                        IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                        IDataPageOut.append("\r</TR>");
                        
                        oddRow = !oddRow;
                        rw = oddRow ? "oddrow" : "evenrow";
                    }
                    IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                    IDataPageOut.append("\r</TR>");
                }
                
                viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                return;
            }
            else
            {
                String[][] strTable = IDataUtil.getStringTable(
                    plCursor);
                if (strTable != null)
                {                
                    /*********************************************************
                     *Build the String Table data
                     *********************************************************/
                    Debug.logDebugPlus( 6, 0, 119, "  displaying string table" );
                    
                    int height = strTable.length;
                    if (height > 0)
                    {
                        // As in edit mode, the width comes from the last row. Here the cells are
                        // written as escaped text instead of inputs.
                        int width = strTable[height-1].length;
                    
                        IDataPageOut.append("\r<!-- string table"+
                            " -- "+rw+" -->");
                            
                        IDataPageOut.append("\r<FORM ACTION=\""+
                            EDIT_PAGE+"\" METHOD=\"POST\">");
                        
                        IDataPageOut.append("\r<TR>");
                    
                        IDataPageOut.append("\r\t<TD class="+rw+
                            "-l valign=top>");
                        IDataPageOut.append("<IMG id=\"img"+bookmark+
                            dataKey+"\" ");
                        if ( bookmark == "" )
                        {
                            IDataPageOut.append(
                                "src=\"images/tree_minus.gif\" ");
                        } 
                        else
                        {
                            IDataPageOut.append(
                                "src=\"images/tree_plus.gif\" ");
                        }
                    
                        IDataPageOut.append(" onClick=\"collapse('"+
                            bookmark+dataKey+"');\">");
                        IDataPageOut.append("&nbsp;"+dataKey+
                            "</TD>");
                        
                        IDataPageOut.append("\r\t<TD class="+rw+
                            "-l>");
                        IDataPageOut.append("\r\t<DIV id=\""+bookmark+dataKey+
                            "\" ");
                        
                        if ( bookmark == "" )
                        {
                            IDataPageOut.append(
                                "style=\"display:block\">");
                        }
                        else
                        {
                            IDataPageOut.append(
                                "style=\"display:none\">");
                        }
                        IDataPageOut.append("\r\t<TABLE>");
                    
                        for (int i=0;i<height;i++)
                        {
                            IDataPageOut.append("\r\t\t<TR>");
                            for (int j=0;j<width;j++)
                            {
                                // Each cell is escaped so that angle brackets in the data show
                                // literally.
                                IDataPageOut.append(
                                    "\r\t\t\t<TD class="+rw+"-l>"+
                                    replaceAngleBrackets(strTable[i][j])+"</TD>");
                            }
                            IDataPageOut.append("\r\t\t</TR>");
                        }
                        IDataPageOut.append("\r\t</TABLE></DIV></TD>");
                        IDataPageOut.append("\r</TR>");
                        IDataPageOut.append("\r</FORM>");
                    }
                    else
                    {
                        IDataPageOut.append("\r\t<TR><td class="+rw+"-l>");
                        IDataPageOut.append("<IMG src=\"images/tree_blank"+
                            ".gif\">");
                        IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                    
                        IDataPageOut.append("<TD class="+rw+
                            "-l></TD></TR>");
                    }
                    viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                    return;
                }
                else
                {
                    String[] strArr = IDataUtil.getStringArray(
                    plCursor);
                
                    if (strArr != null)
                    {
                        /*********************************************************
                        *Build the String Array
                        *********************************************************/
                        Debug.logDebugPlus( 6, 0, 119, "  displaying string array" );
                    
                        int len = strArr.length;
                        if (len > 0)
                        {
                            StringBuffer strKey = 
                                new StringBuffer(
                                plCursor.getKey() 
                                );
                                
                            IDataPageOut.append("\r<!-- string array"+
                                " -- "+rw+" -->");
                                
                            IDataPageOut.append(
                                "\r<FORM ACTION=\""+
                                EDIT_PAGE+"\" METHOD=\"POST\">");
                            
                            IDataPageOut.append("\r<TR>");
                            
                            // The key cell spans all elements, so each later element adds a single
                            // cell.
                            IDataPageOut.append("\r\t<td class="+rw+
                                "-l rowspan="+
                                len+" valign=top><IMG src=\"images/"+
                                "tree_blank.gif\">"+"&nbsp;"+
                                strKey+"</TD>");
                                
                            IDataPageOut.append("\r\t<td class="+rw+
                                "-l>");
                            // Array elements are written as escaped text instead of inputs.
                            IDataPageOut.append("\r\t\t&nbsp;"+
                                replaceAngleBrackets(strArr[0]));
                            IDataPageOut.append("\r\t</TD>");
                        
                            IDataPageOut.append("\r</TR>");
                            
                            for (int i=1; i<len; i++)
                            {
                                oddRow = !oddRow;
                                rw = oddRow ? "oddrow" : "evenrow";
                                IDataPageOut.append(
                                    "\r\t<TR><td class="+rw+
                                    "-l>");
                                IDataPageOut.append(
                                    "\r\t\t&nbsp;"+
                                    replaceAngleBrackets(strArr[i])+"</TD></TR>");
                            }                        
                                
                            IDataPageOut.append("\r</FORM>");
                            }
                        else 
                        {
                            IDataPageOut.append("\r\t<TR><td class="+rw+
                                "-l>");
                            IDataPageOut.append("<IMG src=\"images/tree_blank"+
                                ".gif\">");
                            IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                    
                            IDataPageOut.append("<TD class="+rw+
                                "-l></TD></TR>");
                        }
                        viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                        return;
                    }
                    else                    
                    {
                        // Numbers, booleans and other simple values have no branch of their own in
                        // view mode, so they arrive at this check along with strings.
                        String strVar = IDataUtil.getString( plCursor );
                        if (strVar != null)
                        {
                        /*********************************************************
                         *Get the string
                        *********************************************************/
                        Debug.logDebugPlus( 6, 0, 119, "  displaying string <"+strVar+">" );
                    
                        IDataPageOut.append(
                            "\r<!-- string"+" -- "+rw+" -->");
                        IDataPageOut.append(
                            "\r<TR><FORM ACTION=\""+
                            EDIT_PAGE+"\" METHOD=\"POST\">");
                        
                        IDataPageOut.append(
                            "\r\t<td class="+rw+
                            "-l>");
                        IDataPageOut.append("<IMG src=\"images/tree_blank"+
                            ".gif\">");
                        IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                    
                        IDataPageOut.append(
                            "\r\t<td class="+rw+
                            "-l>");
                        // The string is shown escaped. Line breaks are not turned into <br> here,
                        // so the browser displays them as ordinary whitespace.
                        IDataPageOut.append(
                            "\r\t\t&nbsp;"+
                            replaceAngleBrackets(strVar));
                        IDataPageOut.append(
                            "\r\t</TD>");
                        IDataPageOut.append(
                            "\r</FORM></TR>");
                        
                        viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
                        return;
                        }
                        else 
                        {
                            /*********************************************************
                             * Unknown object - doesn't match any of the above
                             *********************************************************/
                            Debug.logDebugPlus( 6, 0, 119, "no type match - don't show data" );
                            IDataPageOut.append("\r\t<TR><td class="+rw+
                                "-l>");
                            IDataPageOut.append("<IMG src=\"images/tree_blank"+
                                ".gif\">");
                            IDataPageOut.append("&nbsp;"+plCursor.getKey()+"</TD>");
                        
                            IDataPageOut.append("<TD class="+rw+
                                "-l></TD></TR>");
                        }
                    }
                }
            }
            // This call is reached only after the row for an unrecognised value. Every other
            // branch recurses and returns on its own.
            viewNextElement( plCursor, recName, !oddRow, bookmark, IDataPageOut );
            return;
        }
    }
}
