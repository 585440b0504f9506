/*
 * Returns a deployed process model's XML as a JSONP response. The XML is fetched by model id and
 * deployment version and kept in the pipeline as processXml when it is not blank. It is sent
 * URL-encoded inside callback({"processXml":"..."}).
 */
package rs.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

import java.net.URLEncoder;

public class GWTModel
{
  
	public static final void _get(IData pipeline)
		throws ServiceException
	{
		/*
		 * input: modelId, deploymentVersion, callback
		 */
		String processModelId = ValuesEmulator.getString(pipeline, "modelId");
		int deploymentVersion = ValuesEmulator.getInt(pipeline, "deploymentVersion");
		String callbackFunc = ValuesEmulator.getString(pipeline, "callback");
		if (callbackFunc != null) {
			// keep only characters valid in a JSONP callback name
			callbackFunc = callbackFunc.replaceAll("[^A-Za-z0-9_$.]", "");
		}
		
		String PATH = "rs.monitor.process.GWTModel";
		
		try
		{
		String xml= Model.getProcessXML(processModelId,deploymentVersion);
		// XML that is null or only whitespace is not stored and is sent as an empty string, which
		// also keeps URLEncoder from receiving null.
		if (xml!=null && !"".equals(xml.trim())) {
			ValuesEmulator.put(pipeline, "processXml", xml);
		} else {
			xml="";
		}
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "fieldName", "Content-type");
		ValuesEmulator.put(input, "fieldValue", "application/json");
		Service.doInvoke("pub.flow", "setResponseHeader", input);
	  
		// URL-encoding stops quotes and line breaks from ending the JSON string early. For
		// example, "<a b>" is sent as "%3Ca+b%3E", with the space encoded as '+'.
		ValuesEmulator.put(input, "string", callbackFunc + "({\"processXml\":\"" + URLEncoder.encode(xml,"UTF-8") + "\"})");
		
		ValuesEmulator.put(input, "contentType", "application/json");
		Service.doInvoke("pub.flow", "setResponse", input);
	
		}
		
		catch (Exception e)
		{
			Debug.logError(16, 119, e.toString());
			Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, PATH, "_get");
		}
	}
}
