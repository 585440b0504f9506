package com.wm.monitor.app;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.monitor.IModel;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.daoimpl.ModelImageDAOImpl;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.dto.ProcessImageDTO;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import com.wm.util.Values;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class Model implements Constants, TableConstants, IModel {

	/**
	 * Returns all information for passed in process key. Contains versions and aggregated information
	 * @param processKey the process key to look up
	 * @return the versions of the process with their instance counts
	 * @throws MonitorException
	 * @throws SQLException
	 */
	protected static ResultSet getModelVersionsAggregate(String processKey) throws MonitorException,
	SQLException{		
		// The first half counts one version's instances in PRA_PROCESS_RECENT by status group:
		// running is 1 or 101, failed is 4, completed is 2, 1024 or 102, and other is any
		// remaining status. The second half adds zero-count rows for versions whose key has no
		// recent instances, so every defined version appears once.
		StringQuery q = new StringQuery(
				"(SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION, t5.ENABLED, t5.TRACKINGENABLED, "
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3  WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION) TOTALINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS IN (1,101)) RUNNINGINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE " +
								"t3.PROCESSKEY = t5.PROCESSKEY AND  " +
								"t3.MODELVERSION = t5.MODELVERSION AND t3.STATUS = 4) FAILEDINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND  t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS IN (2, 1024,102)) COMPLETEDINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND  t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS NOT IN(1, 2, 4, 1024,101,102)) OTHERINSTANCES "
						+ "FROM PRA_PROCESS_RECENT t2, WMPROCESSDEFINITION t5 where "
						+ "t2.PROCESSKEY=t5.PROCESSKEY AND t5.PROCESSKEY = ?) UNION"
						+ "(SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION, t5.ENABLED, t5.TRACKINGENABLED, 0 TOTALINSTANCES, "
						+ "0 RUNNINGINSTANCES," + "0 FAILEDINSTANCES, 0 COMPLETEDINSTANCES, 0 OTHERINSTANCES FROM "
						+ "WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = ? " + "and t5.PROCESSKEY NOT IN "
						+ "(SELECT DISTINCT t2.PROCESSKEY FROM "
						+ "PRA_PROCESS_RECENT t2))");
		    
		Debug.logDebugPlus(4, 43, 119, "Model.getModelVersionsAggregate: " + q.toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Both placeholders take the same key, one for each half of the UNION. The ResultSet
			// is returned open and the caller reads it.
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            ps.setString(1,processKey);
            ps.setString(2,processKey);
            rs = MonitorDbUtil.getResultSet(ps);
            
		}catch(SQLException e){
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		}  
			return rs;
			
	}
	/**
	 * gets instances for the passed in status and since time 
	 * @param fromDate the earliest audit timestamp
	 * @param status the status codes to match
	 * @return the matching instances
	 * @throws MonitorException
	 */
	public static ResultSet getInstancesForNotification(Timestamp fromDate,int[] status) throws MonitorException
	{        
	    // There are exactly six status placeholders and the timestamp is the seventh parameter, so
	    // a caller must pass at most six status codes.
	    StringQuery q = new StringQuery(
		    "SELECT DISTINCT t4.INSTANCEID,t4.PROCESSKEY,t4.AUDITTIMESTAMP,t4.STATUS "
		    + "FROM PRA_PROCESS_RECENT t4 WHERE t4.STATUS IN (?,?,?,?,?,?) " 
		    + "AND t4.AUDITTIMESTAMP >= ?"
	    );
	    
	    Debug.logDebugPlus(4, 43, 119, "Model.getInstancesForNotification: " + q.toString());
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    int i = 0;
	    	    DataSource _ds = new ISDataSource("ProcessAudit");
	    
	    
	    try
	    {
		ps = new ISPreparedStatement(_ds, q.toString());
		ps.clearParameters();
		for ( i = 0; i < status.length; i++ )
		{
		    ps.setInt(i + 1, status[i]);
		}

		// the remaining status placeholders get null, the timestamp is set at the index reached
		while ( i <= 6 )
		{
		    i++;
		    ps.setString(i, null);        
		}
		ps.setTimestamp(i, fromDate);
		rs = MonitorDbUtil.getResultSet(ps);
	    }
	    catch(SQLException e)
	    {
		Debug.logError(910, 119, e.toString());
		Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
		throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
	    }
	    finally
	    {
		  // The statement is closed here even though its ResultSet is returned to the caller.
		  if(ps != null){
			  try {
				ps.close();
			} catch (SQLException e) {				
				e.printStackTrace();
			}
		  }
	    }
	    
	    return rs;
	}
	
	/**
	 * @return an IData[] where all process model information is stored in an IData object 
	 * @param processKey the process key to look up
	 * @throws MonitorException
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public IData[] getModelVersionsAggregateRS(String processKey) throws MonitorException,
	SQLException,IOException{
		
		ResultSet rs = null;
		List <IData> processVersionsIdataList = new ArrayList<IData>();

			rs = getModelVersionsAggregate(processKey);

			// A null ResultSet yields an empty array, not an exception.
			if (rs != null)
			{
				String procKey;
				String modelVersion;
				String totalInstances;
				String runningInstances;
				String failedInstances;
				String completedInstances;
				String otherInstances;
				Integer enabled;
				Integer trackingEnabled;
				
				while (rs.next())
				{						
					IData processVersionsIdata = IDataFactory.create( );
					procKey = rs.getString ("PROCESSKEY");	
					modelVersion = rs.getString("MODELVERSION");	
					// getInt gives 0 for SQL NULL, so a NULL flag reads as disabled. Only the
					// value 1 counts as enabled.
					enabled = rs.getInt("ENABLED");
					trackingEnabled = rs.getInt("TRACKINGENABLED");
					totalInstances = rs.getString ("TOTALINSTANCES");	
					runningInstances = rs.getString ("RUNNINGINSTANCES");	
					failedInstances = rs.getString ("FAILEDINSTANCES");	
					completedInstances = rs.getString ("COMPLETEDINSTANCES");	
					otherInstances = rs.getString ("OTHERINSTANCES");	
					
					boolean isEnabled = false;
					boolean isTrackingEnabled = false;
				
					if(enabled.intValue() == 1){
						isEnabled = true;
					}
					
					if(trackingEnabled.intValue() == 1){
						isTrackingEnabled = true;
					}
					

					// The counts stay as the database's string form of the COUNT values.
					addProcVersionsInfoToIData(processVersionsIdata,procKey,modelVersion,
							isEnabled,isTrackingEnabled,totalInstances,runningInstances,
							failedInstances,completedInstances,otherInstances);
					processVersionsIdataList.add(processVersionsIdata);

				}  
			}

		return processVersionsIdataList.toArray(new IData[processVersionsIdataList.size()]);
	}
	
	/**
	 * Will return an IData[] of the aggregated information for each process. 
	 * 
	 *@throws com.wm.monitor.common.util.MonitorException
	 *@throws java.io.IOException
	 *@throws java.sql.SQLException
	 *@return com.wm.data.IData[]
	 */
	@Override
	public IData[] getAllModelsAggregateForRS() throws MonitorException,IOException,
			SQLException {

		ResultSet rs = null;
		// Rows come back in the order getAllModelsAggregate returns them. One IData is built per
		// process key row.
		rs = getAllModelsAggregate();	
		List <IData> processTypesIdataList = new ArrayList<IData>();


			
			if (rs != null)
			{
				String procKey;
				String totalInstances;
				String runningInstances;
				String failedInstances;
				String completedInstances;
				String otherInstances;
				String processLabel;
				Integer enabled;
				Integer trackingEnabled;

				while (rs.next())
				{
					IData processTypesIdata = IDataFactory.create( );
					procKey = rs.getString ("PROCESSKEY");		
					enabled = rs.getInt("ENABLED");
					processLabel = rs.getString("PROCESSLABEL");
					trackingEnabled = rs.getInt("TRACKINGENABLED");
					totalInstances = rs.getString ("TOTALINSTANCES");	
					runningInstances = rs.getString ("RUNNINGINSTANCES");	
					failedInstances = rs.getString ("FAILEDINSTANCES");	
					completedInstances = rs.getString ("COMPLETEDINSTANCES");	
					otherInstances = rs.getString ("OTHERINSTANCES");	

					boolean isEnabled = false;
					boolean isTrackingEnabled = false;
				
					if(enabled.intValue() == 1){
						isEnabled = true;
					}
					
					if(trackingEnabled.intValue() == 1){
						isTrackingEnabled = true;
					}
					
					addProcTypeInfoToIData(processTypesIdata,procKey,isEnabled,
							isTrackingEnabled,totalInstances,runningInstances,
							failedInstances,completedInstances,otherInstances,processLabel);
					processTypesIdataList.add(processTypesIdata);
					
					
				}  
			}
			
			// Only the local reference is dropped here. The ResultSet is not closed.
			rs = null;
		return processTypesIdataList.toArray(new IData[processTypesIdataList.size()]);
	}
	
	
	/**
	 * Will return the Table equiv of the getAllModelsAggregate() method.
	 * Table fields: modelId (procKey), executionEnabled, trackingEnabled,
	 * totalInstances, runningInstances, erroredInstances, completedInstances,
	 * otherInstances, healthIndicator, deploymentVersion and the image data.
	 *@throws com.wm.monitor.common.util.MonitorException
	 *@throws java.io.IOException
	 *@return com.wm.util.Table
	 */
	@Override
	public Table getAllModelsAggregateForWs() throws MonitorException,IOException{	

		ResultSet rs = null;
		Table modelTable = null;
		
		try {

			rs = getAllModelsAggregate();
			// These column names are the row keys of the returned Table. healthIndicator and
			// deploymentVersion are also put into each row even though they are not listed here.
			String [] cols = {"modelId","executionEnabled","trackingEnabled",
	    			  "totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","imageStream","imageWidth","imageHeight",
	    			  "xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			modelTable = new Table(cols);
        
			// rs is used without a null check, unlike the IData variants.
			while (rs.next())
			{
				Values v = new Values();
				String procKey = rs.getString ("PROCESSKEY");	
				
				Integer enabled = rs.getInt("ENABLED");
				  Integer trackingEnabled = rs.getInt("TRACKINGENABLED");
				  String totalInstances = rs.getString ("TOTALINSTANCES");	
				  Integer deploymentVersion = rs.getInt("DEPLOYMENTVERSION");
				  String runningInstances = rs.getString ("RUNNINGINSTANCES");	
				  String failedInstances = rs.getString ("FAILEDINSTANCES");	
				  String completedInstances = rs.getString ("COMPLETEDINSTANCES");
				  int numberThreshold = rs.getInt ("THRESHOLD_NUMBER");
				  // Health is GREEN unless the band tests below move it. The thresholds use
				  // integer division before ceil. For example, with a threshold of 10, 10/4 is 2
				  // and 10/4*3 is 6. So totals 3 to 5 give YELLOW, totals above 6 give RED, and
				  // totals of 6 or below 2 stay GREEN. With a threshold of 0 both bounds are 0, so
				  // any positive total is RED.
				  String healthIndicator = "GREEN"+":"+"Status Green - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
				  // parseInt throws NumberFormatException if TOTALINSTANCES is null or not
				  // numeric.
				  if((Integer.parseInt(totalInstances) > Math.ceil(numberThreshold/4))  && (Integer.parseInt(totalInstances) < Math.ceil(numberThreshold/4*3)))
					  healthIndicator = "YELLOW"+":"+"Status Yellow - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
					else if(Integer.parseInt(totalInstances) > Math.ceil(numberThreshold/4*3)) healthIndicator = "RED"+":"+"Status Red - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
			
				  String otherInstances = rs.getString ("OTHERINSTANCES");	

				  boolean isEnabled = false;
				  boolean isTrackingEnabled = false;

				  if(enabled.intValue() == 1){
					  isEnabled = true;
				  }

				  if(trackingEnabled.intValue() == 1){
					  isTrackingEnabled = true;
				  }
				
				
				v.put("modelId", procKey);
				v.put("executionEnabled", Boolean.valueOf(isEnabled));
				v.put("trackingEnabled", Boolean.valueOf(isTrackingEnabled));
				// The counts are converted from strings to Integer here, so a non-numeric count
				// fails the whole table.
				v.put("totalInstances", new Integer(totalInstances));		
				v.put("runningInstances", new Integer(runningInstances));	
				v.put("erroredInstances", new Integer(failedInstances));	
				v.put("completedInstances", new Integer(completedInstances));	
				v.put("healthIndicator", healthIndicator);
				v.put("deploymentVersion", deploymentVersion);				
				v.put("otherInstances", new Integer(otherInstances));	
				// One image lookup is made per row, keyed by process key only. The image is
				// therefore the same for every row of that key.
				ModelImageDAO modelImage = new ModelImageDAOImpl();
				ProcessImageDTO imageDTO =modelImage.getImageDataByProcKey(procKey);
				// imageDTO is dereferenced directly, so the DAO must return an object for every
				// key listed.
				v.put("imageStream", (imageDTO.getEncodedImageBytesAsString()));
				v.put("imageWidth", new Integer (imageDTO.getWidth()));
				v.put("imageHeight", new Integer (imageDTO.getHeight()));
				v.put("xCoordinateStart", new Integer (imageDTO.getxCoordinateStart()));
				v.put("yCoordinateStart", new Integer (imageDTO.getyCoordinateStart()));
				v.put("xCoordinateEnd", new Integer (imageDTO.getxCoordinateEnd()));
				v.put("yCoordinateEnd", new Integer (imageDTO.getyCoordinateEnd()));

				//add the table row
				modelTable.addRow(v);
			}
			
        } catch(SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
		
		return modelTable;
	}	       

	/**
	 * Aggregated instance counts and image data of a process model, with its versions.
	 */
	class ProcessModelAggregate {
	   String modelId;
	   String modelName;
	   String modelVersion;	
	   Boolean executionEnabled;
	   Boolean trackingEnabled;
	   Integer totalInstances;
	   Integer runningInstances;
	   Integer erroredInstances;	
	   String imageStream;
	   String healthIndicator;
	   
	   List<ProcessModelAggregate> versions;
	   
	   Integer imageWidth;
	   Integer imageHeight;
	   Integer xCoordinateStart ;
	   Integer yCoordinateStart;
	   Integer xCoordinateEnd ;
	   Integer yCoordinateEnd;
	   Integer deploymentVersion;
	   Integer completedInstances;
	   Integer otherInstances;
	   
	   /**
	    * @return the versions
	    */
	   public List<ProcessModelAggregate> getVersions() {
		   // The list is created on first access, so callers can always add without a null check.
		   if(versions == null)
			   versions = new ArrayList<Model.ProcessModelAggregate>(); 
	      return versions;
	   }
	   /**
	    * @param versions the versions to set
	    */
	   public void setVersions(List<ProcessModelAggregate> versions) {
	      this.versions = versions;
	   }	   

	   @Override
	   public String toString() {
		   StringBuilder sb = new StringBuilder();
		   sb.append("[\n");
		   sb.append("modelId = "+ modelId +" ; modelVersion = "+ modelVersion +" ; " +
		   		"totalInstances = "+ totalInstances +"\n");
		   // This prints the nested versions through their own toString, one level per nested
		   // list.
		   sb.append("\t Version = "+ getVersions() +"\n");
		   sb.append("]");
		  return sb.toString();
	   }
	}

	public Table getAllModelsAggregateTreeForWs() throws MonitorException, IOException {
		ResultSet rs = null;
		Table modelTable = null;
		
		try {

			rs = getAllModelsAggregateTree();
			String [] cols = {"modelId","modelName","modelVersion","executionEnabled","trackingEnabled",
					"totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","deploymentVersion","imageStream","healthIndicator","versions",
	    			  "imageWidth","imageHeight","xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			modelTable = new Table(cols);

			// Entries are keyed by model id concatenated with model version, so a later row with
			// the same combined key replaces the earlier one.
			Map<String, ProcessModelAggregate> data = new HashMap<String, ProcessModelAggregate>();
			
			while (rs.next())
			{		

				// pma is the per-version entry. It is stored as the only element of the versions
				// list of the top-level copy built below.
				ProcessModelAggregate pma = new ProcessModelAggregate();
				pma.modelId = rs.getString("MODELID");
				pma.modelName = rs.getString("PROCESSLABEL");
				pma.modelVersion = rs.getString("MODELVERSION");
				pma.executionEnabled = rs.getInt("EXECUTION_ENABLED") == 1 ;
				pma.trackingEnabled = rs.getInt("TRACKINGENABLED")== 1;
				pma.totalInstances = rs.getInt("TOTALINSTANCES") ;
				pma.runningInstances = rs.getInt( "RUNNINGINSTANCES");
				pma.erroredInstances = rs.getInt("FAILEDINSTANCES");
				pma.completedInstances = rs.getInt("COMPLETEDINSTANCES");
				pma.otherInstances = rs.getInt("OTHERINSTANCES");
				// healthIndicator here carries the raw THRESHOLD_NUMBER text, not a computed
				// colour status.
				pma.healthIndicator = rs.getString("THRESHOLD_NUMBER");
				pma.deploymentVersion = rs.getInt("DEPLOYMENTVERSION");

				new ModelImageDAOImpl();
				ProcessImageDTO imageDTO = null;

				if(imageDTO != null) {
					pma.imageStream = (imageDTO.getEncodedImageBytesAsString());
					pma.imageWidth = new Integer (imageDTO.getWidth());
					pma.imageHeight = new Integer (imageDTO.getHeight());
					pma.xCoordinateStart = new Integer (imageDTO.getxCoordinateStart());
					pma.yCoordinateStart = new Integer (imageDTO.getyCoordinateStart());
					pma.xCoordinateEnd = new Integer (imageDTO.getxCoordinateEnd());
					pma.yCoordinateEnd = new Integer (imageDTO.getyCoordinateEnd());
				}
				
				// This top-level entry copies every field from pma and then holds pma in its
				// versions list. getProcessModelValue builds a nested versions table only when
				// that list has more than one element.
				ProcessModelAggregate processModelAggregate = new ProcessModelAggregate();
				processModelAggregate.modelId = pma.modelId;
				processModelAggregate.modelName = pma.modelName;
				processModelAggregate.totalInstances = pma.totalInstances;
				processModelAggregate.runningInstances = pma.runningInstances;
				processModelAggregate.erroredInstances = pma.erroredInstances;
				processModelAggregate.completedInstances = pma.completedInstances;
				processModelAggregate.otherInstances = pma.otherInstances;
				processModelAggregate.executionEnabled = false;
				processModelAggregate.executionEnabled = pma.executionEnabled;
				
				processModelAggregate.healthIndicator = pma.healthIndicator;
				processModelAggregate.modelVersion = pma.modelVersion;
				if(imageDTO != null) {
					processModelAggregate.imageStream = pma.imageStream;
					processModelAggregate.imageWidth = pma.imageWidth;
					processModelAggregate.imageHeight = pma.imageHeight;
					processModelAggregate.xCoordinateStart = pma.xCoordinateStart;
					processModelAggregate.yCoordinateStart = pma.yCoordinateStart;
					processModelAggregate.xCoordinateEnd = pma.xCoordinateEnd;
					processModelAggregate.yCoordinateEnd = pma.yCoordinateEnd;
				}
				processModelAggregate.deploymentVersion = pma.deploymentVersion;				
				
				processModelAggregate.trackingEnabled = false;
				if(pma.trackingEnabled){
					processModelAggregate.trackingEnabled = true;
				}
				processModelAggregate.getVersions().add(pma);

				data.put(pma.modelId +pma.modelVersion, processModelAggregate);	
				
				
			}
			
			
			// The HashMap has no order, so it is replaced by a LinkedHashMap ordered by model
			// name. The table rows then come out sorted by name.
			data = sortByComparator(data);
			Iterator<ProcessModelAggregate> iterator = data.values().iterator();
			while (iterator.hasNext()) {
				ProcessModelAggregate next = iterator.next();
				Values v = getProcessModelValue(next, false);

				//add the table row
				modelTable.addRow(v);
			}
			
        } catch(SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
		
		return modelTable;	

	} 
	/**
	 * Returns a new LinkedHashMap with the same entries, ordered by ascending modelName. The sort
	 * is stable, so entries with equal names keep their iteration order from the input map. A null
	 * modelName throws NullPointerException.
	 */
	private static Map<String, ProcessModelAggregate> sortByComparator(Map<String, ProcessModelAggregate> unsortMap) {

		// Convert Map to List
		List<Map.Entry<String, ProcessModelAggregate>> list = 
			new LinkedList<Map.Entry<String, ProcessModelAggregate>>(unsortMap.entrySet());

		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Map.Entry<String, ProcessModelAggregate>>() {
			@Override
			public int compare(Map.Entry<String, ProcessModelAggregate> arg0,
					Map.Entry<String, ProcessModelAggregate> arg1) {
				return (arg0.getValue().modelName).compareTo(arg1.getValue().modelName);
			}
		});

		// Convert sorted map back to a Map
		Map<String, ProcessModelAggregate> sortedMap = new LinkedHashMap<String, ProcessModelAggregate>();
		for (Iterator<Map.Entry<String, ProcessModelAggregate>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, ProcessModelAggregate> entry = it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	/**
	 * Converts one aggregate into a table row. When isChild is false and there is more than one
	 * version, each version is added recursively as a child row under "versions". Child rows never
	 * get their own versions table, so nesting is at most one level deep.
	 */
	private Values getProcessModelValue(ProcessModelAggregate pma, boolean isChild) {
		
		Values v = new Values();
		v.put("modelId", pma.modelId);
		v.put("modelName", pma.modelName);
		v.put("modelVersion", pma.modelVersion);
		v.put("executionEnabled", pma.executionEnabled);
		v.put("trackingEnabled", pma.trackingEnabled);
		v.put("totalInstances", pma.totalInstances);		
		v.put("runningInstances", pma.runningInstances );	
		v.put("erroredInstances", pma.erroredInstances );	
		v.put("completedInstances", pma.completedInstances );	
		v.put("otherInstances", pma.otherInstances );	
		v.put("healthIndicator", pma.healthIndicator);
		v.put("deploymentVersion", pma.deploymentVersion );				
		
		
		List<ProcessModelAggregate> versions2 = pma.getVersions();
		
		
		
		// With one version or fewer the "versions" key is left absent rather than set to an empty
		// table.
		if(!isChild && versions2.size() > 1) {
			String [] cols = {"modelId","modelVersion","executionEnabled","trackingEnabled",
					"deploymentVersion",
					"totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","imageStream","healthIndicator","versions",
	    			  "imageWidth","imageHeight","xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			Table versionsTable = new Table(cols);
		
			for (ProcessModelAggregate pmaVers : versions2) {
				Values processModelValue = getProcessModelValue(pmaVers, true);
				versionsTable.addRow(processModelValue );
			}
			
			v.put("versions", versionsTable);
		}
		
		
		if(isChild) {
			v.put("modelVersion", pma.modelVersion);
		}
		
		// Image fields are written only when an image string was set. Otherwise those keys are
		// absent from the row.
		if(pma.imageStream != null) {
			v.put("imageStream", pma.imageStream);
			v.put("imageWidth", pma.imageWidth);
			v.put("imageHeight", pma.imageHeight);
			v.put("xCoordinateStart", pma.xCoordinateEnd);
			v.put("yCoordinateStart", pma.yCoordinateStart);
			v.put("xCoordinateEnd", pma.xCoordinateEnd);
			v.put("yCoordinateEnd", pma.yCoordinateEnd);
		}
		
		return v;
	}
}
