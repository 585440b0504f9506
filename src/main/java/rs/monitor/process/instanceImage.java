/*
 * Fetches the cropped image of one process instance and returns it as a nested document under
 * "imageStream". "processKey" is removed from the pipeline first, and "instanceId" is removed
 * after the output has been written. Without an instance ID nothing is written. Errors from the
 * image lookup are logged at error and debug level and handed to MonitorUtil.rethrow.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.dao.InstanceImageDAO;
import com.wm.monitor.daoimpl.InstanceImageDAOImpl;
import com.wm.monitor.dto.ProcessImageDTO;

public class instanceImage {

    public static final void _get(IData pipeline)throws ServiceException

    {

		 
 
    	 String instanceId = ValuesEmulator.getString(pipeline, "instanceId");
    	 // processKey is removed whether or not an instanceId is present.
    	 ValuesEmulator.remove(pipeline, "processKey");
    	 if ( instanceId != null) {
    		 
    		 IDataCursor pipelineCursor = pipeline.getCursor();
    		 	    		
    		 // The image fields go into a separate document, so "imageStream" holds an empty
    		 // document when the DAO returns null.
    		 IData idata = IDataFactory.create();
    		 IDataCursor idataCursor = idata.getCursor();
    		  
    		 
             try {
            	InstanceImageDAO instanceImageDAO = new InstanceImageDAOImpl();                    	
            	
            	ProcessImageDTO imageDTO = instanceImageDAO.getCroppedImage(instanceId);
            
            	
                if ( imageDTO != null ) {
                	
                	IDataUtil.put(idataCursor, "originalImageStream", imageDTO.getEncodedImageBytesAsString());
                	// IDataUtil.put takes an Object, so these int values are autoboxed.
                	IDataUtil.put(idataCursor, "width", imageDTO.getWidth());
                	IDataUtil.put(idataCursor, "height", imageDTO.getHeight());

                	IDataUtil.put(idataCursor, "xCoordinateStart", imageDTO.getxCoordinateStart());
                	IDataUtil.put(idataCursor, "yCoordinateStart", imageDTO.getyCoordinateStart());
                	IDataUtil.put(idataCursor, "xCoordinateEnd", imageDTO.getxCoordinateEnd());
                	IDataUtil.put(idataCursor, "yCoordinateEnd", imageDTO.getyCoordinateEnd());
	               
                }
            	
             } catch(Exception e) {
            	 
           	     e.printStackTrace();
                Debug.logError( 31, 119, e.toString());
	            Debug.logDebugPlus( 4, 31, 
	            					119, Debug.stackTraceToString( e ) ); 
	            
	            MonitorUtil.rethrow( e, "rs.monitor.process.instanceImage", "_get" ); 
             }
             IDataUtil.put(pipelineCursor, "imageStream", idata);
             idataCursor.destroy();
             pipelineCursor.destroy();
	         // The input ID is removed once the output exists, so it does not stay in the returned
	         // pipeline.
	         ValuesEmulator.remove(pipeline, "instanceId");
    	 
    	 }
	    
	 }

}
