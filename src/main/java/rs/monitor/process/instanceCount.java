/*
 * Counts the process instances that match the query held in the pipeline, and writes the integer
 * result back under "instancesCount". The whole pipeline is passed to the DAO, as the instance
 * listing does.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.monitor.dao.ProcessInstanceDAO;
import com.wm.monitor.daoimpl.ProcessInstanceDAOImpl;

public class instanceCount {

    public static final void _get(IData pipeline)throws ServiceException

    {

	   
 
      IDataCursor cursor = null;
      
      try{
    	  ProcessInstanceDAO   processInstanceDao = new ProcessInstanceDAOImpl();
        
      	 int  procInstanceListCount = processInstanceDao.getInstanceListCount(pipeline);
	    	 
	    	 cursor = pipeline.getCursor();
	    	 // The int count is autoboxed to an Integer when it is stored.
	    	 IDataUtil.put(cursor, "instancesCount", procInstanceListCount);
	    	 
      	
      	
      }  finally {
    	  
          if ( cursor!= null ) cursor.destroy();
      }

       
        }

}
