/*
 * Sends the image-map rows of a process instance as a JSONP response. _get gets the image info
 * from Instance.generateImageInfoWS for the instance, model and deployment version, and keeps it
 * in the pipeline as imageData. Each row of its imageMap table becomes an object with modelId,
 * instanceId, deployVersion and stepId, and the result is written as callback({imageMap:[...]})
 * through pub.flow:setResponseHeader and pub.flow:setResponse.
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

public class GWTSubprocessInstanceInfo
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
		// Removes every character except letters, digits, '_', '$' and '.', so "a.b();" becomes
		// "a.b".
		if (callbackFunc != null) {
			// keep only characters valid in a JSONP callback name
			callbackFunc = callbackFunc.replaceAll("[^A-Za-z0-9_$.]", "");
		}
		
		String PATH = "rs.monitor.process.GWTSubprocessInstanceInfo";
			
		StringBuffer strBuff = new StringBuffer();
		
		try
		{
			IData data = Instance.generateImageInfoWS(id,modelId,deployVersion, Service.getUser());

			ValuesEmulator.put(pipeline, "imageData", data);

			// imageMap is written as an unquoted key, which makes the body a JavaScript literal
			// for the callback rather than strict JSON.
			strBuff.append("{imageMap:");
			strBuff.append("[");
			Table t = (Table) IDataUtil.get(data.getCursor(), "imageMap");

			// With no imageMap table or no items, the body is {imageMap:[]}.
			if (t != null) {
				IData[] imageRow = t.getItems();
	 
				if (imageRow != null) {
					int index = 0;
					for (int i = 0; i < imageRow.length; i++) {
						IData imageData = imageRow[i];
						String sModelId = IDataUtil.getString(imageData.getCursor(), "modelId");
						String sInstanceId = IDataUtil.getString(imageData.getCursor(), "instanceId");
						String sDeployVersion = IDataUtil.getString(imageData.getCursor(), "deployVersion");
						String sStepId = IDataUtil.getString(imageData.getCursor(),
								"stepId");
						// A comma goes before every row after the first. One row gives
						// [{"modelId":"M","instanceId":"I","deployVersion":"2","stepId":"S"}].
						if (index > 0) {
							strBuff.append(",");
						}
						index++;

						strBuff.append("{");
						strBuff.append("\"modelId\":\"" + sModelId + "\",");
						strBuff.append("\"instanceId\":\"" + sInstanceId + "\",");
						// deployVersion is read from the row as a string and written quoted,
						// unlike the int input.
						strBuff.append("\"deployVersion\":\"" + sDeployVersion + "\",");
						strBuff.append("\"stepId\":\"" + sStepId + "\"");
						strBuff.append("}");
					}
				}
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
			
			System.out.println(PATH +" failed: "+e.getMessage());
			e.printStackTrace();
			// Failures are logged, printed and rethrown under the operation name
			// getSubprocessInfo.
			MonitorUtil.rethrow(e, PATH, "getSubprocessInfo");
		}
	}
}
