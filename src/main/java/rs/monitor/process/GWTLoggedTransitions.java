/*
 * Serves the logged transitions of a process instance as a JSONP response. _get reads the
 * instance, model and deployment version and gets the image info from
 * Instance.generateImageInfoWS. It keeps that info in the pipeline as imageData, turns its
 * transitionArray rows into source/target pairs, and writes callback(body) through
 * pub.flow:setResponseHeader and pub.flow:setResponse.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.util.Table;

public class GWTLoggedTransitions
{
	public static final void _get(IData pipeline)
		throws ServiceException
	{
		/*
		 * input: instanceId, modelId, deploymentVersion, callback
		 */
		String id = ValuesEmulator.getString(pipeline, "instanceId");
		String modelId =ValuesEmulator.getString(pipeline, "modelId");
		int deployVersion =ValuesEmulator.getInt(pipeline, "deploymentVersion");
		String callbackFunc =ValuesEmulator.getString(pipeline, "callback");
		// Removes every character except letters, digits, '_', '$' and '.', so "cb(1);" becomes
		// "cb1".
		if (callbackFunc != null) {
			// keep only characters valid in a JSONP callback name
			callbackFunc = callbackFunc.replaceAll("[^A-Za-z0-9_$.]", "");
		}
		
		String PATH = "rs.monitor.process.GWTLoggedTransitions";
		
		System.out.println("GWTLoggedTransitions" + " callback: "+callbackFunc);
			
		StringBuffer strBuff = new StringBuffer();
		
		try
		{
			IData data = Instance.generateImageInfoWS(id,modelId,deployVersion, Service.getUser());

			ValuesEmulator.put(pipeline, "imageData", data);

			// The top-level key is written unquoted, so the body is a JavaScript object literal
			// rather than strict JSON.
			strBuff.append("{transitions:");
			strBuff.append("[");
			Table t = (Table) IDataUtil.get(data.getCursor(), "transitionArray");

			// A missing table or item array yields {transitions:[]}.
			if (t != null) {
				IData[] transitions = t.getItems();
	 
				if (transitions != null) {
					int index = 0;
					for (int i = 0; i <transitions.length; i++) {
						IData trans = transitions[i];
						String src = IDataUtil.getString(trans.getCursor(),
								"sourceStepId");
						String tgt = IDataUtil.getString(trans.getCursor(),
								"targetStepId");
						// index counts the rows written so far, so a comma goes before every entry
						// except the first. Two transitions A→B and B→C give
						// [{"src":"A","tgt":"B"},{"src":"B","tgt":"C"}].
						if (index > 0) {
							strBuff.append(",");
						}
						index++;

						strBuff.append("{");
						strBuff.append("\"src\":\"" + src + "\","); // sourceStepId
						strBuff.append("\"tgt\":\"" + tgt + "\""); // targetStepId
						strBuff.append("}");
					}
				}
			}
			strBuff.append("]");
			strBuff.append("}");
		
			System.out.println("string buff: "+strBuff.toString());
		
			IData input = IDataFactory.create();
			ValuesEmulator.put(input, "fieldName", "Content-type");
			ValuesEmulator.put(input, "fieldValue", "application/json");
			Service.doInvoke("pub.flow", "setResponseHeader", input);
		  
			// The input record that set the header is reused here. A null callback turns into the
			// text "null(" at the start of the body.
			ValuesEmulator.put(input, "string", callbackFunc + "(" + strBuff.toString() + ")");
			ValuesEmulator.put(input, "contentType", "application/json");
			Service.doInvoke("pub.flow", "setResponse", input);
			
		}
		catch (Exception e)
		{
			Debug.logError(31, 119, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
			
			System.out.println(PATH +" failed: "+e.getMessage());
			e.printStackTrace();
			MonitorUtil.rethrow(e, PATH, "getInstanceTransitions");
		}
	}
}
