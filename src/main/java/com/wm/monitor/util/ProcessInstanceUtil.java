/*
 * Copies process-instance query and priority inputs into a service pipeline, taking them from
 * either an IData record or a parsed JSON object, and adds helpers that split comma lists and
 * format an instance's running time. Each getPipelineFrom method writes keys through a cursor into
 * the pipeline it is given and returns that same object. The JSON parameter converter also
 * converts types and fills in defaults. It builds a map, String and int arrays and a Table from
 * the JSON arrays. The class keeps no state.
 */
package com.wm.monitor.util;

import com.webmethods.bpo.common.service.mon.util.WsClientUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProcessInstanceUtil {
	
  	/**
  	 * Returns each comma-separated item of "outputFields" upper-cased and trimmed, so "id, name"
  	 * gives [ID, NAME]. It returns null when the key is absent, and an empty string yields one
  	 * empty entry.
  	 */
  	public static List<String> getFieldListFromPipeline (IData pipeline) {
  		List<String> fieldList = null;
 		String fields = (String)ValuesEmulator.get(pipeline, "outputFields");
		if (fields!=null) {
			String[] strArray = fields.split(",");
				if (strArray != null && strArray.length > 0)
				{
							fieldList = new ArrayList<String>();
						for (int i=0; i<strArray.length; i++){
							fieldList.add(strArray[i].toUpperCase().trim());
						}
				}
		}
		return fieldList;
  		
  	}
	  /**
	   * Copies eleven query keys under their own names, mutating the pipeline in place.
	   */
	  public static IData getPipelineFromQueryIData(IData pipeline, IData processInstance)
	  {
	    IDataCursor instanceIDataCursor = pipeline.getCursor();
	    IDataCursor inputCursor = processInstance.getCursor();
	    IDataUtil.put(instanceIDataCursor, "processKey", IDataUtil.get(inputCursor, "processKey"));
	    IDataUtil.put(instanceIDataCursor, "pageNumber", IDataUtil.get(inputCursor, "pageNumber"));
	    IDataUtil.put(instanceIDataCursor, "pageSize", IDataUtil.get(inputCursor, "pageSize"));
	    IDataUtil.put(instanceIDataCursor, "status", IDataUtil.get(inputCursor, "status"));
	    IDataUtil.put(instanceIDataCursor, "fromDate", IDataUtil.get(inputCursor, "fromDate"));
	    IDataUtil.put(instanceIDataCursor, "toDate", IDataUtil.get(inputCursor, "toDate"));
	    IDataUtil.put(instanceIDataCursor, "startedTimeFrom", IDataUtil.get(inputCursor, "startedTimeFrom"));
	    IDataUtil.put(instanceIDataCursor, "startedTimeTo", IDataUtil.get(inputCursor, "startedTimeTo"));
	    IDataUtil.put(instanceIDataCursor, "instanceId", IDataUtil.get(inputCursor, "instanceId"));
	    IDataUtil.put(instanceIDataCursor, "customId", IDataUtil.get(inputCursor, "customId"));
	    IDataUtil.put(instanceIDataCursor, "isCustomIdExact", IDataUtil.get(inputCursor, "isCustomIdExact"));
	    instanceIDataCursor.destroy();
	    return pipeline;
	  }
	  
	  public static IData getPipelineFromPriorityIData(IData pipeline, IData processInstance)
	  {	  
		IDataCursor pipelineCursor = pipeline.getCursor();
	    IDataCursor inputCursor = processInstance.getCursor();		    
	    IDataUtil.put(pipelineCursor, "ProcessInstanceID", IDataUtil.get(inputCursor, "ProcessInstanceID"));
	    IDataUtil.put(pipelineCursor, "Priority", IDataUtil.get(inputCursor, "Priority"));
  	    pipelineCursor.destroy();
	    return pipeline;
	  }
	  
	  public static IData getPipelineFromPriorityJson(IData pipeline, JSONObject processInstance) {
			IDataCursor instanceIDataCursor = pipeline.getCursor();
			IDataUtil.put(instanceIDataCursor, "ProcessInstanceID", processInstance.get("ProcessInstanceID"));
			IDataUtil.put(instanceIDataCursor, "Priority", processInstance.get("Priority"));
		    instanceIDataCursor.destroy();
		    return pipeline;
	  }

	/**
	 * Unlike the IData variant, this copies seven keys, including outputFields (the key
	 * getFieldListFromPipeline reads), and no paging or process key.
	 */
	public static IData getPipelineFromQueryJson(IData pipeline, JSONObject processInstance) {
		IDataCursor instanceIDataCursor = pipeline.getCursor();
		IDataUtil.put(instanceIDataCursor, "instanceId", processInstance.get("instanceId"));
		IDataUtil.put(instanceIDataCursor, "customId", processInstance.get("customId"));
		IDataUtil.put(instanceIDataCursor, "fromDate", processInstance.get("fromDate"));
		IDataUtil.put(instanceIDataCursor, "toDate", processInstance.get("toDate"));
		IDataUtil.put(instanceIDataCursor, "status", processInstance.get("status"));
		IDataUtil.put(instanceIDataCursor, "isCustomIdExact", processInstance.get("isCustomIdExact"));
		IDataUtil.put(instanceIDataCursor, "outputFields", processInstance.get("outputFields"));
	    instanceIDataCursor.destroy();
	    return pipeline;
	}


	public static IData getPipelineFromParamJson(IData pipeline, JSONObject processInstance) {
		IDataCursor instanceIDataCursor = pipeline.getCursor();
		String match = (String)processInstance.get("matchString");
		IDataUtil.put(instanceIDataCursor, "matchString", match);
	//parse processKey
		JSONArray pkeys = (JSONArray) processInstance.get("processKey");
		if(pkeys != null && pkeys.size() > 0){
			// Maps each processKey to its modelVersion strings, or to null when it lists none, and
			// a repeated key overwrites the earlier one. For example,
			// [{processKey:"P1",modelVersion:["1","2"]}] gives {P1=[1,2]}.
			Map<String, String[]> keyMap = new HashMap<String, String[]>();
			for(int i = 0; i < pkeys.size(); i++){
				String k = (String)((JSONObject)pkeys.get(i)).get("processKey");
				JSONArray versions = (JSONArray)((JSONObject)pkeys.get(i)).get("modelVersion");
				String[] vs = null; 
				if(versions != null && versions.size() > 0){
					vs = new String[versions.size()];
					for(int j = 0; j < versions.size(); j++){
						vs[j] = (String)versions.get(j);
					}
				}
				keyMap.put(k, vs);	
			}
			IDataUtil.put(instanceIDataCursor, "processKey", keyMap);
		} 
		//model version(s)
		JSONArray mVersions = (JSONArray) processInstance.get("modelVersion");
		if(mVersions != null && mVersions.size() > 0){
			String[] modelVersions = new String[mVersions.size()];
			for(int i = 0; i < mVersions.size(); i++){
				
				// Here each element is an object holding its own modelVersion member, unlike the
				// plain strings inside processKey entries.
				modelVersions[i] = (String)((JSONObject)mVersions.get(i)).get("modelVersion");
			}
			IDataUtil.put(instanceIDataCursor, "modelVersion", modelVersions);
		}
		//status
		JSONArray sts = (JSONArray) processInstance.get("status");
		if(sts != null && sts.size() > 0){
			int[] status = new int[sts.size()];
			for(int i = 0; i < sts.size(); i++){
				try {
					// A status string that isn't an integer is skipped and leaves 0 at its index,
					// so the array keeps the JSON array's length.
					int j = (Integer.parseInt((String)(((JSONObject)sts.get(i)).get("status"))));
					status[i] = j; 
				} catch(NumberFormatException e) {}
			}
			IDataUtil.put(instanceIDataCursor, "status", status);
		}
		//fromDate
		try {
			// Any failure, including a missing value, stores 1.
			long fromdate = Long.parseLong((String)processInstance.get("fromDate"));
			IDataUtil.put(instanceIDataCursor, "fromDate", fromdate);
		} catch (Exception e) {
			IDataUtil.put(instanceIDataCursor, "fromDate", new Long(1));
		}
		//toDate
		try {
			// A missing toDate reaches parseLong as null, which throws NumberFormatException, so
			// it becomes 0.
			long todate = Long.parseLong((String)processInstance.get("toDate"));
			IDataUtil.put(instanceIDataCursor, "toDate", todate);
		} catch (NumberFormatException e) {
			IDataUtil.put(instanceIDataCursor, "toDate", new Long(0));
		}
		//range
		IDataUtil.put(instanceIDataCursor, "range", processInstance.get("range"));
		//filterBy
		String fb = (String)processInstance.get("filterBy");
		// A non-empty value passes through unchanged, while an absent or empty one stores Boolean
		// true. isAnd below follows the same rule.
		if(fb != null && !fb.equals(""))
			IDataUtil.put(instanceIDataCursor, "filterBy",(processInstance.get("filterBy")));
		else
			IDataUtil.put(instanceIDataCursor, "filterBy", true);

		//customData
		JSONArray table = (JSONArray) processInstance.get("customData");
		if(table != null){
			// Each customData object becomes one row of four strings in this order. An empty array
			// still stores a table with no rows, and a missing one stores nothing.
			String[] columns = {"fieldAlias", "fieldType", "fieldOp", "fieldValue"};
			Table t = new Table(columns); 
			for(int i = 0; i < table.size(); i++){
				JSONObject o = (JSONObject) table.get(i);
				String[] a = new String[4];
				a = new String[]{(String)o.get("fieldAlias"), (String)o.get("fieldType"), (String)o.get("fieldOp"), (String)o.get("fieldValue")};
				//e.g ("testValue", "STRING", "in", "cust1,cust2");
				t.addRow(a);
			}
			IDataUtil.put(instanceIDataCursor, "customData", t);
		}
		String ia = (String)processInstance.get("isAnd");		
		if(ia != null && !ia.equals(""))
			IDataUtil.put(instanceIDataCursor, "isAnd", processInstance.get("isAnd"));
		else
			IDataUtil.put(instanceIDataCursor, "isAnd", true);
		
		// A given value stays a String, otherwise the Integer 0 is stored, so readers may see
		// either type.
		String maxRows = (String)processInstance.get("maxRows");		
		if(maxRows != null && !maxRows.equals(""))
			IDataUtil.put(instanceIDataCursor, "maxRows", maxRows);
		else
			IDataUtil.put(instanceIDataCursor, "maxRows", 0);
		try {
			// pageNumber must be a JSON integer (a Long), so 3 becomes "3". A missing value or a
			// String throws and stores -1.
			Long pageNumberLng = (Long) processInstance.get("pageNumber");
			String pageNumber = String.valueOf(pageNumberLng.longValue());
			ValuesEmulator.put(instanceIDataCursor, "pageNumber", pageNumber);
		} catch (Exception e) {
			ValuesEmulator.put(instanceIDataCursor, "pageNumber", -1);
		}
		try {
			Object pageSize = (Object) processInstance.get("pageSize");
			String sps = null;
			// A Long becomes its decimal string, null or "" defaults to "10", and a String passes
			// through. Any other type leaves sps null, and null is stored.
			if (pageSize instanceof Long) {
				sps = String.valueOf(((Long) pageSize).longValue());
			} else if (pageSize == null || pageSize.equals("")) {
				sps = "10";
			} else if (pageSize instanceof String) {
				sps = (String) pageSize;
			}

			ValuesEmulator.put(instanceIDataCursor, "pageSize", sps);
		} catch (Exception e) {
			ValuesEmulator.put(instanceIDataCursor, "pageSize", 10);
		}
	    instanceIDataCursor.destroy();
	    return pipeline;
	}
	
	/**
	 * Parses "1,4,8" into [1,4,8]. Items are not trimmed, so "1, 4" throws NumberFormatException,
	 * and null input returns null.
	 */
	public static int[] getIntArrayfromString (String str) {
		int[] intArray = null;
		if (str != null) {
			String[] strArray = str.split(",");
	
				if (strArray != null && strArray.length > 0)
				{
					intArray = new int[strArray.length];
						for (int i=0; i<strArray.length; i++){
							intArray[i] = Integer.parseInt(strArray[i]);
						}
				}
		}
		return intArray;
		
	}
	
	/**
	 * Measures from startTime to lastTime when lastStatus is 2, 4 or 1024, gives 0 for 32768 or 8,
	 * and measures to the current time otherwise. A firstStatus other than 1 passes -1. For
	 * example, statuses 1 and 2 with lastTime 5000 and startTime 2000 give 3000.
	 */
	public static String getDurationString(int firstStatus, int lastStatus, long lastTime, long startTime) {
		
		long duration = -1;
		if(firstStatus == 1) {			
			if(lastStatus == 2 || lastStatus == 4 
					|| lastStatus == 1024 ) {
				// measured up to the last status change
				duration = lastTime - startTime;				
			} else if (lastStatus == 32768 || lastStatus == 8) {
				duration = 0; // no end time can be calculated for these states
				
			} else {
				// measured up to now
				duration = System.currentTimeMillis() - startTime;
			}
		}
		return WsClientUtil.getDurationString(duration);
	}
}
