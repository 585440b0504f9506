package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.util.Table;
import com.wm.util.Values;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers that read process instance data through the shared access objects held in _pa and
 * _sa and shape it into tables, maps and transition vectors for the monitor views.
 */
public class Instance
    implements Constants,
        TableConstants
{
    
    /**
     * Shared by every caller and left null until initialize() runs, so each public method that
     * reads _pa calls initialize() first.
     */
    public static ProcessAccess _pa = null;
    public static ServiceAccess _sa = null;
    
    /**
     *
     * Parses through the step rows returned from the query and removes the ones
     * that duplicate a step with a superseded status.
     *
     * @param bl the step rows
     * @return the filtered step rows, positioned before the first row
     */
    public static BasicList filterInstanceSteps(BasicList bl) throws MonitorException {
    
        // Use a hashmap discardMap to store entries that must be discarded.
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
        
        // Special case: steps first seen with status 2.
        Map<StepInfo, Integer> stepSuccessDiscardMap = new HashMap<StepInfo, Integer>();
        
        // First pass over the rows: only the first status seen for each step key is stored, and
        // every later row with the same key decides what is dropped in the second pass.
        while (bl.next()) {
            Object[] row = bl.getRow();
        
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            
            // The key is built from label, id, iteration, instance id, instance iteration and
            // audit timestamp, so two rows count as the same step only when all six match, and the
            // status is not part of the key.
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);
            
            // If the step was already seen, remember which status has to be discarded.
            // If not, add it to the HashMap indicating a first "seen"
            if (stepStatusMap.containsKey(stepInfoObject)) {
            
                // Holds the first status recorded for this key, not the status of the current row.
                Integer status = stepStatusMap.get(stepInfoObject);
                
                // Special case: the step was first seen with status 2, so the later status is discarded
                if (status.intValue() == 2) {
                
                    // When the first status was 2, the current later status is the one marked for
                    // removal and the first row stays. With three rows for one key, only the last
                    // later status is kept in this map.
                    stepSuccessDiscardMap.put(stepInfoObject, statusValue);
                } else {
                
                    // Regular case, the status seen first is discarded later.
                    discardMap.put(stepInfoObject, status);
                }
            }
            else {
                // The first occurrence only records its status here; it is not marked for removal
                // yet.
                stepStatusMap.put(stepInfoObject, statusValue);
            }
        }
        
        // Rewinds the list so the second pass can see every row again, because the first pass left
        // the cursor past the end.
        bl.beforeFirst();
        // Now that the hashmaps have been created, use them to pare out the incoming rows.
        while (bl.next()) {
        
            // Get a step
            Object[] row = bl.getRow();
        
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            // Check to see if that step is marked for deletion.
            if (discardMap.containsKey(stepInfoObject)) {

                // If it is, then check the status of the incoming step.
                // If it matches the status for deletion, then delete it.
                // Otherwise, it should be kept ...
                if (statusValue.equals(discardMap.get(stepInfoObject)))  {
                    // Every row of this key whose status equals the marked one is removed, so
                    // duplicates that share that status all go.
                    bl.remove();
                }   
            }
            
            // Special case, sweep out the later statuses of a step first seen with status 2.
            if (stepSuccessDiscardMap.containsKey(stepInfoObject)) {
                // This check runs even when the row was already removed just above; it only
                // matters when both maps hold the same key.
                if (statusValue.equals(stepSuccessDiscardMap.get(stepInfoObject)))
                    bl.remove();
            }
        }
        Debug.logDebugPlus(4, 98, 119, bl);
        
        // Rewinds again so the caller starts before the first remaining row, as the method
        // contract states.
        bl.beforeFirst();
        return bl;
    }

    /**
     * Get the data to fill up the field names tab in the left side menu.
     *
     * @param instanceID 	The instance id.
     * @return Table 		field names for an instance.
     * @throws MonitorException
     * @see com.wm.monitor.db.ProcessAccess
     */
    public static final Table getFieldNames(String instanceID) throws MonitorException {
        // Has to run before the null check so that _pa is set; an empty or null id still returns
        // null without querying.
        initialize();
        try {
            if ((instanceID == null) || instanceID.equals("")) {
                return null;
            }
            BasicList bl = _pa.getFieldNames(instanceID);
            Debug.logDebugPlus(4, 99, 119, instanceID, bl);
            
            // The table takes the column names of the query result, so callers index it by the
            // database column names.
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }

            return t;
        } catch (Exception e) {
            Debug.logError(56, 119, e);
            Debug.logDebugPlus(4, 56, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
    }

    /**
     * Get the data to fill up the document names tab in the left side menu.
     *
     * @param instanceID 	The instance id.
     * @return Table 		document names for an instance.
     * @throws MonitorException
     * @see com.wm.monitor.db.ProcessAccess
     */
    public static final Table getDocumentNames(String instanceID)
        throws MonitorException {

        // Same pattern as getFieldNames: a null or empty id gives null, and any failure is logged
        // and rethrown as MonitorException.
        initialize();
        try {
            if ((instanceID == null) || instanceID.equals("")) {
                return null;
            }
            BasicList bl = _pa.getDocumentNames(instanceID);
            Debug.logDebugPlus(4, 100, 119, instanceID, bl);
        
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
        
            return t;
        } catch (Exception e) {
            Debug.logError(57, 119, e);
            Debug.logDebugPlus(4, 57, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
    }

    /**
     * @param instanceID the instance id.
     * @param docName the document name.
     * @param fieldName the field name.
     * @param sortBy the col name to sort by.
     * @param sort ascending or descending sort.
     * @return Table containing custom process data for the given instance
     * @throws MonitorException
     */
    public static final Table formatCustomProcessData(String instanceID, String recent, String docName,
            String fieldName,String sortBy, String sort, Locale locale)
            throws MonitorException {
            
        BasicList bl = null;
        initialize();
        try {
            // A failed query is only logged here; bl stays null and the method returns a table
            // with headers and no rows.
            bl = _pa.getCustomProcessData(instanceID, recent, docName, fieldName, sortBy, sort, locale);
            Debug.logDebugPlus(4, 94, 119, bl);           
        } 
        catch (Exception e) {
            Debug.logError(8, 119, Debug.stackTraceToString(e));   
        }
            
        // The column order fixes the positions 0 to 7 that the tr array writes to below.
        String[] cols = {"STEPLABEL","INSTANCEITERATION","STEPITERATION","DOCUMENTNAME","FIELDNAME","STRINGVALUE","NUMBERVALUE","DATEVALUE"};
        Table t = new Table(cols);
        String oldStepName = null;
        String oldDocName = null;
        String olditer = null;
        String oldsiter = null;
        try {
            if (bl != null) {
            while (bl.next()) {
                Object[] row = bl.getRow();

                String stepName = (String)row[bl.getIndex("STEPLABEL")];
                String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
                String siter = "" + row[bl.getIndex("STEPITERATION")];
                String docname = (String)row[bl.getIndex("DOCUMENTNAME")];
                String fldname = (String)row[bl.getIndex("FIELDNAME")];
                String strgval = (String)row[bl.getIndex("STRINGVALUE")];
                
                // Throws ClassCastException or NullPointerException when NUMBERVALUE is not a
                // Float or is null; that is caught below and rethrown as MonitorException.
                String numval = ((Float)row[bl.getIndex("NUMBERVALUE")]).toString();
                
                String dateval = (String)row[bl.getIndex("DATEVALUE")];
                
                // A new row starts all null. The grouping columns 0 to 3 are filled only when they
                // change from the previous row, so repeated labels show up blank.
                String[] tr = new String[cols.length];
                tr[4] = fldname;
                tr[5] = strgval;
                tr[6] = numval;
                tr[7] = dateval;
                
            
                // A new step label resets both iteration trackers, so the first row of every step
                // always prints its iterations again.
                if (oldStepName == null || (!oldStepName.equals(stepName))) {
                    tr[0] = stepName;
                    oldStepName = stepName;
                    olditer = null;
                    oldsiter = null;
                }
                // A new instance iteration repeats the step label and document name and resets the
                // step iteration, so the next check fills it too.
                if (olditer == null || (!olditer.equals(iiter))) {
                    tr[1] = iiter;
                    //fill in the step name
                    tr[0] = stepName;
                    tr[3] = docname;
                    olditer = iiter;
                    
                    oldsiter = null;
                }
                // A new step iteration fills in all the leading columns, so each iteration block
                // starts with a complete row.
                if (oldsiter == null || (!oldsiter.equals(siter))) {
                    tr[2] = siter;
                    //fill in the step name and instance iteration
                    tr[0] = stepName;
                    tr[1] = iiter;
                    tr[3] = docname;
                    oldsiter = siter;
                    
                }
                // The document name is tracked on its own and is not reset by the other changes,
                // so it is shown again only when it differs from the last one seen.
                if (oldDocName == null || (!oldDocName.equals(docname))) {
                    tr[3] = docname;
                    oldDocName = docname; 
                }               
                t.addRow(tr);
                
            }
            }
        } 
        catch (Exception e) {
            Debug.logError(53, 119, e);
            Debug.logDebugPlus(4, 53, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(53, e.toString()));
        }
        return t;
    }
    
    /**
     * A shared static map; any use of it from concurrent requests would need synchronization.
     */
    private static Map<String, Table> cachedSubProcessInfo = new HashMap<String, Table>();
    public static final int DOCNM_COL = 0;
    public static final int FLDNM_COL = 1;

    /**
     * Builds the activity log lists from the given step rows.
     *
     * @param bl the step rows
     * @return an array holding the cid to step id map, the step id to step label map and the cid set
     * @throws MonitorException
     */
    public static Object[] createActLogList(BasicList bl) throws MonitorException {
        HashMap<String, String> cidStepID = new HashMap<String, String>();
        HashMap<String, String> names = new HashMap<String, String>();
        HashSet<String> cidList = new HashSet<String>();
        try {
            // getRowCount() is checked before next(), so a null or empty list gives the three
            // empty collections without error.
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String)row[bl.getIndex("STEPID")];
                    String stepName = (String)row[bl.getIndex("STEPLABEL")];
                    // A later row with the same step id replaces the earlier label. Only names is
                    // filled here; cidStepID and cidList are always returned empty.
                    names.put(stepid, stepName);
                }
            }
        }
        catch (Exception e) {
            Debug.logError(50, 119, e.toString());
            Debug.logDebugPlus(4, 50, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(50, e.toString()));
        }
        // Callers read the result by position: 0 is the cid to step id map, 1 is the step id to
        // label map, 2 is the cid set.
        return new Object[] {cidStepID, names, cidList};
    }

    /**
     * This method creates the list of invoked services for an individual instance
     *
     * @param instanceID The id of the running process instance.
     */
    public static final IData getInstanceServices(String instanceID, Locale locale) throws MonitorException {

        // Both _pa and _sa are needed: process data for the model name and service data for the
        // services.
        initialize();
        initializeSA();
        
        String processName = null;
        try {
            //process name
            String[] keyVersion = _pa.getModelIDForInstance(instanceID);
            // Index 0 of the returned pair is the model id; a lookup failure only logs, and
            // modelName is then stored as null.
            String modelID = keyVersion[0];
            processName = DbUtil.getProcessLabel(modelID);
        }
        catch (Exception te) {
            Debug.logError(26, 119, te.toString());            
        }     
        Table t = null;
        BasicList bl = null;
        InList rcidList = new InList();
        IData data = IDataFactory.create();

        try {
            // The returned steps are not used, so rcidList stays empty.
            _pa.getInstanceStepsAll(instanceID, locale);
            // Because rcidList is never filled, this branch does not run and "services" is stored
            // as null.
            if (!rcidList.isEmpty()) {
                bl = _sa.getServicefromRCIDList(rcidList);
                Debug.logDebugPlus(4, 101, 119, instanceID, bl);
                if (bl.getRowCount() > 0) {
                    t = new Table(bl.getFields());
                    while (bl.next()) {
                        t.addRow(bl.getRow());
                    }
                }        
            }             
        }
        catch (Exception e) {
            Debug.logCritical(224, 119, e.toString());       
            Debug.logDebugPlus(4, 224, 119, Debug.stackTraceToString(e));       
            throw new MonitorException(e, PkgUtil.msg(224, e.toString()));
        }     
        
        // Both keys are always written, even when their values are null.
        ValuesEmulator.put(data, "modelName", processName);
        ValuesEmulator.put(data, "services", t);
            
        return data;
    }

    /**
     * This method returns a Vector of com.wm.monitor.app.StepTransition objects
     * which enumerates the paths from steps to subsequent steps taken by an instance.
     * The modelID is used to look up the step and transition definitions of the model.
     *
     * @param id the id of a given instance.
     * @param modelID the model ID for that instance.
     * @return Vector of com.wm.monitor.app.StepTransition objects
     * @throws MonitorException
     */
    public static final Vector<StepTransition> getStepTransitionHighlights(String id,
        String modelID)
        throws MonitorException {

        initialize();
        
        Vector<StepTransition> transSet = new Vector<StepTransition>();
        
        try {
            // All three overloads read the same audit transitions for the instance and differ only
            // in which model definitions they load.
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
            
            // With no audit rows, the model definitions are not loaded and an empty vector is
            // returned.
            if (bl.getRowCount() > 0) {
                // Get the whole set of step transition definitions
                Map<String, StepTransDefContainer> transDefs = com.wm.monitor.app.Model.getStepTransDefinitions(modelID);
                StepDefContainer container = com.wm.monitor.app.Model.getStepDefinitions(modelID);
                transSet = createTransitionSet(bl, transDefs, container);

            }
            return transSet;
        } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
        }
    } //ends getStepTransitionHighlights
    
    
    /**
     * This method returns a Vector of com.wm.monitor.app.StepTransition objects
     * which enumerates the paths from steps to subsequent steps taken by an instance.
     * The modelID and deployVersion are used to look up the step and transition
     * definitions of the model.
     *
     * @param id the id of a given instance.
     * @param modelID the model ID for that instance.
     * @param deployVersion deployed version of the model.
     * @return Vector of com.wm.monitor.app.StepTransition objects
     * @throws MonitorException
     */
    public static final Vector<StepTransition> getStepTransitionHighlights(String id,
       String modelID, int deployVersion)
       throws MonitorException {

       initialize();

       Vector<StepTransition> transSet = new Vector<StepTransition>();
        
       try {
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
           
           if (bl.getRowCount() > 0) {
               // Get the whole set of step transition definitions
               Map<String, StepTransDefContainer> transDefs = Model.getStepTransDefinitions(modelID, deployVersion);
               StepDefContainer container = Model.getStepDefinitions(modelID, deployVersion);
               transSet = createTransitionSet(bl, transDefs, container);
            
           }
           return transSet;
       } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
       }
    } //ends getStepTransitionHighlights with version info
    
 
    public static final Vector<StepTransition> getStepTransitionHighlightsForSpecificVersion(String id,
      String modelID, int version)
      throws MonitorException 
    {
      initialize();
      
      Vector<StepTransition> transSet = new Vector<StepTransition>();
      
       try {
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
            
            if (bl.getRowCount() > 0) {
               // Get the whole set of step transition definitions
               Map<String, StepTransDefContainer> transDefs = Model.getStepTransDefinitionsForSpecificVersion(modelID, version);
               // The step definitions take the version as a string, while the transition
               // definitions take it as an int.
               StepDefContainer container = Model.getStepDefinitionsForSpecificVersion(modelID, new Integer(version).toString());
               transSet = createTransitionSet(bl, transDefs, container);
            
           }
           return transSet;
       } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
           throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
        }
    } 
    
    
    /**
     * For each audit row that has both endpoints, adds one path per level 0 definition and two
     * paths per level 1 or other definition for the source step. Each path also carries the inline
     * ids of both the source and the target.
     */
    public static final Vector<StepTransition> createTransitionSet(BasicList transitions, Map<String, StepTransDefContainer> transDefs, StepDefContainer container)
        throws MonitorException {
    
        // Create vector to hold transition entries
        Vector<StepTransition> transSet = new Vector<StepTransition>();
        
        // Get hashmap of inline step defs --- the keys are the inline stepids,
        // and the values are the vectors of inline step defs.
        HashMap<String, Vector<StepDefinition>> inlineHash = container.getInlineDefs();
        Debug.logDebugPlus(4, 103, 119, inlineHash);
        
        // Get a hashmap of the stepids and stepdefs. 
        HashMap<String, StepDefinition> stepidHash = container.getStepIDDefs();
        Debug.logDebugPlus(4, 104, 119, stepidHash);

        try {
            // Iterate through the rows of the audit table
            while(transitions.next()) {
                Object[] row = transitions.getRow();
                    
                String source = (String)row[transitions.getIndex("SOURCESTEPID")];
                String target = (String)row[transitions.getIndex("TARGETSTEPID")];
                Debug.logDebugPlus(4, 105, 119, source, target);
                                        
                // Rows with a null endpoint are skipped. A step id that is missing from stepidHash
                // causes a NullPointerException, which is rethrown as MonitorException.
                if (source != null && target != null) {
                    
                    // Find the inline stepid of both the source and the target
                    String srcInlineID = stepidHash.get(source).getInlineStepID();
                    String tgtInlineID = stepidHash.get(target).getInlineStepID();

                        // A source with no transition definitions contributes no paths, even
                        // though it shows up in the audit rows.
                        if (transDefs.get(source) != null) {    
                        // Get the container of transition definitions for the source step.                      
                        StepTransDefContainer c = transDefs.get(source);
                         Vector<StepTransDefinition> v = c.getTransitions();
                        
                        for (int i = 0; i < v.size(); i++) {    
                            // For every definition, check the level and act accordingly.
                            StepTransDefinition std = v.get(i);
                            Debug.logDebugPlus(4, 106, 119, std);
                                                    
                            // A direct path. It is added once for each level 0 definition, so
                            // several such definitions produce duplicate entries.
                            if (std.getLevel() == 0) {
                                // If no level, add path.
                                transSet.add(new StepTransition(source, target, 
                                    srcInlineID, tgtInlineID));
                                
                            }
                            else if (std.getLevel() == 1) {
                                // The target lies in an inline: add the path from the source
                                // to the inline step of the target.
                                StepDefinition sd = stepidHash.get(target);
                                
                                // Splits the path in two: source to the inline container of the
                                // target, then the inline step that references the source to the
                                // target.
                                String inlineid = sd.getInlineStepID();
                                transSet.add(new StepTransition(source, inlineid,
                                    srcInlineID, tgtInlineID));
                                
                                // Find the inline step whose refstepid is the source
                                // and add the path from it to the target.
                                Vector<StepDefinition> inlineList = inlineHash.get(inlineid);
                                // Returns null when no inline entry refers to the source, and the
                                // resulting transition then has a null endpoint.
                                String stepid = getInlineSource(inlineList, source);
                                transSet.add(new StepTransition(stepid, target,
                                    srcInlineID, tgtInlineID));
                            }
                            else {
                                // The source lies in an inline: add the path from the
                                // inline step of the source to the target.
                                StepDefinition sd = stepidHash.get(source);
                                // Any level other than 0 or 1 is treated as the source lying
                                // inside an inline: the inline container goes to the target, and
                                // the source goes to the inline step that references the target.
                                String inlineid = sd.getInlineStepID();
                                transSet.add(new StepTransition(inlineid, target, srcInlineID, tgtInlineID));
                                
                                // Find the inline step whose refstepid is the target
                                // and add the path from the source to it.
                                Vector<StepDefinition> inlineList = inlineHash.get(inlineid);
                                // The target is passed as the reference to look up, so the step
                                // returned is the one whose refstepid is the target.
                                String stepid = getInlineSource(inlineList, target);                            
                                transSet.add(new StepTransition(source, stepid, srcInlineID, tgtInlineID));
                                
                            }
                        }
                        }
                }
            }
        } catch (Exception e) {
            Debug.logError(904, 119, e.toString());
            Debug.logDebugPlus(4, 904, 119, Debug.stackTraceToString(e));
           throw new MonitorException(e, PkgUtil.msg(904, e.toString()));
        }
        
        return transSet;
    }

    /*
     * This method searches through an inline definition vector and returns the stepid
     * of the entry whose refstepid matches the given source.
     */
    public static final String getInlineSource(Vector<StepDefinition> inlineList, String source) {
        // Fails with NullPointerException when inlineList is null, for example when the inline id
        // has no entry in the map.
        for (int i = 0; i < inlineList.size(); i++) {
            StepDefinition sd2 = inlineList.get(i);
            if (source != null && sd2 != null && source.equals(sd2.getRefStepID())) {
                // The first match wins; null entries and a null source never match.
                return sd2.getStepID();
            }
        }
        return null;
    }
    
    /**
     * This method creates a Table representation of an image map for a model, including any callable flows and inlines.
     *
     * @param boundsMap hashmap of stepID,Rectangle pairs
     * @param modelID the modelID of the model that is originally graphed.
     * @param version the main model deployVersion
     * @param subNodeID the stepid of the node just clicked.
     * @return a table keyed by SUBPROCESS,CID holding an image map (main step id,start x,start y,end x, end y)
     */
    
    @SuppressWarnings("unchecked")
    public static final Table createImageMap(HashMap<String, Rectangle> boundsMap, 
        String modelID, int version, String subNodeID, String id, User user) {
                 
        // Stays an empty table with headers if the query fails early, and any exception is only
        // logged, so callers always get a table back.
        Table subprocTable = null;
        Table t2 = null;
        BasicList bl = null;
                      
        try{
            
            // Get all of the steps, subprocesskeys for a model.
            String[] cols = {"modelId", "id", "x", "y", "x2", "y2", "modelType", "deploymentVersion","stepid"};   
            subprocTable = new Table(cols);
             
            //note that SUBPROCESSKEY is a modelID *or* CID of the subprocess that has been invoked.        
            bl = _pa.getImageMap(modelID,version);
            Debug.logDebugPlus(4, 107, 119, bl);
            
            if (bl != null && bl.getRowCount() > 0) {
                
                //check that user has permission to see the processes defined in the graph 
                bl.filter("SUBPROCESSKEY",Permissions.getFilterSetting(user, "modelFilter"));
                
                t2 = new Table(bl.getFields());
                while (bl.next()) {
                    t2.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 68, 119);
                }
                
                // Filter out the rows that don't belong to the current view
                for (int i=0; i < t2.getRowCount(); i++) {
                    // Rows are deleted in place, so the index steps back after each deletion;
                    // otherwise the row that moves into slot i would be skipped.
                    Values v = t2.getRow(i);
                    String subkey = (String)v.get("SUBPROCESSKEY");
                    String inlineId = (String)v.get("INLINESTEPID");
                    
                    // A null subNodeID means the top-level view, where every step that sits inside
                    // an inline is hidden.
                    if (subNodeID == null) {
                        // filter out inlines from first view
                        if(inlineId != null){
                            //inline step from main model, do not show
                            t2.deleteRow(i);
                            //need to go back a row after the row is deleted
                            i--;
                        }
                    }
                    else if (!subNodeID.equals("0") && !subNodeID.equals(inlineId) && subkey == null) {
                        //if not inline step and not subkey (flows)
                        //only show subkeys for a particular flow
                        t2.deleteRow(i);
                        i--;
                    }
                }                                               
                                                        
                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    Debug.logDebugPlus(6, 69, 119, v.toString());
                    
                    // Get stepID, subprocesskey and step type
                    String stepId = (String)v.get("STEPID");
                    // subId starts as the subprocess key but is then overwritten with the child
                    // instance id. subProcKey keeps the original key for the output row.
                    String subId = (String)v.get("SUBPROCESSKEY");
                    String subProcKey = (String)v.get("SUBPROCESSKEY");
                    int type = ((Integer)v.get("TYPE")).intValue();
                    String[] childIdIter = null;
                    String childId = null;
                                      
                    // Steps of type 7 look up their child instance with a LIKE match.
                    if (type == 7) {    
                        // Index 0 holds the child instance id; for type 7 the lookup uses a LIKE
                        // match on the key.
                        childIdIter = _pa.getChildInstanceIdLike((String)subId, id, (String)stepId);
                        //If nothing found and version is 1:
                        String childID = childIdIter[0];
                        // The broader retry, which ignores the step id, is done only for version 1
                        // models.
                        if ((childID == null) && (version == 1)) {
                            //An entry might have been made under any step name and iteration or
                            //subprocess_step_id.
                            childIdIter = _pa.getChildInstanceIdLike((String)subId, id);
                        }
                        subId = childIdIter[0];
                        childId = subId;
                    }
                    else {
                        childIdIter = _pa.getChildInstanceId((String)subId, id, (String)stepId);
                        //If nothing found and version is 1:
                        String childID = childIdIter[0];
                        if ((childID == null) && (version == 1)) {
                            //An entry might have been made under any step name and iteration or
                            //subprocess_step_id.
                            childIdIter = _pa.getChildInstanceId((String)subId, id);
                        }
                        subId = childIdIter[0];
                        childId = subId;
                    }
                    
                    

                    //get coordinates for that step name
                    if (boundsMap.containsKey(stepId)) {
                        Rectangle r = (Rectangle)boundsMap.get(stepId); 
                        String x = Integer.toString(r.x);
                        String y = Integer.toString(r.y);
                        // The end corner is the origin plus the size, for example x 10 and width
                        // 40 give x2 50.
                        String x2 = Integer.toString(r.x + r.width);
                        String y2 = Integer.toString(r.y + r.height);
                    
                        if (childId != null) {
                            //a child instance exists for this step
                            subNodeID = stepId;
                        }
                        
                        String deploymentVersion = _pa.getSubProcessDeploymentVersion(id,subNodeID);
                        int modelType = 0;
                        if (deploymentVersion != null) {
                            // parseInt throws on a non-numeric version; the catch below logs it
                            // and stops building rows.
                            modelType = _pa.getModelType(subProcKey, Integer.parseInt(deploymentVersion));
                        }
                        if (childId == null) {
                            //Fill corresponding model id, instance id and model deployment version in table (to be given as value to imagemap name) 
                            String[] row = {modelID, id, x,y,x2,y2,String.valueOf(modelType),String.valueOf(version),stepId};
                            subprocTable.addRow(row);
                        }
                        else {
                            //childID will hold the instance id for the subprocess therefore we are now interested in the
                            //subprocesskey, for the url to show the inprogress view, instead of the modelID
                            String[] row = {subProcKey, childId, x,y,x2,y2,String.valueOf(modelType),deploymentVersion,stepId};
                            subprocTable.addRow(row);
                        }
                    }
                }
            }                          
        }
        catch (Exception e) {
            Debug.logError(17, 119, e.toString());
            Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
        }

        return subprocTable;
    }
}
