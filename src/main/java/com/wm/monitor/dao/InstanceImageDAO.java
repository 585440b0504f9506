/*
 * Declares how the image for one process instance is fetched: as raw image data in an IData keyed
 * by the instance ID, or as a ProcessImageDTO built from that data.
 */
package com.wm.monitor.dao;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.dto.ProcessImageDTO;

import java.io.IOException;

/***************************************************************************
 *
 * This interface is using to get instance image
 *
 * 
 ***************************************************************************/
public interface InstanceImageDAO {

	public IData getInstanceImage(String processInstanceID) throws MonitorException;

	public ProcessImageDTO getCroppedImage(String processInstanceID) throws MonitorException, IOException ;


}
