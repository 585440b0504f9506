/*
 * Changes the priority of a user task. _post takes the request in one of two forms: a JSON body
 * from contentStream, from which it reads the userTaskPriorityData object, or an IData of the same
 * name already in the pipeline. ProcessInstanceUtil turns either form into service input, which is
 * then passed to wm.prt.monitor:changeProcessPriority. Failures are logged and rethrown under the
 * instanceControl path.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.util.ProcessInstanceUtil;
import com.wm.net.HttpInputStream;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Assigning / Changing Task Priority.
 */
public class changeUserTaskPriority
{

  /**
   * Service path reported on errors.
   */
  private static final String PATH = "pub.monitor.process.instanceControl";

  public static final void _post(IData pipeline) throws ServiceException,
      IOException
  {

    HttpInputStream istream = (HttpInputStream) ValuesEmulator.get(pipeline,
        "contentStream");
    IDataCursor cursor = null;
    
    try
    {
      JSONObject processTaskDetails = null;

      if (istream != null)
      {
        // JSON request body
        
        byte[] byteArray = IOUtils.toByteArray(istream);
        // The bytes are decoded with the platform default charset and trimmed before parsing.
        String jsonRAW = new String(byteArray).trim();
        JSONParser jsonParser = new JSONParser();
        // A body whose top level is not a JSON object fails this cast and goes to the catch block.
        JSONObject setPriorityJSON = (JSONObject) jsonParser.parse(jsonRAW); 
        // JSON data & extract priority data
        processTaskDetails = (JSONObject) setPriorityJSON.get("userTaskPriorityData");

        // Logs the pipeline before it is replaced by the converted input.
        Debug.logDebugPlus(2, 0, 119, "changeUserTaskPriority._post pipeline: " + pipeline);   
        
        pipeline = ProcessInstanceUtil.getPipelineFromPriorityJson(pipeline, processTaskDetails);

      
      }
      else
      {
        // assume using pipeline, so convert to proper format  
        
        IData pipelineInput = (IData) ValuesEmulator.get(pipeline, "userTaskPriorityData");
        
        pipeline = ProcessInstanceUtil.getPipelineFromPriorityIData(pipeline,pipelineInput);      
      }
      
      Service.doInvoke(NSName.create("wm.prt.monitor:changeProcessPriority"), pipeline);

    } 
    catch (Exception e)
    {
      e.printStackTrace();
      Debug.logError(0, 119, e.toString());     
      MonitorUtil.rethrow(e,PATH, "changeUserTaskPriority");
      return;
    }
    finally
    {
      if (cursor != null)
        cursor.destroy();
    }
  }
}
