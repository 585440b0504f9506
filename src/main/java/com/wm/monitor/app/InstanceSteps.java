package com.wm.monitor.app;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

public class InstanceSteps
implements Constants, TableConstants
{
   /**
    * These are shared across all calls. _pa is created lazily by initialize(), and _sa only by
    * initializeSA().
    */
   public static ProcessAccess _pa = null;
   public static ServiceAccess _sa = null;


   /**
    * This check is not synchronized, so two threads that call at the same time may each create a
    * ProcessAccess. The last one assigned is kept.
    */
   public static void initialize()
   {
      if (_pa == null)
         _pa = new ProcessAccess();
   }

   public static void initializeSA()
   {
      if (_sa == null)
         _sa = new ServiceAccess();
   }

//The method will fetch step activity log data and added to a table after replacing the step label with 
// latest one as received from the map
   public static Table getStepActivityLogs(String instanceID, int instanceIteration, String stepID, int stepIteration)
      throws MonitorException
   {
      Table t = null;

      try
      {
         initialize();
         HashMap<String, String> names = getStepLabels(instanceID, stepID, null);
         BasicList bl = _pa.getStepActLog(instanceID, instanceIteration, stepID, stepIteration);
        Debug.logDebugPlus(4, 110, 119, bl);
         
         if (bl != null && bl.getRowCount() > 0)
         {
            // Rows are sorted on AUDITTIMESTAMP before copying, so the table keeps that order.
            bl.sort("AUDITTIMESTAMP", false);
            t = new Table(bl.getFields());
                     
            while (bl.next())
            {
                Object[] row =bl.getRow();
                // getRow's array is changed in place, and the next line adds the row taken by a
                // second getRow call. The new label shows up only if both calls return the same
                // array.
                row[bl.getIndex("STEPLABEL")] = names.get(row[bl.getIndex("STEPID")]);
               t.addRow(bl.getRow());
               Debug.logDebugPlus(4, 80, 119);
            }
         }
         return t;
      }

      catch (Exception e)
      {
         Debug.logError(226, 119, e.toString());
         Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

// The method will fetch step activity log data and added as a basic list 
  public static BasicList getStepActivityLogsProcess(String contextID)
      throws MonitorException
   {
	 BasicList bl =null;
      try
      {
         String rcid = null;
         initialize();
		 
         bl = _pa.getStepActLog(contextID,0,null,0);
		// Sort list on audittimestamp
		 bl.sort("AUDITTIMESTAMP", false);
         Debug.logDebugPlus(4, 110, 119, bl);
	
		 return bl;
      }
 
      catch (Exception e)
      {
         Debug.logError(226, 119, e.toString());
         Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }


   /**
    * This method is used when a user has clicked on a step
    * on the instance details screen and wants to view the
    * particular data that was saved by a step in the
    * data (pipeline) publishing service.  Each pipeline
    * key/value pair will be displayed.
    *
    * @param instanceID The ID of the instance for which the step
    * data is to be retrieved.
    * @param iteration Instance iteration.
    * @param stepID The ID of the step for which the step
    * data is to be retrieved.
    * @param stepIteration Step iteration.
    *
    * @throws MonitorException
    */
   public static Table getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      Table t = null;

      try
      {
         BasicList bl = _pa.getStepCustomData(instanceID, iteration, stepID, stepIteration);
         Debug.logDebugPlus(4, 111, 119, new String [] { instanceID, stepID });
         Debug.logDebugPlus(4, 112, 119, bl);

         if (bl.getRowCount() > 0)
         {
            t = new Table(bl.getFields());

            while (bl.next())
            {
               t.addRow(bl.getRow());
            }
         }
         return t;
      }

      catch (Exception e)
      {
         Debug.logError(906, 119, e.toString());
         Debug.logDebugPlus(4, 906, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   } 
   
   
   /**
    * The loop-iteration variant builds its own fixed column set. Every value in it is a string,
    * and iterations are turned to text by concatenation.
    */
   public static Table getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration, int stepLoopIteraion)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      Table t = null;

      try
      {
         BasicList bl = _pa.getStepCustomData(instanceID, iteration, stepID, stepIteration,stepLoopIteraion);
         Debug.logDebugPlus(4, 111, 119, new String [] { instanceID, stepID });
         Debug.logDebugPlus(4, 112, 119, bl);
         
         String [] cols= {"STEPID","STEPLABEL","INSTANCEITERATION","STEPITERATION","LOOPITERATION","DOCUMENTNAME","FIELDNAME","STRINGVALUE","NUMBERVALUE","DATEVALUE","INPUTFIELD"};

         if (bl.getRowCount() > 0)
         {
            t = new Table(cols);

            while (bl.next())
            {
            	 Object[] row = bl.getRow();
            	
            	 String stepId = (String)row[bl.getIndex("STEPID")];
            	 String stepName = (String)row[bl.getIndex("STEPLABEL")];
            	 String iiter = ""+row[bl.getIndex("INSTANCEITERATION")];
            	 String siter = ""+row[bl.getIndex("STEPITERATION")];
            	 String loopiter = ""+row[bl.getIndex("LOOPITERATION")];
            	 String docname = (String)row[bl.getIndex("DOCUMENTNAME")];
            	 String fldname = (String)row[bl.getIndex("FIELDNAME")];
            	 String strgval = (String)row[bl.getIndex("STRINGVALUE")];
            	 // NUMBERVALUE must be a Float or null, and INPUTFIELD a non-null Integer;
            	 // anything else ends the whole call with MonitorException.
            	 String numval = row[bl.getIndex("NUMBERVALUE")] == null ? null : ((Float)row[bl.getIndex("NUMBERVALUE")]).toString();
            	 String dateval = (String)row[bl.getIndex("DATEVALUE")];
            	 // The shown value prefers DATEVALUE, then STRINGVALUE, then the number's text.
            	 // For example, a row with no date and no string but NUMBERVALUE 2.5 shows "2.5".
            	 if (dateval!=null)
            		 strgval = dateval;
            	 else if (strgval == null)
            		 strgval = numval;
            	
            	 String inputValue = ((Integer)row[bl.getIndex("INPUTFIELD")]).toString();
            	 
            	 // The order of tr must match cols: index 10 is INPUTFIELD.
            	 String[] tr = new String[cols.length];
            	 tr[0] =  stepId;
            	 tr[1] =  stepName;
            	 tr[2] =  iiter;						
            	 tr[3] =  siter;
            	 tr[4] =  loopiter;
            	 tr[5] =  docname;
            	 tr[6] =  fldname;
            	 tr[7] =  strgval;
            	 tr[8] =  numval;
            	 tr[9] =  dateval;
            	 
            	 // An INPUTFIELD of 1 marks an input field; any other number counts as output.
            	 if (inputValue.equals("1"))
            		 tr[10] = "Input";
            	 else
            		 tr[10] = "Output";		 
               t.addRow(tr);
            }
         }
         return t;
      }
      catch (Exception e)
      {
         Debug.logError(906, 119, e.toString());
         Debug.logDebugPlus(4, 906, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   } 

   /**
    * This method is used when a user wants to view the
    * step details associated with the latest iteration
    * number of a selected step.  Step state and step
    * data can be viewed for both process steps and
    * services.
    *
    * @param instanceID The instanceID for which the step
    * data is to be retrieved.
    * @param locale The Locale of the user for L18n.
    *
    * @throws MonitorException
    */
   public static Table getStepControl(String instanceID, Locale locale)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      try
      {
         Table stepControl = null;

         // A null instanceID returns null without a database read.
         if (instanceID != null)
         {
            // Zero iterations and a null step ID are passed in; the access layer decides what that
            // selects.
            BasicList bl = _pa.getStepControl(instanceID, 0, null, 0, locale);
            Debug.logDebugPlus(4, 113, 119, bl);

            if (bl.getRowCount() > 0)
            {
               stepControl = new Table(bl.getFields());

               while (bl.next())
                  stepControl.addRow(bl.getRow());
            }
         }
         return stepControl;
      }
      catch (Exception e)
      {
         Debug.logError(49, 119, e.toString());
         Debug.logDebugPlus(4, 49, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

   /**
    * This is identical to '{@link #getStepControl(java.lang.String,
    * java.util.Locale)}' in every way except that is uses iteration numbers.
    *
    * @param instanceID The instanceID for which the step
    * data is to be retrieved.
    * @param instanceIter Instance iteration.
    * @param stepID Step ID.
    * @param stepIter Step iteration.
    * @param locale The Locale of the user for L18n.
    *
    * @throws MonitorException
    */
   public static Table getStepControl(String instanceID, int instanceIter, String stepID, int stepIter,
                                      Locale locale)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      try
      {
         Table stepControl = null;

         if (instanceID != null)
         {
            BasicList bl = _pa.getStepControl(instanceID, instanceIter, stepID, stepIter, locale);
            Debug.logDebugPlus(4, 113, 119, bl);

            if (bl.getRowCount() > 0)
            {
               stepControl = new Table(bl.getFields());

               while (bl.next())
                  stepControl.addRow(bl.getRow());
            }
         }
         return stepControl;
      }
      catch (Exception e)
      {
         Debug.logError(49, 119, e.toString());
         Debug.logDebugPlus(4, 49, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

   /**
    * Returns the errors recorded for a step.
    *
    * @param instanceID The instanceID for which the step
    * data is to be retrieved.
    * @param instanceIter Instance iteration.
    * @param stepID Step ID.
    * @param stepIter Step iteration.
    *
    * @throws MonitorException
    */
   public static Table getStepErrors(String instanceID, int instanceIter, String stepID, int stepIter)
      throws MonitorException
   {
      Table t = null;
      BasicList bl = null;

      try
      {
         initialize();
         bl = ProcessError.getStepErrors(instanceID, instanceIter, stepID, stepIter);
         Debug.logDebugPlus(4, 114, 119, bl);

         // ProcessError.getStepErrors must not return null, or getRowCount throws.
         if (bl.getRowCount() > 0)
         {
            t = new Table(bl.getFields());

            while (bl.next())
               t.addRow(bl.getRow());
         }
         return t;
      }
      catch (Exception e)
      {
         Debug.logCritical(213, 119, e.toString());
         throw new MonitorException(e);
      }
   }

   /**
    * This method is used when a user wants to view the step
    * details associated with the latest iteration number of
    * a selected step.  Step state and step data can be viewed
    * for both process steps and services.
    *
    * @param instanceID The instanceID for which the step
    * data is to be retrieved.
    * @param locale The Locale of the user for L18n.
    *
    * @throws MonitorException
    */
   public static IData getStepDetails(String instanceID, int iteration, String stepid,
                                      int stepiteration, int status, Locale locale,
                                      boolean resubmitted, Session session)
      throws MonitorException
   {
        return getStepDetails(instanceID, iteration, stepid,stepiteration, status,locale, resubmitted, session, true);
   }
   
   public static IData getStepDetails(String instanceID, int iteration, String stepid,
           int stepiteration, int status, Locale locale,
           boolean resubmitted, Session session, boolean inputpipeline)
throws MonitorException
{
String rcid = null;
String pcid = null;
String cid = null;

try
{
initialize();
}

catch (Exception e)
{
Debug.logCritical(1, 119);
throw new MonitorException(e.toString());
}

IData data = IDataFactory.create();
String pkey = null;
String pname = null;
int pstatus = 1;


User usr = session.getUser();

try
{
BasicList bl = _pa.getProcessInstance(instanceID, locale);
// Instances whose process key is not allowed by the user's modelFilter setting are dropped here.
// The model fields are then left unset and pkey stays null, which sends the lookup below down its
// first path.
bl.filter("PROCESSKEY",Permissions.getFilterSetting(usr, "modelFilter"));

if (bl.next())
{
Object[] instanceRow = bl.getRow();
pkey = (String)instanceRow[bl.getIndex("PROCESSKEY")];
pname = (String)instanceRow[bl.getIndex("PROCESSKEYDECODE")];
pstatus = ((Integer)instanceRow[bl.getIndex("STATUS")]).intValue();
ValuesEmulator.put(data, "instanceStatus", Integer.toString(pstatus));

ValuesEmulator.put(data, "modelID", pkey);
ValuesEmulator.put(data, "modelName", pname);
}
}

catch (Exception e)
{
Debug.logError(18, 119, e.toString());
Debug.logDebugPlus(4, 18, 119, Debug.stackTraceToString(e));
throw new MonitorException(e);
}

try
{
BasicList bl = null;
Object[] row = null;
byte[] pipe = null;
String alternateTimeStamp = null;

// There are two paths. If the process key holds '_' or no input pipeline was asked for, the row
// for the requested status is read once and used as it stands. Otherwise the code looks for a
// pipeline over several statuses, and the first non-null one wins.
if (
(pkey != null && pkey.indexOf('_') != -1) || // Process key contains '_'
(inputpipeline == false))                    // No input pipeline requested
{
bl = _pa.getStepDetailPipeline(instanceID, iteration, stepid, stepiteration, status, locale);
}

else // Look up the status pipeline, then the status 1 pipeline
{
// For statuses 16, 512 and 64, pipeNull is set to "true" here. It can still be set to "false"
// further down if the returned row carries its own PIPELINE bytes.
if (status == 16 || status == 512 || status == 64)
{
bl = _pa.getStepDetailPipeline(instanceID, iteration, stepid, stepiteration, status, locale);
ValuesEmulator.put(data, "pipeNull", "true");
}

else
{
// This first read keeps only the timestamp of the requested status. The pipeline itself comes from
// the status 1 row below. So a step shows when it reached its current status along with the
// pipeline it started with.
bl = _pa.getStepDetailPipeline(instanceID, iteration, stepid, stepiteration, status, locale);

if (bl != null && bl.getRowCount() > 0)
{
bl.first();
row = bl.getRow();
alternateTimeStamp = (String)row[bl.getIndex("AUDITTIMESTRING")];
}

// This overwrites bl and row with the status 1 row. If that row is missing, bl and row keep the
// requested-status list and row from the read above.
BasicList bl1 = _pa.getStepDetailPipeline(instanceID, iteration, stepid, stepiteration, 1, locale);

if (bl1 != null && bl1.getRowCount() > 0)
{
bl = bl1;
bl.first();
row = bl.getRow();
pipe = (byte [])row[bl.getIndex("PIPELINE")];
}

// A step with status 4 that has no status 1 pipeline falls back to its own status 4 pipeline.
if (pipe == null && status == 4)
{
BasicList bl4 = _pa.getStepDetailPipeline(instanceID, iteration, stepid, stepiteration, status, locale);

if (bl4 != null && bl4.getRowCount() > 0)
{
bl = bl4;
bl.first();
row = bl.getRow();
pipe = (byte [])row[bl.getIndex("PIPELINE")];
}           
}

// When status 1 is asked for and it has no pipeline, but the instance status (pstatus) is 2, the
// status 4 pipeline is used instead.
if (pipe == null && status == 1 && pstatus == 2)
{
BasicList bl4 = _pa.getStepDetailPipeline(instanceID,iteration, stepid, stepiteration, 4, locale);

if (bl4 != null && bl4.getRowCount() > 0)
{
bl = bl4;
bl.first();
row = bl.getRow();
pipe = (byte [])row[bl.getIndex("PIPELINE")];
}         
}

if (pipe == null)
ValuesEmulator.put(data, "pipeNull", "true");
else
ValuesEmulator.put(data, "pipeNull", "false");         
}
}

IDataCursor c = data.getCursor();

// bl here is the last list kept by the lookups above, so the label, user and icon fields below come from the
// last status found. The timestamp is the exception, since alternateTimeStamp from the first
// read takes precedence. If nothing was found, the returned data holds only the instance fields
// and possibly pipeNull.
if (bl != null && bl.getRowCount() > 0)
{
// row is null only when no earlier lookup returned rows; the first row of the current list is used
// then.
if (row == null)
{
bl.first();
row = bl.getRow();
}
String stepLabel = (String)row[bl.getIndex("STEPLABEL")];
String description = (String)row[bl.getIndex("DESCRIPTION")];
byte[] nodeBytes = (byte[])row[bl.getIndex("ICON")];

String timestamp=alternateTimeStamp != null ?
alternateTimeStamp : (String)row[bl.getIndex("AUDITTIMESTRING")];
String user = (String)row[bl.getIndex("USERNAME")];
String rolename = (String)row[bl.getIndex("ROLENAME")];
int stepType = ((Integer)row[bl.getIndex("TYPE")]).intValue();
String svrid = (String)row[bl.getIndex("SERVERID")];
String customid = (String)row[bl.getIndex(ProcessAccess.COLNM_EXTID)];


// A pipeline found by the fallback reads above wins over the PIPELINE column of the row used for
// display.
if (pipe == null) // No pipeline found yet; use the row's own
{
pipe = (byte [])row[bl.getIndex("PIPELINE")];

if (pipe != null)
{
// c.first("pipeNull") moves the cursor onto the existing pipeNull key so setValue replaces it
// rather than adding a second one.
c.first("pipeNull");
c.setValue("false");
}

else
{
c.first("pipeNull");
c.setValue("true");
}
}


// Steps of type 3 never get a decoded pipeline, and pipeNull is forced to "true" for them.
if (stepType != 3)
{
if (pipe != null)
{
ByteArrayInputStream bis = new ByteArrayInputStream(pipe);
IData stepPipeline = MonitorUtil.binDecode(bis);
ValuesEmulator.put(data, "stepPipeline", stepPipeline);

Debug.logDebugPlus(4, 71, 119);
Debug.logDebugPlus(4, 108, 119, stepPipeline);
}
}

else
{
c.first("pipeNull");
c.setValue("true");
}

c.destroy();

ValuesEmulator.put(data, "stepLabel", stepLabel);
ValuesEmulator.put(data, "description", description);
ValuesEmulator.put(data, "timestamp", timestamp);
ValuesEmulator.put(data, "user", user);
ValuesEmulator.put(data, "rolename", rolename);
ValuesEmulator.put(data, "instanceID", instanceID);
ValuesEmulator.put(data, "instanceIteration", new Integer(iteration).toString());
ValuesEmulator.put(data, "customID", customid);
ValuesEmulator.put(data, "stepID", stepid);

ValuesEmulator.put(data, "stepIteration", new Integer(stepiteration).toString());
ValuesEmulator.put(data, "status", new Integer(status).toString());
ValuesEmulator.put(data, "serverID", svrid);

ValuesEmulator.put(data, "statusDecode", DbUtil.getStatusDecode(status));
String url = null;

if (nodeBytes != null)
{
   
    // The icon bytes are saved as a gif image and the caller gets back the URL returned by
    // ImageUtil.
    url = ImageUtil.saveNodeImage(nodeBytes, "gif");
    ValuesEmulator.put(data, "icon", url);
}
else
    ValuesEmulator.put(data, "icon", null);
}

return data;
}

catch (Exception e)
{
Debug.logError(19, 119, e.toString());
Debug.logDebugPlus(4, 19, 119, Debug.stackTraceToString(e));
throw new MonitorException(e);
}
}


//To fetch input/output pipeline for a step.
   public static IData getPipeline(String instanceId, int instanceIteration, String stepId, int stepIteration)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      IData data = IDataFactory.create();

      try
      {
         // Rows are scanned in list order and only the first row with non-null PIPELINE bytes is
         // used. If no row has one, an empty IData is returned.
         BasicList bl = _pa.getPipeline(instanceId, instanceIteration, stepId,stepIteration);
         while (bl.next())
         {
            Object[] row = bl.getRow();
            byte[] pipe = (byte [])row[bl.getIndex("PIPELINE")];
             if (pipe != null)
                 {
                     ByteArrayInputStream bis = new ByteArrayInputStream(pipe);
                     IData stepPipeline = MonitorUtil.binDecode(bis);
                     ValuesEmulator.put(data, "stepPipeline", stepPipeline);
                     ValuesEmulator.put(data, "instanceID", instanceId);
                     // Iterations go in as int values here, while getStepDetails puts them in as
                     // strings.
                     ValuesEmulator.put(data, "instanceIteration", instanceIteration);
                     ValuesEmulator.put(data, "stepID", stepId);
                     ValuesEmulator.put(data, "stepIteration", stepIteration);
                     ValuesEmulator.put(data, "serverID", row[bl.getIndex("SERVERID")]);
                     break;
                 }
         }

         
         return data;
      }

      catch (Exception e)
      {
         Debug.logError(19, 119, e.toString());
         Debug.logDebugPlus(4, 19, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

   
   public static IData getStepDetailsInternal(String instanceID, int iteration, String stepid, 
                                              int stepiteration, int status, Locale locale,
                                              boolean resubmitted, Session session, String fromedit)
   throws MonitorException
	   {
	      String rcid = null;
	      String pcid = null;
	      String cid = null;

	      try
	      {
	         initialize();
	      }
	      
	      catch (Exception e)
	      {
	         Debug.logCritical(1, 119);
	         throw new MonitorException(e.toString());
	      }

	      IData data = IDataFactory.create();
	      String pkey = null;
	      String pname = null;
	      int pstatus = 1;

	      try
	      {
	    	 BasicList bl = _pa.getProcessInstance(instanceID, locale);
	         if (bl.next())
	         {
	            Object[] instanceRow = bl.getRow();
	            pkey = (String)instanceRow[bl.getIndex("PROCESSKEY")];
	            pname = (String)instanceRow[bl.getIndex("PROCESSKEYDECODE")];
	            pstatus = ((Integer)instanceRow[bl.getIndex("STATUS")]).intValue();
	            ValuesEmulator.put(data, "instanceStatus", Integer.toString(pstatus));
	            
	            ValuesEmulator.put(data, "modelID", pkey);
	            ValuesEmulator.put(data, "modelName", pname);
	         }
	      }
	      
	      catch (Exception e)
	      {
	         Debug.logError(18, 119, e.toString());
	         Debug.logDebugPlus(4, 18, 119, Debug.stackTraceToString(e));
	         throw new MonitorException(e);
	      }

	      try
	      {
	         BasicList bl = null;
	         Object[] row = null;
	         byte[] pipe = null;

	         // pkey is dereferenced without a null check, so an instance with no process row fails
	         // here. Unlike getStepDetails, this variant applies no model filter, and it reads
	         // status 1 before the requested status.
	         if (pkey.indexOf('_') != -1) // Process key contains '_'
	         {
	            bl = _pa.getStepDetail(instanceID, iteration, stepid, stepiteration,
	                                   new int[] { status }, locale);
	         }

	         else // Look up the status 1 pipeline first
	         {
	            if
	            (
	              status == 16    ||
	              status == 512  ||
	              status == 64
	            )
	            {
	               bl = _pa.getStepDetail(instanceID, iteration, stepid, stepiteration,
	                                      new int[] { status }, locale);
	               ValuesEmulator.put(data, "pipeNull", "true");
	            }

	            else
	            {
	               bl = _pa.getStepDetail(instanceID, iteration, stepid, stepiteration,
	                                      new int[] { 1 }, locale);

	               if (bl != null && bl.getRowCount() > 0)
	               {
	                  bl.first();
	                  row = bl.getRow();
	                  pipe = (byte [])row[bl.getIndex("PIPELINE")];
	               }

	               if (pipe == null && status == 4)
	               {
	                  bl = _pa.getStepDetail(instanceID, iteration, stepid, stepiteration,
	                                         new int[] { status }, locale);

	                  if (bl != null && bl.getRowCount() > 0)
	                  {
	                     bl.first();
	                     row = bl.getRow();
	                     pipe = (byte [])row[bl.getIndex("PIPELINE")];
	                  }           
	               }

	               if (pipe == null && status == 1 && pstatus == 2)
	               {
	                  bl = _pa.getStepDetail(instanceID, iteration, stepid, stepiteration,
	                                         new int[] { 4 }, locale);

	                  if (bl != null && bl.getRowCount() > 0)
	                  {
	                     bl.first();
	                     row = bl.getRow();
	                     pipe = (byte [])row[bl.getIndex("PIPELINE")];
	                  }         
	               }

	               if (pipe == null)
	                  ValuesEmulator.put(data, "pipeNull", "true");
	               else
	                  ValuesEmulator.put(data, "pipeNull", "false");
	            }
	         }

	         IDataCursor c = data.getCursor();
	         
	         if (bl != null && bl.getRowCount() > 0)
	         {
	        	Debug.logDebugPlus(1, 115, 119, bl);
	            // The display fields always come from the first row of the last list read, not
	            // from the row the pipeline was taken from.
	            bl.first();
	            row = bl.getRow();
	            String stepLabel = (String)row[bl.getIndex("STEPLABEL")];
	            String description = (String)row[bl.getIndex("DESCRIPTION")];
	            byte[] nodeBytes = (byte[])row[bl.getIndex("ICON")];
	            String timestamp = (String)row[bl.getIndex("AUDITTIMESTRING")];
	            String statdecode = (String)row[bl.getIndex("STATUSDECODE")];
	            String user = (String)row[bl.getIndex("USERNAME")];
	            String rolename = (String)row[bl.getIndex("ROLENAME")];
	            int stepType = ((Integer)row[bl.getIndex("TYPE")]).intValue();
	            String svrid = (String)row[bl.getIndex("SERVERID")];
	            String customid = (String)row[bl.getIndex("EXTERNALID")];

	            if (pipe == null) // No pipeline found yet; use the row's own
	            {
	                pipe = (byte [])row[bl.getIndex("PIPELINE")];
	           
	                if (pipe != null)
	                {
	                  c.first("pipeNull");
	                  c.setValue("false");
	                }
	                
	                else
	                {
	                 c.first("pipeNull");
	                 c.setValue("true");
	                }
	            }

	            // A resubmitted step or a type 3 step is always reported with pipeNull "true",
	            // whatever bytes were found.
	            if (resubmitted || stepType == 3)
	            {
	               c.first("pipeNull");
	               c.setValue("true");
	            }

	            else if (fromedit == null)
	            {
	               if (pipe != null)
	               {
	                  ByteArrayInputStream bis = new ByteArrayInputStream(pipe);
	                  IData stepPipeline = MonitorUtil.binDecode(bis);
	                  session.put("pipeline", stepPipeline);

	                  Debug.logDebugPlus(4, 71, 119);
	                  Debug.logDebugPlus(4, 108, 119, stepPipeline);
	               }
	            }

	            c.destroy();

	            ValuesEmulator.put(data, "stepLabel", stepLabel);
	            ValuesEmulator.put(data, "description", description);
	            ValuesEmulator.put(data, "timestamp", timestamp);
	            ValuesEmulator.put(data, "user", user);
	            ValuesEmulator.put(data, "rolename", rolename);
	            ValuesEmulator.put(data, "instanceID", instanceID);
	            ValuesEmulator.put(data, "instanceIteration", new Integer(iteration).toString());
	            ValuesEmulator.put(data, "customID", customid);
	            ValuesEmulator.put(data, "stepID", stepid);

	            ValuesEmulator.put(data, "stepIteration", new Integer(stepiteration).toString());
	            ValuesEmulator.put(data, "status", new Integer(status).toString());
	            ValuesEmulator.put(data, "serverID", svrid);

	            ValuesEmulator.put(data, "statusDecode", statdecode);
	            String url = null;

	            if (nodeBytes != null)
	            {
	               
	                url = ImageUtil.saveNodeImage(nodeBytes, "gif");
	                ValuesEmulator.put(data, "icon", url);
	            }
	            else
	                ValuesEmulator.put(data, "icon", null);
	         }

	         return data;
	      }

	      catch (Exception e)
	      {
	         Debug.logError(19, 119, e.toString());
	         Debug.logDebugPlus(4, 19, 119, Debug.stackTraceToString(e));
	         throw new MonitorException(e);
	      }
	   }

   /**
    * This method is used when a user has clicked the 'History'
    * tab from the instance editor screen in order to view the
    * historical iteration data for the step.
    *
    * @param id The ID of the instance for which the
    * step history data is to be fetched.
    * @param stepid The ID of the step for which the
    * step history data is to be fetched.
    * @param locale The locale of the user for L18n.
    *
    * @throws MonitorException
    */
   public static Table getStepHistory(String id, String stepid, Locale locale)
      throws MonitorException
   {
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         Debug.logCritical(1, 119);
         throw new MonitorException(e.toString());
      }

      Table t = null;

      try
      {
         BasicList bl = _pa.getInstanceStep(id, stepid, locale);
         Debug.logDebugPlus(4, 116, 119, bl);

         if (bl.getRowCount() > 0)
         {
            t = new Table(bl.getFields());

            while (bl.next())
            {
               t.addRow(bl.getRow());
            }
         } 
         return t;
      }

      catch (Exception e)
      {
         Debug.logError(907, 119, e.toString());
         Debug.logDebugPlus(4, 907, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

   /**
    * Each call adds one level to the WMCONTEXTSTACK rows keyed by uuid: it copies every WMSERVICE
    * context whose parent context sits at level lvl-1 under the same QID. Calling with lvl = 1, 2,
    * 3 … in order walks a service call tree one generation per call, as long as the level 0 rows
    * for that QID were inserted first. The return value is the row count from _sa.execUpdate, so a
    * result of 0 means the tree has no deeper level. _sa is set only by initializeSA(), so that
    * must run before this method.
    */
   public static int nextInsert(String uuid, int lvl)
      throws SQLException
   {
      // Escape quotes so the ID cannot break out of the SQL literal
      String qid = uuid == null ? null : uuid.replace("'", "''");
      String insert = "INSERT INTO WMCONTEXTSTACK (QID, LVL, CONTEXTID) ";
      // DISTINCT keeps a context from being stacked twice when more than one parent row at level
      // lvl-1 leads to it. lvl goes straight into the text as a number. With lvl = 3 the subquery
      // reads LVL=2.
      insert += "SELECT DISTINCT '" + qid + "', " + lvl + ", CONTEXTID FROM WMSERVICE ";
      insert += "WHERE PARENTCONTEXTID IN (SELECT CONTEXTID FROM WMCONTEXTSTACK WHERE QID='" + qid + "' AND LVL=" + (lvl - 1) + ")";
      Debug.logDebugPlus(4, 10, 119, insert);
      return _sa.execUpdate(insert);
   }
   /* Maps each step ID of the instance to its step label */
    public static HashMap<String, String> getStepLabels(String instanceId, String stepId,String Locale)
     throws MonitorException
  {
     HashMap<String, String> names = new HashMap<>();
    try
    {
        initialize();
        BasicList bl2 = null;
        // An empty or null stepId loads the labels of all steps of the instance; otherwise only
        // that step's rows are read. The Locale argument is not used, and null is passed as the
        // locale.
        if(stepId  != null && ! stepId.equals("")) {
            bl2 = _pa.getInstanceStep(instanceId, stepId, null);
        }
        else 
        {
            bl2 = _pa.getInstanceSteps(instanceId, null);
         }
        
        if (bl2 != null && bl2.getRowCount() > 0)
         {
            while (bl2.next())
            {
                Object[] row = bl2.getRow();
                String stepid = (String) row[bl2.getIndex("STEPID")];
                String stepName = (String) row[bl2.getIndex("STEPLABEL")];
                // When the same STEPID appears in more than one row, the label from the last row
                // wins.
                names.put(stepid,stepName);
            }
         }
        return names;
     }

      catch (Exception e)
    {
         Debug.logError(226, 119, e.toString());
         Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));
         throw new MonitorException(e);
      }
   }

}
