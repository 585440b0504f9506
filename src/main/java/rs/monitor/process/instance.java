/*
 * Lists process instances without their images. The whole incoming pipeline is passed to the DAO
 * as the query, and the resulting list is written back to the same pipeline under "instances".
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.monitor.dao.ProcessInstanceDAO;
import com.wm.monitor.daoimpl.ProcessInstanceDAOImpl;

import java.util.List;

public class instance {

    public static final void _get(IData pipeline)throws ServiceException

    {

	   
    	//process instance details without image
    	
        IDataCursor cursor = null;
      
        try{
        	
        	ProcessInstanceDAO   processInstanceDao = new ProcessInstanceDAOImpl();
        	List<IData>  procInstanceList = processInstanceDao.getInstanceList(pipeline);
	    	 
	    	 cursor = pipeline.getCursor();
	    	 // toArray turns the list into an Object array before it is stored.
	    	 IDataUtil.put(cursor, "instances", procInstanceList.toArray());
        	
        	
        } finally {
        	
            // The cursor is still null if the DAO call threw, so nothing is destroyed in that
            // case.
            if ( cursor!= null ) cursor.destroy();
        }
        
        }

}
