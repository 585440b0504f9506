/*
 * Searches process instances with a query that arrives either as a JSON request body in
 * "contentStream" or as an "instanceSearchQuery" document in the pipeline. ProcessInstanceUtil
 * turns either form into pipeline values. That pipeline then goes to the instance-list DAO query,
 * and the matches are written under "instances".
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.dao.ProcessInstanceDAO;
import com.wm.monitor.daoimpl.ProcessInstanceDAOImpl;
import com.wm.monitor.util.ProcessInstanceUtil;
import com.wm.net.HttpInputStream;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class instanceSearch {
	
	public static final void _post(IData pipeline)throws ServiceException,IOException{
	    HttpInputStream istream = (HttpInputStream) ValuesEmulator.get(pipeline, "contentStream");
	    IDataCursor cursor = null;
	    try {
		    JSONObject instanceSearchJsonObj = null;
		    JSONObject json = null;
		    	// query comes either as a JSON request body or as a pipeline document
		    	if (istream != null) {
					byte[] byteArray = IOUtils.toByteArray(istream);
					// The bytes are decoded with the platform default charset and trimmed before
					// parsing.
					String jsonRAW = new String(byteArray);
					jsonRAW = jsonRAW.trim();
					instanceSearchJsonObj = (JSONObject) new JSONParser().parse(jsonRAW);
					// The body must be a JSON object whose "instanceSearchQuery" member is itself
					// an object; any other shape makes the casts fail.
					json = (JSONObject) instanceSearchJsonObj.get("instanceSearchQuery");
					Debug.logDebugPlus(2, 0, 119, "instanceSearch._post pipeline: " + pipeline);	
				   // pipeline is reassigned to the returned value, and the DAO call and the output
				   // below use that returned pipeline.
				   pipeline = ProcessInstanceUtil.getPipelineFromQueryJson( pipeline, json);
		    	} else {
		    		IData pipelineInput = ( IData ) ValuesEmulator.get( pipeline, "instanceSearchQuery");
		    		pipeline = ProcessInstanceUtil.getPipelineFromQueryIData(pipeline, pipelineInput);
		    	}
		    	
		    	 ProcessInstanceDAO   processInstanceDao = new ProcessInstanceDAOImpl();
				 	List<IData>  procInstanceList = processInstanceDao.getInstanceList(pipeline);
			    	 
			    	cursor = pipeline.getCursor();
			    	IDataUtil.put(cursor, "instances", procInstanceList.toArray());

	    	
	    } catch (ParseException e) {
			// A parse error is only printed, so the service returns without writing "instances".
			e.printStackTrace();
		}    
	    finally {
	       	// Make sure we release the cursor
			if(cursor!= null) cursor.destroy();
			  
	   }
        
	}

}
