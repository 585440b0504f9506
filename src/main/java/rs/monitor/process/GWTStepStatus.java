/*
 * Reports each step's status for one process instance as a JSONP response. _get filters the
 * callback name and parses deploymentVersion as an integer. It then fetches a map of step id to
 * Integer status from Instance.getStepStatuses, renders it as {stepList:[...]}, and writes
 * callback(body) through pub.flow:setResponseHeader and pub.flow:setResponse.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GWTStepStatus
{
	public static final void _get(IData pipeline)
		throws ServiceException
	{
		/*
		 * input: modelId, deploymentVersion, instanceId, callback
		 */
		ValuesEmulator.getString(pipeline, "modelId");
		ValuesEmulator.getInt(pipeline, "deploymentVersion");
		ValuesEmulator.getString(pipeline, "instanceId");
		String callbackFunc = ValuesEmulator.getString(pipeline, "callback");
		// Only letters, digits, '_', '$' and '.' are kept in the callback name.
		if (callbackFunc != null) {
			// keep only characters valid in a JSONP callback name
			callbackFunc = callbackFunc.replaceAll("[^A-Za-z0-9_$.]", "");
		}
		
		String PATH = "rs.monitor.process.GWTStepStatus";
		
		System.out.println("GWTStepStatus" + " callback: "+callbackFunc);
			
		try
		{
			String id = ValuesEmulator.getString(pipeline, "instanceId");
			ValuesEmulator.getString(pipeline, "modelId");
			String ver = ValuesEmulator.getString(pipeline, "deploymentVersion");
			// A missing or non-numeric deploymentVersion throws NumberFormatException here, which
			// reaches the catch block and is rethrown.
			int deployVersion = new Integer(ver).intValue();
		 
			// The entries come from a HashMap, so the order of steps in the output is not fixed.
			HashMap statusMap = (HashMap) Instance.getStepStatuses( id,  deployVersion);
			
			StringBuffer strBuff = new StringBuffer();
			strBuff.append("{stepList:");
			strBuff.append("[");
			
			int index=0;
			String stepId=null;
			int status;
			for (Iterator it = statusMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry ent = (Map.Entry)it.next();
				stepId = (String)ent.getKey();
				status = ((Integer)ent.getValue()).intValue();
				// A comma goes before every entry after the first. A map {S1=2, S2=3} gives
				// [{"stepId":"S1","status":2},{"stepId":"S2","status":3}], in whatever order the
				// map yields.
				if (index>0){
					strBuff.append(',');
				}
				index++;				
                strBuff.append("{");
				strBuff.append("\"stepId\":\""+stepId+"\",");  //stepID
				// status is written as a bare number, while stepId is a quoted string.
				strBuff.append("\"status\":"+status); //step status
				strBuff.append("}");
				
			}
			
			strBuff.append("]");
			strBuff.append("}");
			
			IData input = IDataFactory.create();
			ValuesEmulator.put(input, "fieldName", "Content-type");
			ValuesEmulator.put(input, "fieldValue", "application/json");
			Service.doInvoke("pub.flow", "setResponseHeader", input);
		  
			ValuesEmulator.put(input, "string", callbackFunc + "(" + strBuff.toString() + ")");
			ValuesEmulator.put(input, "contentType", "application/json");
			Service.doInvoke("pub.flow", "setResponse", input);				
              
		}
		catch (Exception e)
		{
			Debug.logError(31, 119, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "getSteps");
		}
	}
}
