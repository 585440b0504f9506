/*
 * Returns one process instance's details with its cropped diagram image attached. The pipeline
 * serves as the query for the instance list, and the first entry of that list is taken. Image
 * fields from the image DAO are added to that entry, which is then written back under
 * "instanceDetails". A failed image lookup is only logged as a warning and does not stop the
 * details from being returned.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.dao.InstanceImageDAO;
import com.wm.monitor.dao.ProcessInstanceDAO;
import com.wm.monitor.daoimpl.InstanceImageDAOImpl;
import com.wm.monitor.daoimpl.ProcessInstanceDAOImpl;
import com.wm.monitor.dto.ProcessImageDTO;

import java.util.List;

public class instanceDetails {

    public static final void _get(IData pipeline)throws ServiceException

    {

	   
 
    	 IDataCursor cursor = null;
         
         // instanceId is used only for the image lookup, while the instance list is filtered by
         // whatever the pipeline holds.
         String instanceId = ValuesEmulator.getString(pipeline, "instanceId");
         
         
         try{
        	 
        	 ProcessInstanceDAO   processInstanceDao = new ProcessInstanceDAOImpl();
           	List<IData>  procInstanceList = processInstanceDao.getInstanceList(pipeline);
           	            
            
           	// Only the first entry is used, so any further matches are ignored.
           	IData processInstanceIData = procInstanceList.get(0);
            if(processInstanceIData != null){
                
                
            	InstanceImageDAO instanceImageDAO = new InstanceImageDAOImpl();                    	
            	
            	ProcessImageDTO imageDTO  = null;
            	
            	// a missing image only yields a warning; the details are returned anyway
            	try{
            		imageDTO = instanceImageDAO.getCroppedImage(instanceId);
            	}catch(Exception e)
                {
                	Debug.logWarning(16, 119, e.toString());
                }

                // When there is no image, the entry goes out with no image or coordinate keys at
                // all.
                if ( imageDTO != null ) {
    	            ValuesEmulator.put(processInstanceIData,"originalImageStream", imageDTO.getEncodedImageBytesAsString());
    	            // Width, height and the four crop coordinates are boxed to Integer before they
    	            // are put into the entry.
    	            ValuesEmulator.put(processInstanceIData, "width", Integer.valueOf(imageDTO.getWidth()));
	    			ValuesEmulator.put(processInstanceIData, "height", Integer.valueOf( imageDTO.getHeight()));

	    			ValuesEmulator.put(processInstanceIData, "xCoordinateStart", Integer.valueOf( imageDTO.getxCoordinateStart()));
	    			ValuesEmulator.put(processInstanceIData, "yCoordinateStart", Integer.valueOf( imageDTO.getyCoordinateStart()));
	    			ValuesEmulator.put(processInstanceIData, "xCoordinateEnd", Integer.valueOf( imageDTO. getxCoordinateEnd()));
	    			ValuesEmulator.put(processInstanceIData, "yCoordinateEnd", Integer.valueOf( imageDTO.getyCoordinateEnd()));
                }
                
	           cursor = pipeline.getCursor();
	    	   // This output is written only when the first entry is not null; otherwise
	    	   // "instanceDetails" is never set.
	    	   IDataUtil.put(cursor, "instanceDetails", processInstanceIData);
            }
	       
	    	
         }  finally {
        	 
             if ( cursor!= null ) cursor.destroy();
         }
        }

}
