package com.wm.monitor.app;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.util.Table;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Miscellaneous instance related operations.
 * 
 */
public class Instance implements Constants, TableConstants
{
  /**
   * Shared by all methods here; each public method calls initialize() before using it.
   */
  public static ProcessAccess _pa = null;

  /** Cached tables per instance id */
  private static Map<String, Table> cachedWSInstanceSteps = new HashMap<String, Table>();  
  /**
   * Entries are removed by instance id in generateImageInfoWS before that instance is read again.
   */
  private static Map<String, Table> cachedSubProcessInfo = new HashMap<String, Table>();  

  /**
   * Returns the step activity logs for the web services step
   * 
   * @param id the id of the instance
   * @param iter the iteration of the instance
   * @param stepid the id of the web services step
   * @param stepiter the iteration of the step
   * @param locale the locale
   *
   * @return a table with the activity log rows, or null if there are none
   */
  public static final Table getWSStepActivityLogs(String id, int iter, String stepid, int stepiter, Locale locale)
      throws MonitorException
  {      
    BasicList al = null;  
    BasicList parentInstanceID = null;
    BasicList stepIDList = null;  
    initialize();
    initializeSA();
    
    try
    {
      // context ids of the step; without them there is nothing to show
      BasicList stepcids = _pa.getWSContextIdForStepId(id, iter, stepid, stepiter);

      if ((stepcids != null) && stepcids.getRowCount() > 0)
      {
        stepcids.first();
        
        // walk up the parent instances and look for sub process steps with activity logs
        parentInstanceID=_pa.getParentInstanceID(id);
        if (parentInstanceID != null && parentInstanceID.getRowCount() > 0)
        {
          while (parentInstanceID.next())
          {
            Object[] parentInstanceIDRow =  parentInstanceID.getRow();
            // while a parent instance id is set, continue with the parent instance
            if((String)parentInstanceIDRow[parentInstanceID.getIndex("PARENTINSTANCEID")] != null){
             
              // From here on id names the parent instance, so later rows, the sub process lookup
              // and the activity log query at the end all use the parent id rather than the id
              // passed in.
              id = (String)parentInstanceIDRow[parentInstanceID.getIndex("PARENTINSTANCEID")];//pass parent instance id instead of original one.

              
            }
            else{
              // if the instance has steps of the sub process, their activity logs are returned
              stepIDList = _pa.getStepIdListInSubprocess(id,stepid);
              if (stepIDList != null && stepIDList.getRowCount() > 0)
              {
                // The first parent row without a parent id whose sub process step list is not
                // empty ends the search; its logs are returned instead of the logs of the step
                // itself.
                return subProcessActivityLogs(id, stepid, stepIDList);
              }
            }
          
          }
        }
        // Reached only when the step has context ids and no sub process list was returned; id may
        // be a parent id by now.
        al = _pa.getStepActLog(id, iter, stepid, stepiter);
      }
      Table activityLogs = null;   

      // al stays null when the step has no context ids, so that case also returns null rather than
      // an empty table.
      if (al == null || al.getRowCount() == 0)
      {
        return null;
      }
      
      activityLogs = new Table(al.getFields());
      while (al.next())
      {
        activityLogs.addRow(al.getRow());
      }
      return activityLogs;
    } catch (Exception e)
    {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }

  }     

  /**
   * Merges the activity logs of every step in stepIDList into one table, labelled with the sub
   * process step labels; null when no rows are found.
   */
  public static final Table subProcessActivityLogs(String id, String stepid, BasicList stepIDList)
  throws MonitorException
  {      
    HashMap map = new HashMap();
    BasicList al = null;    
    BasicList bl2=null;
    try
    {   
       while(stepIDList.next()) {
         Object[] steprow = stepIDList.getRow();
         if(al == null) {
           // The first step's list becomes the accumulator that every later list is appended to;
           // iteration 0 is passed for both instance and step.
           al = _pa.getStepActLog(id, 0, (String)steprow[stepIDList.getIndex("STEPID")], 0);
         }else{
           
           bl2 = _pa.getStepActLog(id, 0, (String)steprow[stepIDList.getIndex("STEPID")], 0);
           al.append(bl2);
         }
         // If a step id occurs twice, the label of the later row wins.
         map.put((String)steprow[stepIDList.getIndex("STEPID")], (String)steprow[stepIDList.getIndex("STEPLABEL")]);
       }
       Debug.logDebugPlus(4, 96, 119, id,al);
      Table activityLogs = null;   
      if (al == null  || al.getRowCount() == 0)
      {
        return null;
      }
         
      activityLogs = new Table(al.getFields());
      while (al.next())
      {      
          Object[] row = al.getRow();
          // replace the step label with the label from the sub process step list
          row[al.getIndex("STEPLABEL")] = map.get((String)row[al.getIndex("STEPID")]);
          activityLogs.addRow(row);        
      }
      return activityLogs;
    }
    catch (Exception e)
    {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  /**
   * Returns an IData with the step statuses, transitions and image map
   * of the instance and its nested sub process instances.
   * 
   * @param instanceId the id of the instance
   * @param modelId the id of the model
   * @param deployVersion the deploy version of the model
   * @param user the user whose model filter is applied
   * 
   */
  public static final IData generateImageInfoWS(String instanceId,
                                                   String modelId,
                                                   int deployVersion,
                                                   User user)
    throws MonitorException
  {
    initialize();
    Table t = null;

    if (MonitorUtil.useCache())
    {
      // The cached steps of the instance are dropped only when caching is on, so the steps fetched
      // below are not served from an older entry.
      cachedWSInstanceSteps.remove(instanceId);
    }
    IData imageData = IDataFactory.create();
    
    Debug.logDebugPlus(4, 83, 119, instanceId);
    
    // Unless the filter holds "INCLUDEALL" or the model id, the method returns an empty IData with
    // none of the three keys.
    final List<String> filter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
    Debug.logDebugPlus(4, 0, 119, "id: " + instanceId + " modelId " + modelId + " deployVersion: " + deployVersion);

    try
    {
      // fetch model id and deployment version from database if no model id is given
      if (modelId == null || modelId.equals("null") || "".equals(modelId.trim()))
      {
        String[] modelIDVersion = _pa.getModelIDForInstance(instanceId);
        modelId = modelIDVersion[0];
        deployVersion = Integer.parseInt(modelIDVersion[1]);
      } 

      if (filter.contains("INCLUDEALL")||filter.contains(modelId))
      {

        // Fetching all nested process ids for the instance
        // and using them together with the instance ID
        Collection<String> instances = new ArrayList<String>();

        // With a null or empty instance id no instances are collected, so the status map and
        // tables stay empty and t stays null.
        if (instanceId != null && !instanceId.equals(""))
        {
          instances.add(instanceId);
          instances = getNestedSubprocInstances(instanceId, instances, Service.getLocale());
        }
        
        Map<String, Integer> stepStatusMap = new HashMap<String, Integer>();
        Table transitionInfo = new Table();
        Table imageInfo = new Table();
        for (String instId : instances)
        {
          // The sub process info of each instance is dropped before its image map is fetched.
          cachedSubProcessInfo.remove(instId);
          // get curent status of step
          Map<String, Integer> stepStatusMap_tmp = getStepStatuses(instId, deployVersion);
          // Statuses of later instances override earlier ones for the same step id.
          stepStatusMap.putAll(stepStatusMap_tmp);
  
          // get actual steps that were executed
          Table tmptransitionInfo = getInstanceTransitionData(instId);    

          // The first non-empty transition table is taken as is and later tables are appended to
          // it.
          if ( transitionInfo == null || transitionInfo.getRowCount() == 0 ) 
          {
            transitionInfo = tmptransitionInfo;
          }
          else if ( tmptransitionInfo != null && tmptransitionInfo.getRowCount() > 0 )
          {
            transitionInfo.appendRows(tmptransitionInfo.getValues());
          }
          
          // image map info of the instance
          Table tmpimageInfo = getSubprocessInstanceInfo(deployVersion, instId, user);
          // Same merge as the transition data: the first non-empty table collects the rows of the
          // rest.
          if ( imageInfo == null || imageInfo.getRowCount() == 0 )
          {
            imageInfo = tmpimageInfo;
          }
          else if ( tmpimageInfo != null && tmpimageInfo.getRowCount() > 0 )
          {
            imageInfo.appendRows(tmpimageInfo.getValues());
          }
          
        }

        if (instanceId != null && !instanceId.equals(""))
        {
           // Steps are read for the top instance only, not for each nested instance.
           t = getWSInstanceSteps(instanceId, modelId, deployVersion, Service.getLocale());
        }      
        // t may be null here when no instance id was given.
        IData[] statusData = buildStatusData(stepStatusMap, t);
        ValuesEmulator.put(imageData, "stepStatusArray", statusData);
        ValuesEmulator.put(imageData, "transitionArray", transitionInfo);
        Debug.logDebugPlus(4, 87, 119, imageInfo);
        ValuesEmulator.put(imageData, "imageMap", imageInfo);
      }
      return imageData;
    } catch (Exception e)
    {
      Debug.logError(16, 119, e.toString());
      Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
    }
  }


  /**
   * Returns the conversation ID for the instance.
   * 
   * @param instanceID Instance identifier
   * 
   * @return Conversation identifier
   * @throws MonitorException on error
   */
  public static final String getInstanceConversationID(String instanceID)
      throws MonitorException
  {
    // Initialisation failures are rethrown with the bare exception text, while query failures
    // below get the message 44.
    String conversationID;

    try
    {
      initialize();
    } catch (Exception e)
    {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }

    try
    {
      conversationID = _pa.getConversationId(instanceID);
      return conversationID;
    } catch (Exception e)
    {
      Debug.logError(44, 119, e.toString());
      Debug.logDebugPlus(4, 44, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(44, e.toString()));
    }        
  }

  /**
   * Returns the statuses of the steps of the instance instanceID,
   * keyed by step id, limited to the given sub node unless it is null or "0".
   */ 
  public static final Map<String, Integer> getStepStatuses(String instanceID, String subNodeId)
  {
    Map<String, Integer> statusMap = new HashMap<String, Integer>();
    try
    {
      initialize();
    } catch (Exception e)
    {
      // Fails soft: an initialisation error gives an empty map instead of an exception, so the
      // caller can still build its result.
      Debug.logCritical(1, 119);
      // Don't throw exception back to calling method to avoid failing
      // getInstance
      return statusMap;
    }

    try
    {
      // -------------------------------------------------------------------------
      // Retrieve LIST of ALL steps of the instance with their status
      // and instance iteration
      // -------------------------------------------------------------------------
      
      Query q = new Query();
      
      q.setQueryDistinct();
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATUS);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
      q.addFromTable(ProcessAccess.TBL_PROCSTEP);
      q.addFromTable(ProcessAccess.TBL_PROCRECENT);
      q.addFromTable(ProcessAccess.TBL_STEPDEF);                                                  
      q.addWhereCriterion(ProcessAccess.STEP_STATUS);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", instanceID);  
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                                           ProcessAccess.PROCRECENT_COL_IID);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
                                           STEPDEF_COL_STEPID);
      q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",
                                           STEPDEF_COL_PROCKEY);
      
      // null or "0" means no sub node restriction, so steps of all inline nodes are returned.
      if(subNodeId != null && !subNodeId.equals("0")){
        q.addWhereCriterion(
            STEPDEF_COL_INLNSTEPID, "=", 
            subNodeId);
      }          
      
      // Default instance iter is 1
      int iiter = 1;
      
      BasicList bl = _pa.getList(q.toString(), true);  
      
      int maxIter = _pa.getMaxProcIteration(instanceID);
                         
      while (bl.next())
      {
        Object[] steps = bl.getRow();
        String stepKey = (String)steps[bl.getIndex("STEPID")];
        int stepStatus = ((Integer)steps[bl.getIndex("STATUS")]);         
        // Concatenating with "" turns a null value into the text "null", which parseInt rejects;
        // the catch below then returns the statuses collected so far.
        String iter = steps[bl.getIndex("INSTANCEITERATION")]+"";
        
        if (iter != null && !iter.equals(""))
        {
          // Determine instance iteration of representative step
          iiter = Integer.parseInt(iter);
        }
        
        // steps of earlier iterations get the statuses for past iterations
        if (iiter < maxIter)
        {
          if (stepStatus == 2)
          {
            stepStatus = 20;
          }
          
          if ((stepStatus == 4) || (stepStatus == 64) || (stepStatus == 512))
          {
            stepStatus = 21;
          }
        }
        
        // Only step ids containing '_' get the precedence check; for other ids a later row simply
        // overwrites an earlier status.
        if (stepKey.indexOf('_') != -1 && statusMap.containsKey(stepKey))
        {
            // same step from different flows can have different statuses;
            // an already recorded status 2 is kept over 4096 or 1
            int oldStatus = ((Integer)statusMap.get(stepKey)).intValue();
            // A recorded 2 beats a later 4096 or 1, e.g. old 2 and new 1 keep 2; any other pair
            // takes the new status.
            if ( (oldStatus == 2) && ( (stepStatus == 4096) || (stepStatus == 1) ) )
            {
              stepStatus = oldStatus;
            }
        }
        
        statusMap.put(stepKey, new Integer(stepStatus));
      }  
    } catch (Exception e)
    {
      Debug.logError(35, 119, e.toString());
      Debug.logDebugPlus(4, 35, 119, Debug.stackTraceToString(e));

      // Don't throw exception to calling method to avoid failing getInstance

    } 
    
    Debug.logDebugPlus(4, 78, 119, statusMap.toString());
    return statusMap;  
  }
  
  /**
   * Returns the statuses of the steps of the instance instanceID
   * for the given deploy version
   * @param instanceID
   * @param deployVersion
   * @return Map<String, Integer> of the step statuses
   */
  public static final Map<String, Integer> getStepStatuses(String instanceID, int deployVersion)
  {
    Map<String, Integer> statusMap = new HashMap<String, Integer>();
    try
    {
      initialize();
    } catch (Exception e)
    {
      // Fails soft like the sub node variant: an empty map instead of an exception.
      Debug.logCritical(1, 119);
      // Don't throw exception back to calling method to avoid failing
      // getInstance
      return statusMap;
    }

    try
    {
      // -------------------------------------------------------------------------
      // Retrieve LIST of ALL steps of the instance with their status
      // and instance iteration
      // -------------------------------------------------------------------------
      
      Query q = new Query();
      
      q.setQueryDistinct();
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATUS);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
      q.addFromTable(ProcessAccess.TBL_PROCSTEP);
      q.addFromTable(ProcessAccess.TBL_PROCRECENT);
      q.addFromTable(TBL_STEPDEF);                          
      q.addWhereCriterion(ProcessAccess.STEP_STATUS);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", instanceID);  
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                                           ProcessAccess.PROCRECENT_COL_IID);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
                                           STEPDEF_COL_STEPID);
      q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",
                                           STEPDEF_COL_PROCKEY);
      // Restricts the step definitions to one deploy version, so rows of other deployed versions
      // of the model are not joined in.
      q.addWhereCriterion(STEPDEF_COL_DEPLVERSION, "=", new Integer(deployVersion));
      
      // Default instance iter is 1
      int iiter = 1;
      
      BasicList bl = _pa.getList(q.toString());  
      
      int maxIter = _pa.getMaxProcIteration(instanceID);
                         
      while (bl.next())
      {
        Object[] steps = bl.getRow();
        String stepKey = (String)steps[bl.getIndex("STEPID")];
        int stepStatus = ((Integer)steps[bl.getIndex("STATUS")]);         
        String iter = steps[bl.getIndex("INSTANCEITERATION")]+"";
        
        if (iter != null && !iter.equals(""))
        {
          // Determine instance iteration of representative step
          iiter = Integer.parseInt(iter);
        }
        
        // steps of earlier iterations get the statuses for past iterations
        if (iiter < maxIter)
        {
          if (stepStatus == 2)
          {
            stepStatus = 20;
          }
          
          if ((stepStatus == 4) || (stepStatus == 64) || (stepStatus == 512))
          {
            stepStatus = 21;
          }
        }
        
        // Unlike the sub node variant, the precedence check applies to every step id, with or
        // without '_'.
        if (statusMap.containsKey(stepKey))
        {
            // same step from different flows can have different statuses;
            // an already recorded status 2 is kept over 4096 or 1
            int oldStatus = ((Integer)statusMap.get(stepKey)).intValue();
            if ( (oldStatus == 2) && ( (stepStatus == 4096) || (stepStatus == 1) ) )
            {
              stepStatus = oldStatus;
            }
        }
        
        statusMap.put(stepKey, new Integer(stepStatus));
      }  
    } catch (Exception e)
    {
      Debug.logError(35, 119, e.toString());
      Debug.logDebugPlus(4, 35, 119, Debug.stackTraceToString(e));

      // Don't throw exception to calling method to avoid failing getInstance

    } 
    
    Debug.logDebugPlus(4, 78, 119, statusMap.toString());
    return statusMap;  
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelID and nodeID
   *
   * @param modelID model ID
   * @param nodeID node ID
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMap(String modelID, String nodeID)
  {                
    Debug.logDebugPlus(4, 97, 119, modelID, nodeID);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    // Outside the try, so an exception from initialize() reaches the caller instead of an empty
    // map.
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInline(modelID, nodeID);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          // Icon columns must arrive as Long; any other type throws ClassCastException, the
          // generic catch logs it, and the rows read so far are returned.
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          // A repeated step id keeps the bounds of its last row.
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelId
   *
   * @param modelId model ID
   * @param deployVersion deploy version
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMap(String modelId, int deployVersion)
  {                
    Debug.logDebugPlus(4, 97, 119, modelId);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    // As in the node variant, initialize() errors are not caught here.
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInline(modelId, deployVersion);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          // Same Long requirement as the node variant; a failure leaves a partly filled map.
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelID and nodeID
   * for the given version
   *
   * @param modelID model ID
   * @param nodeID node ID
   * @param version deploy version
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMapForSpecificVersion(
      String modelID, String nodeID, int version)
  {                
    Debug.logDebugPlus(4, 97, 119, modelID, nodeID);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    // initialize() errors propagate here too.
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInlineForSpecificVersion(
          modelID, nodeID, version);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          // Same Long requirement; a failure returns the bounds collected so far.
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
}
