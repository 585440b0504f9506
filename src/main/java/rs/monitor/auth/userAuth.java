/*
 * Works out a user's Monitor access key from the server's ACL groups. A static block fills
 * aclMapping with three group names and their int keys. _get invokes wm.server.access:userAclList,
 * collects the key of every mapped group whose userList holds the user, and writes the lowest key
 * as ACCESS_KEY along with a MESSAGE. Unmapped groups are ignored, and any exception is wrapped in
 * a MonitorException.
 */
package rs.monitor.auth;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.constants.AclConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class userAuth
{

  /**
   * Map containing wM ACLs mapping to monitor roles/access key 
   */
  private static final Map<String, Integer> aclMapping = new HashMap<String, Integer>();
  
  static {
    aclMapping.put(AclConstants.ADMINISTRATORS.getStringValue(), AclConstants.ADMINISTRATORS.getIntValue());
    aclMapping.put(AclConstants.MONITOR_ADMINISTRATORS.getStringValue(), AclConstants.MONITOR_ADMINISTRATORS.getIntValue());
    aclMapping.put(AclConstants.MONITOR_USERS.getStringValue(), AclConstants.MONITOR_USERS.getIntValue());
  }
  
  /**
   * Puts the lowest monitor access key of the user's ACL groups into the pipeline. 
   * @param pipeline expects userName
   * @throws ServiceException
   */


	public static final void _get(IData pipeline) throws ServiceException
	{ 	
	  
	  final String userName = ValuesEmulator.getString(pipeline, "userName");
	  // A TreeSet keeps the keys sorted ascending and drops duplicates, so first() returns the
	  // lowest key.
	  final Set<Integer> aclSet= new TreeSet<Integer>();
	  IData aclList = null;
	  
	  try
	  {
	   
      // The whole pipeline, including userName, is passed as input to the ACL listing service.
      aclList = Service.doInvoke("wm.server.access","userAclList", pipeline);  
	       
      final IData[] aclGroups =(IData[]) ValuesEmulator.get(aclList, "aclgroups");
      for (IData idata: aclGroups)
      {
        final String[] userList =(String[]) ValuesEmulator.get(idata, "userList");
        for (String user: userList) {
          // Matching uses equals, so it is case-sensitive.
          if (user.equals(userName))
          {
            final String aclName = (String) ValuesEmulator.get(idata, "name");
           
            if (aclMapping.containsKey(aclName))
            {
              // If the user were in two mapped groups keyed 1 and 3, for example, the set would
              // hold {1, 3}.
              aclSet.add(aclMapping.get(aclName));
            }
          }
        }
        
      }
    
      //clean pipeline
        ValuesEmulator.remove(pipeline, "aclgroups");
        ValuesEmulator.remove(pipeline, "userName");
      // sorted ascending, return the lowest key
        if (!aclSet.isEmpty())
        {
          // With the set {1, 3} from the example above, ACCESS_KEY becomes 1.
          ValuesEmulator.put(pipeline, "ACCESS_KEY", ((TreeSet)aclSet).first());
          ValuesEmulator.put(pipeline, "MESSAGE", "SUCCESS");
        } 
        else
        {
          // -1 marks a user who is in none of the mapped groups.
          ValuesEmulator.put(pipeline, "ACCESS_KEY", -1);
          ValuesEmulator.put(pipeline, "MESSAGE", userName + " does not belong to the required groups for accessing Monitor services");
        }
     
	  }
	  catch (Exception e)
	  {
	    e.printStackTrace();
      throw new MonitorException(e);
	  }
	} 
	
}
