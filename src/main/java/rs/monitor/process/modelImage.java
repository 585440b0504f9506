/*
 * Fetches a process model's cropped diagram image by "processKey" and returns it as a nested
 * document under "imageStream". The key is removed from the pipeline before anything else, and
 * without a key nothing is written. DAO errors are logged and passed to MonitorUtil.rethrow.
 * Unlike the instance image service, it looks up by process key and leaves no ID to clean up
 * afterwards.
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
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.daoimpl.ModelImageDAOImpl;
import com.wm.monitor.dto.ProcessImageDTO;

public class modelImage {

    public static final void _get(IData pipeline)throws ServiceException

    {

		 
 
    	 String processKey = ValuesEmulator.getString(pipeline, "processKey");
    	 // Removal happens before the null check, so a given key never stays in the pipeline.
    	 ValuesEmulator.remove(pipeline, "processKey");
    	 if ( processKey != null) {
    		 
    		 IDataCursor pipelineCursor = pipeline.getCursor();
    		 	    		
    		 // A separate document collects the image fields; if the DAO returns null,
    		 // "imageStream" is still written as an empty document.
    		 IData idata = IDataFactory.create();
    		 IDataCursor idataCursor = idata.getCursor();
    		  
    		 
             try {
            	ModelImageDAO modelImageDAO = new ModelImageDAOImpl();                    	
            	
            	ProcessImageDTO imageDTO = modelImageDAO.getCroppedImageDataByProcKey(processKey);
            
            	
                if ( imageDTO != null ) {
                	
                	IDataUtil.put(idataCursor, "originalImageStream", imageDTO.getEncodedImageBytesAsString());
                	// The int getters are autoboxed when passed to IDataUtil.put.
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
	            
	            MonitorUtil.rethrow( e, "rs.monitor.process.modelImage", "_get" ); 
             }
             IDataUtil.put(pipelineCursor, "imageStream", idata);
             idataCursor.destroy();
             pipelineCursor.destroy();
	         
    	 } 
	}

}
