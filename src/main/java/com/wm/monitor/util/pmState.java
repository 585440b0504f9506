/*
 * Tracks which logical servers of one process model still have to report an enable or disable
 * change, and records the outcome once all have. init fetches the server names through
 * getProcessLogicalServers into a map keyed and valued by name. changeState removes the servers
 * that report, and a newer timestamp restarts the round. When the map empties, it invokes
 * updateEnabledStatus and reinitialises.
 */
package com.wm.monitor.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.util.Debug;
import com.wm.util.Table;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Vector;

public class pmState
{
	private String modelID;
	private long   tstamp;
	private HashMap servers;
	private Vector  logicalServers;
	/**
	 * Holds -1 after init and the youEnabling value once changeState accepts a report.
	 */
	private int     enable;

	// instances are created through pmStateFactory
	private pmState()
	{
		modelID = null;
		tstamp  = -1;
		servers = null;
		logicalServers = null;
		
	}

	public static pmState pmStateFactory(String pModelID)
	{
		pmState p = new pmState();
		// Gives null for a null model ID or an unfetchable server list.
		if(!p.init(pModelID)) return null;
		else return p;
	}
	
	public boolean init(String pModelID)
	{
		return init(pModelID,-1);
	}

	public boolean init(String pModelID, long ts)
	{
		Debug.logDebugPlus(4,500,119,pModelID);
		if(pModelID == null) return false;
		setModelID(pModelID);
		setTstamp(ts);
		enable = -1;
		logicalServers = retreiveMetadata(modelID);
		if (logicalServers == null) return false;
		servers = new HashMap();
		for(int i=0;i < logicalServers.size();i++) {
			servers.put(logicalServers.get(i),(String)logicalServers.get(i));
		}
		Debug.logDebugPlus(4,501,119,modelID);

		return true;
	}

	/**
	 * Restores every fetched server without refetching or changing tstamp or enable.
	 */
	public void reset() {
		for(int i=0;i < logicalServers.size();i++){
			servers.put(logicalServers.get(i),(String)logicalServers.get(i));
		}
	}

	/**
	 * Returns the SERVER column of the logicalServers table, or null when the key is absent or the
	 * invocation throws.
	 */
	private Vector retreiveMetadata(String id) {
			IData input = (IData) IDataFactory.create();
		  IData result = null;
		  if(id == null) return null;
		  IDataCursor c = input.getCursor();
			c.insertAfter("modelID", id);
			try {
				result = Service.doInvoke("pub.monitor.process.modelControl", "getProcessLogicalServers", null, input);
				IDataCursor rc = result.getCursor();
				Vector servers = null;
				if(rc.first("logicalServers")) {
					Table p = (Table)rc.getValue();
					servers = new Vector(p.getRowCount(),1);
					for (int i = 0; i < p.getRowCount(); i++) {
		      	Values v = p.getRow(i);
		      	servers.add((String)v.get("SERVER"));
		      }
		    	return servers;
				} else {
			  	Debug.logDebug(502,119,id);
			  	return null;
			  }
			} catch (Exception e) {
				Debug.logDebugPlus(4,0,119,e.toString());
				return null;
			}
	}

	/**
	 * With servers {A,B}, changeState(100,{A},1) starts a round at 100, leaves {B} and returns
	 * false. Then changeState(100,{B},1) empties the map, sends enabled "1" and returns true.
	 */
	public synchronized boolean changeState(long ts, String[] svr, int youEnabling) {
		if(ts > tstamp) {
			Debug.logDebugPlus(4,503,119);
			init(modelID,ts);
			enable = youEnabling;
			for( int i=0; i < svr.length; i++) {
				servers.remove(svr[i]);
			}
		} else if (ts == tstamp && enable != -1) {
			if(enable != youEnabling) Debug.logCritical(504,119);
			Debug.logDebugPlus(4,505,119);
			for( int i=0; i < svr.length; i++) {
				servers.remove(svr[i]);
			}
		} else {
			Debug.logDebug(506,119);
			return false;
		}
		if(servers.size() == 0) {
			Debug.logDebugPlus(2,507,119);
		try {
				IData input = (IData) IDataFactory.create();
				IDataCursor c = input.getCursor();
				c.insertAfter("modelID",modelID);
				c.insertAfter("enabled",(enable == 1) ? "1" : "0");
				Service.doInvoke("wm.monitor.modelControl", "updateEnabledStatus", null, input);
				// Reinitialising sets enable to -1, so further reports at this timestamp return
				// false.
				init(modelID,tstamp);
			} catch (Exception e) {
				Debug.logDebugPlus(4,0,119,e.toString());
			}
			// Returns true even when the update fails, because the exception is only logged.
			return true;
		}
		return false;
	}

	// getter and setter methods
	public String getModelID() { return modelID; }
	public long   getTstamp()  { return tstamp; }

	public void setModelID(String id) { modelID = id; }
	public void setTstamp(long ts)         { tstamp = ts; }

	// instance information
	public String toString()
	{
		StringBuffer	msg	= new StringBuffer();

		msg.append("/**** START PROCESS MODEL INFORMATION ****\n");
		msg.append("MODELID:" + modelID);
		msg.append("\nTIMESTAMP:" + tstamp);
		if(servers!=null) {
			msg.append("\nSERVERS:\n");
			Object[] keys = servers.keySet().toArray();
			if(keys!=null) {
				for(int i = 0;i<keys.length;i++) {
					msg.append(" " + i + ":" + (String)keys[i] + "\n");
				}
			}
		}
		msg.append("**** END PROCESS MODEL INFORMATION ****/\n");

		return msg.toString();
	}
}
