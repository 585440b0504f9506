/*
 * Records monitoring data for integration processes through two channels. Process models, step and
 * field definitions, process instances and errors are written directly through one shared
 * ProcessAccess. Step-instance and custom-field records are published as audit records through the
 * current audit runtime, and logAssoc publishes association records the same way. Most pipeline
 * services follow the same path: read named inputs from the IData pipeline with a cursor, trim and
 * validate them for presence, forbidden characters and length, call initialize() so the
 * ProcessAccess exists, check that the referenced model, step or instance exists, then write or
 * publish and put "result" ("success" or "failure") back into the pipeline. Audit publishing
 * always ends in log(), which stamps schema fields and a timestamp. Callers first swap the
 * runtime's context stack for the instance id and restore it in a finally block.
 */
package pub.monitor;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonMessages;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.util.text.UUID;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Holds only static members, so every service shares the single ProcessAccess in _pa and the
 * constants below.
 */
public final class integrationProcessLogging
{
   /**
    * Null until the first initialize() call, which creates it once; every service that reads or
    * writes the database calls initialize() first and then uses this shared instance.
    */
   public static ProcessAccess _pa = null;
   
   /**
    * Integer tracking flags 0 and 1; createProcessMetadata passes a literal Integer 0 as
    * trackingEnabled, the same value as TRACKDISABLED.
    */
   public static int TRACKDISABLED = 0;
   /**
    * Value 1 is the counterpart of TRACKDISABLED for the tracking flag of a process definition.
    */
   public static int TRACKENABLED = 1;
   
   /**
    * Record types for various WmProcess audit records 
    */
    public static final String RECTYPE_PROCESS =
    "com.wm.monitor.util.schema.ProcessRecordType";
    /**
     * Stored as AuditRecordType in the step records that createStepInstance and
     * updateStepInstanceStatus publish.
     */
    public static final String RECTYPE_PROCESSSTEP =
    "com.wm.app.prt.audit.schema.ProcessStepRecordType";
    /**
     * Stored as AuditRecordType by logAssoc, whose record links a process id to an external id.
     */
    public static final String RECTYPE_PROCESSASSOC =
    "com.wm.app.prt.audit.schema.ProcessAssocRecordType";
    /**
     * Stored as AuditRecordType by createLoggedFieldInstance for records carrying one logged field
     * value.
     */
    public static final String RECTYPE_CUSTOMPROCESSDATA =
    "com.wm.app.prt.audit.schema.CustomProcessDataRecordType";
    
    
    /**
     * ProcessInstance and ProcessStep Status Codes/Definitions
     */
    
    // Statuses
    // Common process statuses
    public static final Integer STARTED             = new Integer (0x01);
    /**
     * The statuses are distinct single-bit values: 1, 2, 4, 8, 16, 64, 512, 1024 and 2048. STARTED
     * and WAITING are the two whose int values are passed as the status filter when step instances
     * are looked up.
     */
    public static final Integer WAITING             = new Integer (0x10);
    public static final Integer EXPIRED             = new Integer (0x40);
    public static final Integer FAILED              = new Integer (0x04);
    public static final Integer RETRY_LIMIT         = new Integer (0x200);
    public static final Integer ENDED               = new Integer (0x02);
    public static final Integer CANCELLED           = new Integer (0x400);
    public static final Integer SUSPENDED           = new Integer (0x08);
    public static final Integer RESUMED           = new Integer (0x0800);
        
   /**
    * Passed as the source name to AuditException and to every MonitorUtil.rethrow call, together
    * with the name of the method that failed.
    */
   private static final String CLASS = "pub.monitor.integrationProcessMonitoring";
   
   /**
    * Initialize the Module.
    */
   public static final void initialize()
   {
    // Lazy creation: the first call builds the ProcessAccess and later calls reuse it.
    if (_pa == null)
            _pa = new ProcessAccess();
    
   }
   
   /**
    * Generates a new unique id.   
    * 
    * @return The newly-generated unique id.
    */
   public static String newUniqueId()
   {
      // Asks the audit runtime for a context id. Getting the runtime through getRuntime() also
      // pushes a new context on it as a side effect.
      try
      {
         IAuditRuntime ar = getRuntime();
         return (ar.generateContextId());
      }
      catch (AuditException e)
      {
         // fall back to a locally generated id
         Debug.logError(137, 119,e.toString());
         // Only an AuditException leads here, for example when neither the invoke state nor
         // AuditLogManager has a runtime; the caller still gets an id, generated locally by
         // UUID.generate().
         return (UUID.generate());
      }
   }
   
   /**
    * Returns the audit runtime of the current invoke state, or the
    * audit log manager's runtime if the invoke state has none.
    * A new context is pushed on the returned runtime and the runtime
    * is stored in the current invoke state.
    * 
    * @return The audit runtime.
    * @exception AuditException Could not access the audit runtime.     
    */
   public static IAuditRuntime getRuntime()
      throws AuditException
   {
      // The current invoke state can be null, for example on a thread not running a service; the
      // runtime is then taken from AuditLogManager alone.
      InvokeState is = InvokeState.getCurrentState();
      IAuditRuntime ar = (is == null) ? null :
         is.getAuditRuntime();
      if (ar == null)
      {
         // Fallback used when there is no invoke state or the invoke state holds no runtime.
         ar = AuditLogManager.getAuditRuntime();
         if (ar == null)
         {
            // Neither source has a runtime: the error is logged and thrown, so callers such as
            // newUniqueId and log see an AuditException.
            AuditException ae = new AuditException(
               "Audit Runtime not available", CLASS);
            Debug.logError(138, 119,ae.toString());
            throw ae;
         }
      }
      // Every call pushes a context, so repeated calls add to the runtime's context stack. Callers
      // that publish under a specific instance replace the whole stack afterwards with
      // setContextStack.
      ar.pushContext();
      // store the audit runtime in the invoke state
      
      if (is != null)
         is.setAuditRuntime(ar);
      // The same runtime object is stored back into the invoke state, so later calls on this
      // thread find it there instead of asking AuditLogManager.
      return (ar);
   }
   
   
   /**
    * Publishes an audit record.
    * 
    * @param d The record to audit.
    */
   public static void log(IData d) throws ServiceException
   {
      // Schema name and version are added with insertAfter without checking for existing entries.
      // The timestamp is added only when the record has none.
      IDataCursor cur = d.getCursor();
      cur.insertAfter("AuditSchemaName", "wMProcess");
      cur.insertAfter("AuditSchemaVersion", new Integer (1));
      // first() returns false when no AuditTimestamp is present. A record from logAssoc with
      // settime true already carries its timestamp, and that earlier value is kept.
      if(!cur.first("AuditTimestamp"))
         cur.insertAfter("AuditTimestamp", new Long(System.currentTimeMillis()));
      // The cursor is released before publishing; the record itself is still used below.
      cur.destroy();
      try 
      {
         // log() fetches the runtime itself, so getRuntime() pushes one more context on whatever
         // stack the caller has just set.
         IAuditRuntime ar = getRuntime();
         // Guards a null or empty context stack by pushing a context before publishing the record.
         if(ar.getContextStack() == null
                        || ar.getContextStack().length == 0)
                ar.pushContext();
         ar.publishAudit(d);
      }
      catch (Exception ae) 
      {
          // Any exception from fetching the runtime or publishing is logged twice, once with the
          // full record text, then printed and handed to MonitorUtil.rethrow with this class and
          // "log".
          Debug.logError(140, 119,ae.toString());
          Debug.logError(140, 119, "Error publishing: "+d.toString());
          ae.printStackTrace();
          MonitorUtil.rethrow(ae, CLASS, "log");
      }   
   }

   /**
    * Publishes one association record tying process id pid to external id cid. Neither value is
    * trimmed or validated here. With settime true the record's timestamp is set one millisecond
    * before the current time, and log() keeps it because a timestamp is already present.
    */
   public static void logAssoc(String pid, String cid, boolean settime) throws ServiceException
   {
        IData entry = IDataFactory.create();
        IDataCursor cur = entry.getCursor();

        IAuditRuntime ar = null;

        // The audit runtime must be available: an exception from getRuntime() is discarded here,
        // and ar stays null for the calls that follow.
        try { ar = getRuntime(); } catch (Exception e) {}

        // The current context stack is saved and replaced by the process id alone, so the
        // association record is published under that process. It is put back after publishing,
        // also when log() throws.
        String[] contextID = ar.getContextStack();
        String[] tempContext = { pid };
        ar.setContextStack(tempContext);
            
        // build _process assoc_ entry
                
        cur.insertAfter("AuditRecordType", RECTYPE_PROCESSASSOC);
        // The external id goes in as given, next to the AuditRecordType entry.
        cur.insertAfter("ExternalID", cid);
        // When settime is false no timestamp is added, and log() stamps the current time.
        if (settime)
            cur.insertAfter("AuditTimestamp", new Long(System.currentTimeMillis() - 1));
        cur.destroy();
            
        // publish _process assoc_ entry
        try {
            log(entry);
        } finally {
            ar.setContextStack(contextID);
        }
   }     
   
   /**
    * Puts a fresh id under "processInstanceID" in the pipeline. It comes from the audit runtime's
    * context id or, when that fails, from UUID.generate(). insertAfter adds the key without
    * checking whether the pipeline already has one.
    */
   public static final void generateProcessInstanceID(
      IData pipeline)
   throws ServiceException
   {
      try
      {
         String processInstanceID = newUniqueId();

         IDataCursor cursor = pipeline.getCursor();
         cursor.insertAfter("processInstanceID", processInstanceID);

         cursor.destroy();
      }
      catch (Exception e)
      {
         Debug.logError(137, 119,e.toString());
         // Reached for exceptions other than AuditException, since newUniqueId already handles
         // those by falling back to UUID.
         MonitorUtil.rethrow(e, CLASS, "generateProcessInstanceID");
      }
   }
   
   /**
    * Create process instance with the status "Started".
    * 
    * @param processKey The identifier of the process model
    * @param processInstanceID The unique identifier for an instance of a process model
   */
   public static final void createProcessInstance(
      IData pipeline)
   throws ServiceException
   {
      // Validates processInstanceID and processKey and checks that the process model exists. It
      // then writes a new instance row with the status converted from "Started".
      try
      {
         IDataCursor cursor = pipeline.getCursor();

         // first() returns false when the key is absent, which yields the "required input missing"
         // error. A value that is present but not a String fails the cast and goes to the catch
         // block below.
         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
         String processInstanceID = (String)cursor.getValue();
            
         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         String processKey = (String)cursor.getValue();

         // trim() runs before the emptiness checks, so an all-blank value such as "   " becomes ""
         // and is rejected as missing. A null value fails here with an exception that the catch
         // block handles.
         processInstanceID = processInstanceID.trim();
         processKey = processKey.trim();

         if (processKey == null || processKey.length()==0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         // The second argument lists forbidden characters. For process keys it includes '-' and
         // space but not '_' or '/', so "order_flow" passes and "order-flow" is rejected.
         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});

         // The length limit is the one MonitorUtil applies for the name given, "processKey" here
         // and "instanceID" for the instance id.
         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (processInstanceID == null || processInstanceID.length()==0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
         
         // The instance-id set differs from the key set: it forbids '_' and '/' but allows '-', so
         // "a1b2-c3d4" passes while "a1b2_c3d4" is rejected.
         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processInstanceID:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processInstanceID"} );

         // A failure to create ProcessAccess is logged as critical and turned into a
         // MonitorException, which the outer catch then reports as a failure.
         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
            
         // Lookups use the JVM default locale, not the locale of the calling service.
         Locale locale = Locale.getDefault() ;
            
         // The process model must already be defined, normally through createProcessMetadata; zero
         // rows gives the noProcessKey error.
         BasicList bl = _pa.getProcessModel( processKey, locale );
         int rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noProcessKey", "MON", new Object[] {processKey});

         String status = "Started";
         Integer processStatus = null;

         // The status name is converted by MonitorUtil, and only the first element of the returned
         // array is used.
         int[] statusSet = MonitorUtil.convertProcessStatus( new String[] { status } );
         int statusInt = statusSet[0];
         processStatus = new Integer(statusInt);  

         // The cursor is released only on this success path, before the database write.
         cursor.destroy();
         // A new instance row is written with the key and converted status. The instance id is not
         // checked for an existing row before this write.
         _pa.writeToDatabase(processInstanceID, processKey, processStatus);
         ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Validation errors thrown above land here too. "result" is set to "failure" in the
         // pipeline before the exception is passed on, so a caller that inspects the pipeline sees
         // the outcome.
         Debug.logError(139, 119,e.toString());
         e.printStackTrace();
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createProcessInstance");
      }
   }

   /**
    * Update process instance status.
   */
   
   public static final void updateProcessInstanceStatus(
      IData pipeline)
   throws ServiceException
   {
      // Like createProcessInstance, but also requires "status" and an existing instance row, then
      // updates that row with the converted status. The status string is neither trimmed nor
      // checked for characters; it goes straight to MonitorUtil.convertProcessStatus.
      try
      {
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
         String processInstanceID = (String)cursor.getValue();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         String processKey = (String)cursor.getValue();

        if (!cursor.first("status"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"status"} );
         String status = (String)cursor.getValue();
         
         processInstanceID = processInstanceID.trim();
         processKey = processKey.trim();
         
         if (processKey == null || processKey.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (processInstanceID == null || processInstanceID.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );

         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processInstanceID:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processInstanceID"} );

         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
            
         Locale locale = Locale.getDefault() ;

         // The model is checked first, so an unknown key reports noProcessKey even when the
         // instance id is also unknown.
         BasicList bl = _pa.getProcessModel( processKey, locale );
         int rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noProcessKey", "MON", new Object[] {processKey});
         
         // The instance is looked up by id alone, so this check does not confirm that it belongs
         // to processKey; createStepInstance does that check through getModelIDForInstance.
         bl = _pa.getProcessInstance( processInstanceID, locale );
         rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noInstanceID", "MON", new Object[] {processInstanceID});
         
         Integer processStatus = null;

         // Only the first element of the converted array is used.
         int[] statusSet = MonitorUtil.convertProcessStatus( new String[] { status } );
         int statusInt = statusSet[0];
         processStatus = new Integer(statusInt);  

         cursor.destroy();
         // Updates the existing instance row found above with the new status.
         _pa.updateDatabase(processInstanceID, processKey, processStatus);
         ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on, as the other services do.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "updateProcessInstanceStatus");
      }
   }
   
   
   /**
    * Create process metadata.
    *     
    * @param processLabel The name of the process model
    * @param processKey The identifier of the process model
    */
   public static final void createProcessMetadata(
      IData pipeline)
   throws ServiceException
   {
      // Defines a process model from processLabel and processKey. The remaining definition fields
      // are fixed: deployment version 1, type 4, single stop 1, stop count 1, enabled 0, tracking
      // 0 and tool version 3, with no path or description.
      try
      {
         Integer deploymentversion = new Integer(1);
         Integer type = new Integer( 4 );
         String processpath = null;
         String description = null;
         String createdby = null;
         Integer singlestop = new Integer( 1 );
         // The deployment time is the current time of this call.
         Timestamp deploymentTime = new Timestamp( System.currentTimeMillis() );
         Integer stopcount = new Integer( 1 );
         Integer enabled = new Integer( 0 );
         Integer trackingEnabled = new Integer( 0 );
         Integer toolVersion = new Integer( 3 );

         String processLabel = null;
         String processKey = null;
         
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("processLabel"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processLabel"} );
         
         processLabel = (String)cursor.getValue();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         processKey = (String)cursor.getValue();

         processLabel = processLabel.trim();
         processKey = processKey.trim();
         
         // The key's length is checked here before its characters, unlike the instance services.
         // The only effect of that order is which error is reported when both checks fail.
         if (processKey == null || processKey.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});

         if (processLabel == null || processLabel.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processLabel"} );
         
         if (!MonitorUtil.isLengthOK(processLabel, "processLabel"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processLabel"} );

         // Labels have a shorter forbidden set than keys: spaces, commas, periods, hyphens,
         // underscores and parentheses are allowed, so "Order Entry (v2)" passes.
         if (MonitorUtil.hasInvalidCharacters(processLabel, "?#@!%*:$/\\`;~+=|{}<>\""))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processLabel:  "+MonitorUtil.INVALIDCHAR});
         
         cursor.destroy();
         // createdby is the name of the user running the current service.
         createdby = Service.getUser().getName();
         
         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
         
         // The boolean return decides the "result" value: false gives "failure" without an
         // exception.
         boolean status = _pa.setProcessDefinition(
               processKey, 
               deploymentversion,
               type,
               processLabel,
               processpath,
               description,
               createdby,
               singlestop,
               deploymentTime,
               stopcount,
               enabled,
               toolVersion,
               trackingEnabled);
         if (status)
            ValuesEmulator.put( pipeline, "result", "success" );
         else
            ValuesEmulator.put( pipeline, "result", "failure" );
         
         // Runs after both outcomes of setProcessDefinition, so the cached process labels are
         // refreshed even when the definition was not stored.
         DbUtil.refreshProcessLabels();
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createProcessMetadata");
      }
   }
   
   /**
    * Create step metadata.
    * 
    * @param stepLabel The name of the step
    * @param stepID The identifier of the step
    * @param processKey The identifier of the process model
    */
   public static final void createStepMetadata(IData pipeline)
      throws ServiceException
   {
      // Defines a step of an existing process model. The remaining step fields are fixed:
      // deployment version 1, type 1, neither start nor stop, icon position 0,15 with size 15x15,
      // server " " and no component, subprocess, inline or reference step.
      try
      {
         Integer deploymentversion = new Integer(1);
         Integer type = new Integer( 1 );
         String description = null;
         Integer isStart = new Integer( 0 );
         Integer isStop = new Integer( 0 );
         Integer iconX = new Integer( 0 );
         Integer iconY = new Integer( 15 );
         Integer iconWidth = new Integer( 15 );
         Integer iconHeight = new Integer( 15 );
         String server = " ";
         String component = null;
         String subprocessKey = null;
         String inlineStepID = null;
         
         String refStepID = null;
         String processKey = null;
         
         String stepID = null;
         String stepLabel = null;
         
         IDataCursor cursor = pipeline.getCursor();
         
         
         if (!cursor.first("stepLabel"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepLabel"} );
         stepLabel = (String)cursor.getValue();
        
         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         stepID = (String)cursor.getValue(); 
         
         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         processKey = (String)cursor.getValue();
         
         // All three inputs are trimmed before any check, so blank values count as missing.
         stepLabel = stepLabel.trim();
         stepID = stepID.trim();
         processKey = processKey.trim();

         if (processKey == null || processKey.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});

         if (stepID == null || stepID.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         
         if (!MonitorUtil.isLengthOK(stepID, "stepID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepID"} );

         // Step ids forbid '-', '_' and '/' as well as the characters keys forbid, so "step1"
         // passes while "step-1" and "step_1" are rejected.
         if (MonitorUtil.hasInvalidCharacters(stepID, ",.[]-_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepID:  "+MonitorUtil.INVALIDCHAR});

         if (stepLabel == null || stepLabel.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepLabel"} );
         
         if (!MonitorUtil.isLengthOK(stepLabel, "stepLabel"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepLabel"} );

         // Step labels allow spaces, commas, periods, quotes and parentheses, so "Check credit
         // (manual)" passes.
         if (MonitorUtil.hasInvalidCharacters(stepLabel, "?#@!%*:$/\\`;~+=|{}<>"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepLabel:  "+MonitorUtil.INVALIDCHAR});
         
         
         cursor.destroy();
         
         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
        
         // The step can only be attached to a model that createProcessMetadata has already
         // defined; zero rows gives noProcessKey.
         BasicList bl = _pa.getProcessModel( processKey , Locale.getDefault() );
         int rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noProcessKey", "MON", new Object[] {processKey});
          
            boolean status = _pa.setStepDefinition(
               processKey, 
               deploymentversion,
               stepID,
               stepLabel,
               type,
               description,
               isStart,
               isStop,
               iconX,
               iconY,
               iconWidth,
               iconHeight,
               server,
               component,
               subprocessKey,
               inlineStepID,
               refStepID);
         // A false return from setStepDefinition is reported only through "result", not as an
         // exception.
         if (status)
            ValuesEmulator.put( pipeline, "result", "success" );
         else
            ValuesEmulator.put( pipeline, "result", "failure" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         
         ValuesEmulator.put( pipeline, "result", "failure" );
         
         MonitorUtil.rethrow(e, CLASS, "createStepMetadata");
      }
   }
   
   /**
    * Create step instance with the status "Started".
    * 
    * @param processKey
    * @param processInstanceID
    * @param stepID
    * @param stepIteration Optional, defaults to "1"
   */
   public static final void createStepInstance(
      IData pipeline)
   throws ServiceException
   {
      // Checks that the step is defined for the model and that the instance belongs to that model.
      // It then publishes a step record with the status converted from "Started" under the
      // instance's context.
      try
      {
         // The server id has the form "host:port", built from the server name and the port of the
         // current request.
         String serverID = ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
         String processInstanceID = (String)cursor.getValue();
            
         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         String stepID = (String)cursor.getValue();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         String processKey = (String)cursor.getValue();
         
         // stepIteration is optional; the return value of first() is not checked before the value
         // is read.
         cursor.first("stepIteration");
         String stepIteration = (String)cursor.getValue();



         processInstanceID = processInstanceID.trim();
         stepID = stepID.trim();
         // Only a non-null iteration is trimmed; a null or empty one becomes "1" further down.
         if (stepIteration != null)
            stepIteration = stepIteration.trim();
         processKey = processKey.trim();

         
         if (processKey == null || processKey.length()==0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});
         
         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (processInstanceID == null || processInstanceID.length()==0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
            
         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processInstanceID:  "+MonitorUtil.INVALIDCHAR});
      
         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processInstanceID"} );

         if (stepID == null || stepID.length() == 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         
         if (MonitorUtil.hasInvalidCharacters(stepID, ",.[]-_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepID:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(stepID, "stepID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepID"} );
         
         // The default iteration "1" also fills the StepIteration entry of the published record.
         if (stepIteration == null || stepIteration.length() == 0){

            stepIteration = "1";
         }
         
        try 
        {
           initialize();
        } 
        catch (Exception e) 
        {
           Debug.logCritical(1, 119);
           throw new MonitorException(e.toString());
        }
     
        // The step must be defined for this model; zero rows gives noStepID with both key and step
        // id as arguments.
        BasicList bl = _pa.getProcessStep(processKey, stepID, Locale.getDefault());
        int rowCnt = bl.getRowCount();

        if (rowCnt <= 0)
           throw new ServiceException(MonMessages.class, "pm.noStepID", "MON", 
              new Object[] {processKey, stepID});       
          
        boolean found = false;
        // An instance can map to several model ids, and processKey must be one of them. For
        // example, models {"A", "B"} with key "B" passes, while key "C" gives noInstanceID. A null
        // or empty array gives the same error.
        String models[] = _pa.getModelIDForInstance(processInstanceID);
            
        if(models == null || models.length < 1)
            throw new ServiceException(MonMessages.class, "pm.noInstanceID", "MON", new Object[] {processInstanceID});
        
        for(int i = 0; i < models.length; i++)
            if(processKey.equals(models[i]))
                found = true;
        
        if(!found)
            throw new ServiceException(MonMessages.class, "pm.noInstanceID", "MON", new Object[] {processInstanceID});
        

            
         String status = "Started";
         Integer stepStatus = null;

         int[] statusSet = MonitorUtil.convertProcessStatus( new String[] { status } );
         int statusInt = statusSet[0];
         stepStatus = new Integer(statusInt);  

         cursor.destroy();

         
         // The record carries fixed values "1" for InstanceIteration and System and "0" for
         // PipelineFlag. Unlike the update record, it has no ProcessKey entry.
         IData entry = IDataFactory.create();
         IDataCursor cur = entry.getCursor();

         cur.insertAfter("AuditRecordType", RECTYPE_PROCESSSTEP);
         cur.insertAfter("InstanceID", processInstanceID);
         cur.insertAfter("StepID", stepID);
         cur.insertAfter("Status", stepStatus);
         cur.insertAfter("InstanceIteration", "1");
         cur.insertAfter("StepIteration", stepIteration);
         cur.insertAfter("System", "1");
         cur.insertAfter("ServerID", serverID);
         cur.insertAfter("PipelineFlag", "0");
         cur.destroy();
         
         // getRuntime() pushes a context before the stack is saved, so the stack restored in the
         // finally block includes that pushed context.
         IAuditRuntime ar = getRuntime();
         // The caller's context stack is saved and replaced by the instance id while the step
         // record is published, then put back, also when log() throws.
         String[] contextID = ar.getContextStack();                     
         String[] tempContext = { processInstanceID };
         ar.setContextStack(tempContext);            
         try {
            log(entry);
         } finally {
            ar.setContextStack(contextID);
         }

         // "success" is set only after log() returns. A publishing failure passes through the
         // finally block and is then reported as a failure by the catch block.
         ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createStepInstance");
      }
   }
   
   /**
    * Update step instance.
    * 
    * @param stepID The step to update
    * @param processInstanceID The process instance to update
    * @param processKey The process key to update
    * @param status The status to change to
   */
   public static final void updateStepInstanceStatus(
      IData pipeline)
   throws ServiceException
   {
      // Publishes a step record with a new status for a step instance that is currently open.
      // Unlike createStepInstance, it does not check the step definition or the instance's model;
      // it only looks up the step instance itself.
      try
      {
         String serverID = ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
            
         String stepID = (String)cursor.getValue();

         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
          String processInstanceID = (String)cursor.getValue();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
          String processKey = (String)cursor.getValue();

         if (!cursor.first("status"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"status"} );
          String status = (String)cursor.getValue();
          
          // Optional like in createStepInstance; a null or empty value becomes "1".
          cursor.first("stepIteration");
          String stepIteration = (String)cursor.getValue();
            
         processInstanceID = processInstanceID.trim();
         stepID = stepID.trim();
         if (stepIteration != null)
            stepIteration = stepIteration.trim();
         processKey = processKey.trim();
         
         if (processKey == null || processKey.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});
         
         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (processInstanceID == null || processInstanceID.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
            
         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processInstanceID:  "+MonitorUtil.INVALIDCHAR});
      
         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processInstanceID"} );

         if (stepID == null || stepID.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         
         if (MonitorUtil.hasInvalidCharacters(stepID, ",.[]-_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepID:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(stepID, "stepID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepID"} );
         
         if (stepIteration == null || stepIteration.length() == 0)
         {
            stepIteration = "1";
         }

         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
                 
         // Only step instances whose status is STARTED or WAITING match. A step that has already
         // ended, failed or been cancelled is not found and gives noStepInstanceID.
         int[] sts = new int[] {STARTED.intValue(), WAITING.intValue()};
         //Retrieve/get the step details associated with an instance/process instance
         BasicList bl = _pa.getStepDetail(processInstanceID, 1, stepID, Integer.parseInt(stepIteration), sts, Locale.getDefault());

         // Integer.parseInt above needs a numeric iteration: "two" throws NumberFormatException,
         // which the catch block reports as a failure.
         int rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noStepInstanceID", "MON", 
               new Object[] {processInstanceID, stepID});
         
         Integer processStatus = null;

         // The new status string is neither trimmed nor checked for characters before conversion;
         // only the first element of the result is used.
         int[] statusSet = MonitorUtil.convertProcessStatus( new String[] { status } );
         int statusInt = statusSet[0];
         processStatus = new Integer(statusInt);  

         cursor.destroy();
            
         IData entry = IDataFactory.create();
         IDataCursor cur = entry.getCursor();

         // Same layout as the record from createStepInstance, plus a ProcessKey entry.
         cur.insertAfter("AuditRecordType", RECTYPE_PROCESSSTEP);
         cur.insertAfter("InstanceID", processInstanceID);
         cur.insertAfter("StepID", stepID);
         cur.insertAfter("ProcessKey", processKey);
         cur.insertAfter("Status", processStatus);
         cur.insertAfter("InstanceIteration", "1");
         cur.insertAfter("StepIteration", stepIteration);
         cur.insertAfter("System", "1");
         cur.insertAfter("ServerID", serverID);
         cur.insertAfter("PipelineFlag", "0");
        
         
         cur.destroy();

         // The caller's context stack is saved and replaced by the instance id alone while the
         // record is published, and restored in the finally block even when log() throws.
         IAuditRuntime ar = getRuntime();
         String[] contextID = ar.getContextStack();                     
         String[] tempContext = { processInstanceID };
         ar.setContextStack(tempContext);            
         try {
            log(entry);
         } finally {
            ar.setContextStack(contextID);
         }

         ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "updateStepInstanceStatus");
      }
   }

   /**
    * Create logged field metadata.
    *             
    * @param stepID
    * @param processKey
    * @param documentType
    * @param fieldName
    * @param fieldAlias (display name)
    * @param fieldType
   */
   public static final void createLoggedFieldMetadata(
      IData pipeline)
   throws ServiceException
   {
      // Defines one logged field for a step of an existing model, from six required inputs. The
      // field is stored with type 1 and deployment version 1, and the document name is derived
      // from the document type.
      try
      {
         String processKey = null;
         String stepID = null;
         String documentType = null;
         String fieldName = null;
         String fieldAlias = null;
         String fieldType = null;
         
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         stepID = (String)cursor.getValue();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         processKey = (String)cursor.getValue();
         
         if (!cursor.first("documentType"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"documentType"} );
         documentType = (String)cursor.getValue();

         if (!cursor.first("fieldName"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldName"} );
         fieldName = (String)cursor.getValue();
        
         if (!cursor.first("fieldAlias"))
           throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldAlias"} );
          fieldAlias = (String)cursor.getValue();
          
          if (!cursor.first("fieldType"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldType"} );
          
          // fieldType is required but is neither trimmed nor validated; it is passed on exactly as
          // read.
          fieldType = (String)cursor.getValue();
         
         stepID = stepID.trim();
         processKey = processKey.trim();
         documentType = documentType.trim();
         fieldName = fieldName.trim();
         fieldAlias = fieldAlias.trim();
         
         if (processKey == null || processKey.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         
         if (!MonitorUtil.isLengthOK(processKey, "processKey"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processKey"} );

         if (MonitorUtil.hasInvalidCharacters(processKey, ",.[]-^&()?#@!%*:$\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processKey:  "+MonitorUtil.INVALIDCHAR});

         if (stepID == null || stepID.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         
         if (!MonitorUtil.isLengthOK(stepID, "stepID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepID"} );

         if (MonitorUtil.hasInvalidCharacters(stepID, ",.[]-_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepID:  "+MonitorUtil.INVALIDCHAR});

         if (documentType == null || documentType.length() <= 0 )
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"documentType"} );
         
         if (!MonitorUtil.isLengthOK(documentType, "documentType"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"documentType"} );

         // Document types may contain ':' and '.', so a namespaced name such as "pkg.docs:Order"
         // passes, but '-', '_' and spaces do not.
         if (MonitorUtil.hasInvalidCharacters(documentType, ",-_^&()?#@!%*$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"documentType:  "+MonitorUtil.INVALIDCHAR});
         
         if (fieldName == null || fieldName.length() <= 0 )
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldName"} );
         
         if (!MonitorUtil.isLengthOK(fieldName, "fieldName"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"fieldName"} );

         // Field names forbid '.', '-' and '_' but allow ':' and brackets, so "items[0]" passes.
         if (MonitorUtil.hasInvalidCharacters(fieldName, ",.-_^&()?#@!%*$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"fieldName:  "+MonitorUtil.INVALIDCHAR});
         
         if (fieldAlias == null || fieldAlias.length() <= 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldAlias"} );
         
         if (!MonitorUtil.isLengthOK(fieldAlias, "fieldAlias"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"fieldAlias"} );

         // Aliases are display names: spaces, periods and apostrophes are allowed, so "Order
         // Total" passes.
         if (MonitorUtil.hasInvalidCharacters(fieldAlias, ",-_^&()?#@!%*$/\\`;~+=|{}<>\""))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"fieldAlias:  "+MonitorUtil.INVALIDCHAR});
         
         cursor.destroy();
         
         try 
         {
            initialize();
         } 
         catch (Exception e) 
         {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
         }
         
         // The field can only be defined on a step that already exists for the model; zero rows
         // gives noStepID.
         BasicList bl = _pa.getProcessStep(processKey, stepID, Locale.getDefault());
         int rowCnt = bl.getRowCount();

         if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noStepID", "MON", 
               new Object[] {processKey, stepID});         

         Integer type = new Integer(1);
         Integer deploymentVersion = new Integer(1);
         
         // document name is the part after the last ':'
         String documentName = documentType.substring(documentType.lastIndexOf(':')+1);

         // For example, documentType "pkg.docs:Order" gives documentName "Order". With no ':' at
         // all, lastIndexOf returns -1, substring(0) applies, and the whole type is used.
         boolean status = _pa.setCustomFieldDefinition(
                  processKey,
                  deploymentVersion,
                  stepID,
                  documentType,
                  documentName,
                  fieldAlias,
                  fieldName,
                  fieldType,
                  type);

         // A false return is reported only through "result", not as an exception.
         if (status)
            ValuesEmulator.put( pipeline, "result", "success" );
         else
            ValuesEmulator.put( pipeline, "result", "failure" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createLoggedFieldMetadata");
      }
   }
   /**
    * 
    * Create logged field instance. The field instance is stored at a document level.
    * 
    * @param stepID The step instance to update
    * @param processInstanceID The process instance to update
    * @param processKey The process key to update
    * @param documentName The name of the document containing the field
    * @param fieldName The name of the field
    * @param fieldValue
   */
   public static final void createLoggedFieldInstance(
      IData pipeline)
   throws ServiceException
   {
      // Publishes one value of a defined logged field for an open step instance. The value goes in
      // a one-element Fields array inside a custom-data audit record. The field definition is
      // looked up at the deployment version recorded for the instance.
      try
      {
         String processKey = null;
         String processInstanceID = null;
         String stepID = null;
         String documentName = null;
         String fieldName = null;
         Object fieldValue = null;
         String stringValue = null;
         String numberValue = null;
         String dateValue = null;
         Timestamp dateValueTimestamp = null;
         
         
         IDataCursor cursor = pipeline.getCursor();

         if (!cursor.first("processKey"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processKey"} );
         // processKey is required but is neither trimmed nor validated; it is used only to find
         // the field definition.
         processKey = (String)cursor.getValue();
         
         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
         processInstanceID = (String)cursor.getValue();

         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         stepID = (String)cursor.getValue();

         if (!cursor.first("fieldName"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldName"} );
         fieldName = (String)cursor.getValue();
         
         cursor.first("stepIteration");
         String stepIteration = (String)cursor.getValue();
         
         // Optional inputs fall back to "", so the length checks further down treat an absent and
         // an empty value the same way.
         if (!cursor.first("documentName"))
            documentName = "";
         else
            documentName = (String)cursor.getValue();

         if (!cursor.first("fieldValue"))
            fieldValue = "";
         else
            fieldValue = cursor.getValue();
         
         if (!cursor.first("stringValue"))
            stringValue = "";
         else
            stringValue = (String)cursor.getValue();
         
         
         if (!cursor.first("numberValue"))
            numberValue = "";
         else
            numberValue = (String)cursor.getValue();
         
         if (!cursor.first("dateValue"))
            dateValue = "";
         else
         {
            dateValue = (String)cursor.getValue();
            // Short date strings are padded to the full form that Timestamp.valueOf accepts. A
            // 16-character "yyyy-mm-dd hh:mm" gets ":00.000000000" appended. Strings of any other
            // length are parsed unchanged.
            if (dateValue.length() == 10)//yyyy-mm-dd
               dateValue += " 00:00:00.000000000";
            else if (dateValue.length() == 16)//yyyy-mm-dd hh:mm
               dateValue += ":00.000000000";
            else if (dateValue.length() == 19) //yyyy-mm-dd hh:mm:ss 
               dateValue += ".000000000";
            // Parsing happens before any id is validated. A value Timestamp.valueOf rejects throws
            // IllegalArgumentException, and the whole call ends as a failure.
            dateValueTimestamp = Timestamp.valueOf(dateValue);
         }
            
         processInstanceID = processInstanceID.trim();
         stepID = stepID.trim();
         if (stepIteration != null)
            stepIteration = stepIteration.trim();
         fieldName = fieldName.trim();

         if (processInstanceID == null || processInstanceID.length()==0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"processInstanceID"} );
            
         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"processInstanceID:  "+MonitorUtil.INVALIDCHAR});
      
         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"processInstanceID"} );

         if (stepID == null || stepID.length() == 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"stepID"} );
         
         if (MonitorUtil.hasInvalidCharacters(stepID, ",.[]-_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"stepID:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(stepID, "stepID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"stepID"} );

         if (fieldName == null || fieldName.length() == 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] {"fieldName"} );
         
         if (MonitorUtil.hasInvalidCharacters(fieldName, ",.-_^&()?#@!%*$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"fieldName:  "+MonitorUtil.INVALIDCHAR});

         if (!MonitorUtil.isLengthOK(fieldName, "fieldName"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"fieldName"} );
         
         // An empty documentName contains no forbidden character, so omitting it passes this
         // check.
         if (MonitorUtil.hasInvalidCharacters(documentName, ",.-^&()?#@!%*$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON", 
               new Object[] {"documentName:  "+MonitorUtil.INVALIDCHAR});
         
         if (!MonitorUtil.isLengthOK(documentName, "documentName"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] {"documentName"} );
         
         if (stepIteration == null || stepIteration.length() == 0)
            stepIteration = "1";
         
         cursor.destroy();
         
  
        try 
        {
           initialize();
        } 
        catch (Exception e) 
        {
           Debug.logCritical(1, 119);
           throw new MonitorException(e.toString());
        }
                 
        // Same open-step filter as updateStepInstanceStatus: the step instance must be STARTED or
        // WAITING. A non-numeric iteration makes Integer.parseInt throw.
        int[] sts = new int[] {STARTED.intValue(), WAITING.intValue()};
        //Retrieve/get the step details associated with an instance/process instance
        BasicList bl = _pa.getStepDetail(processInstanceID, 1, stepID, Integer.parseInt(stepIteration), sts , Locale.getDefault());

        int rowCnt = bl.getRowCount();

        if (rowCnt <= 0)
            throw new ServiceException(MonMessages.class, "pm.noStepInstanceID", "MON", 
               new Object[] {processInstanceID, stepID});
        
        IData[] data = new IData[1];
        IDataCursor cur = null;
        int version;
              
        // Instance details are read with the service's locale. Their deployVersion selects which
        // version of the field definition must exist.
        data[0] = Instance.getWSInstanceDetails(processInstanceID, Service.getLocale());
        version = ValuesEmulator.getInt(data[0], "deployVersion");

        // The field must be defined for this model, step and name at the instance's version; zero
        // rows gives noFieldName.
        bl = _pa.getStepFieldCustomData(processKey, stepID, fieldName ,version);

        rowCnt = bl.getRowCount();

        if (rowCnt <= 0)
           throw new ServiceException(MonMessages.class, "pm.noFieldName", "MON", 
              new Object[] {processKey, stepID, fieldName});

        // This fields entry carries the field's value; it is added to the published record below.
        IData[] fields = new IData[1];
        
        fields[0] = IDataFactory.create();
        IDataCursor fieldsCur = fields[0].getCursor();
     
        fieldsCur.insertAfter("DocumentName", documentName);
        fieldsCur.insertAfter("FieldName", fieldName);

        // Only one value is stored, in this order of preference: string, number, date, then the
        // generic fieldValue. For example, stringValue "abc" with numberValue "5" stores only
        // StringValue "abc". With none of them given, FieldValue is stored as "" (or the supplied
        // fieldValue).
        if (stringValue.length() > 0)
           fieldsCur.insertAfter("StringValue", stringValue);
        else if (numberValue.length() > 0)
           fieldsCur.insertAfter("NumberValue", numberValue);
        else if (dateValue.length() > 0)
           fieldsCur.insertAfter("DateValue", dateValueTimestamp);
        else
           fieldsCur.insertAfter("FieldValue", fieldValue);
        
        fieldsCur.destroy();
        
        
        //log to the audit database
        
        IData entry = IDataFactory.create();
        // The record names the instance, step, document and field. Its Fields entry holds the
        // single value entry built above.
        cur = entry.getCursor();

        // Marks the record as custom process data.
        cur.insertAfter("AuditRecordType", RECTYPE_CUSTOMPROCESSDATA);
        cur.insertAfter("InstanceID", processInstanceID);
        cur.insertAfter("StepID", stepID);
        cur.insertAfter("InstanceIteration", "1");
        cur.insertAfter("DocumentName", documentName);
        cur.insertAfter("StepIteration", stepIteration);
        cur.insertAfter("FieldName", fieldName);
        cur.insertAfter("FieldAlias", fieldName);
        // The int 0 is boxed to an Integer by insertAfter(String, Object).
        cur.insertAfter("InputField", 0);
        cur.insertAfter("Fields", fields);
        cur.destroy();

        // The context stack is swapped for the instance id while the record is published and
        // restored in the finally block, as in the step services.
        IAuditRuntime ar = getRuntime();
        String[] contextID = ar.getContextStack();                     
        String[] tempContext = { processInstanceID };
        ar.setContextStack(tempContext);            
        try {
           log(entry);
        } finally {
           ar.setContextStack(contextID);
        }

        // "success" is set only after log() returns without an exception.
        ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put( pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createLoggedFieldInstance");
      }
   }
   /**
    * Create process error.
    * 
    * @param processInstanceID
    * @param stepID
    * @param serviceName
    * @param errorMsg
    * @param errorStackTrace
   *        
   */
   public static final void createProcessError(
            IData pipeline)
         throws ServiceException
   {
      // Stores an error for an existing process instance. processInstanceID, stepID and errorMsg
      // are required; serviceName and errorStackTrace are optional. stepID is passed through as
      // read, without trimming or validation.
      try 
      {
         String processInstanceID = null;
         String stepID = null;
         String serviceName = null; 
         String errorMsg = null;
         String errorStackTrace = null;
        
         IDataCursor cursor = pipeline.getCursor();
         
         if (!cursor.first("processInstanceID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "processInstanceID" });
         processInstanceID = (String)cursor.getValue();
         
         if (!cursor.first("stepID"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "stepID" });
         stepID = (String)cursor.getValue();
         
         // The return value of first() is not checked for the optional serviceName and
         // errorStackTrace.
         cursor.first("serviceName");
         serviceName = (String)cursor.getValue();
         
         if (!cursor.first("errorMsg"))
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "errorMsg" });
         errorMsg = (String)cursor.getValue();
         
         cursor.first("errorStackTrace");
         errorStackTrace = (String)cursor.getValue();
         
         processInstanceID = processInstanceID.trim();
         errorMsg = errorMsg.trim();
         
         if (processInstanceID == null || processInstanceID.length() == 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "processInstanceID" });
         
         if (MonitorUtil.hasInvalidCharacters(processInstanceID, ",.[]_^&()?#@!%*:$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON",
                     new Object[] { "processInstanceID:  " + MonitorUtil.INVALIDCHAR });
         
         if (!MonitorUtil.isLengthOK(processInstanceID, "instanceID"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] { "processInstanceID" });
         
         if (errorMsg == null || errorMsg.length() == 0)
            throw new ServiceException(MonMessages.class, "pm.requiredInputValueMissing", "MON", new Object[] { "errorMsg" });
         
         // Error messages may contain spaces, apostrophes and ':' but not '.', ',' or '-', so
         // "Connection refused: timeout" passes while "Failed." is rejected.
         if (MonitorUtil.hasInvalidCharacters(errorMsg, ",.-_^&()?#@!%*$/\\`;~+=|{}<>\""))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON",
                     new Object[] { "errorMsg:  " + MonitorUtil.INVALIDCHAR });
        
         if (!MonitorUtil.isLengthOK(errorMsg, "errorMsg"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] { "errorMsg" });
                  
         // Service names may contain '.' and ':', so "folder.sub:svcName" passes, but '_' and '-'
         // do not.
         if (MonitorUtil.hasInvalidCharacters(serviceName, ",-_^&()?#@!%*$/\\`;~+=|{}<>\" '"))
            throw new ServiceException(MonMessages.class, "pm.invalidString", "MON",
                     new Object[] { "serviceName:  " + MonitorUtil.INVALIDCHAR });
         
         if (!MonitorUtil.isLengthOK(serviceName, "serviceName"))
           throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] { "serviceName" });
         
         if (!MonitorUtil.isLengthOK(errorStackTrace, "errorStackTrace"))
            throw new ServiceException(MonMessages.class, "pm.invalidStringLength", "MON", new Object[] { "errorStackTrace" });
         
         // The instance is checked by resolving its model; a null result gives noInstanceID.
         IData d = Instance.getModelIDName(processInstanceID);

         if (d==null)
            throw new ServiceException(MonMessages.class, "pm.noInstanceID", "MON", new Object[] {processInstanceID});
                
         // Unlike the other services, initialize() is called directly here, so any failure goes
         // straight to the catch block without the critical log entry.
         initialize();
         
         // The error row is written directly through ProcessAccess rather than published as an
         // audit record.
         _pa.writeErrorToDatabase(processInstanceID,
                  errorStackTrace,
                  errorMsg,
                  serviceName,
                  stepID
                  );
         
         ValuesEmulator.put( pipeline, "result", "success" );
      }
      catch (Exception e)
      {
         // Sets "result" to "failure" before the exception is passed on.
         Debug.logError(139, 119,e.toString());
         ValuesEmulator.put(pipeline, "result", "failure" );
         MonitorUtil.rethrow(e, CLASS, "createProcessError");

         
      }   
   }
   
}
