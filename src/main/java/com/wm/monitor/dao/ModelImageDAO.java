/*
 * Declares the ways a process model's stored image is read. It can be read by process key alone or
 * by key plus model version. The data comes back either as a raw IData holding width, height and
 * bytes, or as a ProcessImageDTO made from it, in cropped or uncropped form.
 */
package com.wm.monitor.dao;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.dto.ProcessImageDTO;

import java.io.IOException;

/***************************************************************************
 *
 * This interface is using to get model image from the data base.
 *
 * 
 ***************************************************************************/
public interface ModelImageDAO {

	public IData getImageStreamByProcKey(String processKey)
			throws IOException, MonitorException;

	/**
	 * Unlike the by-key variant, this one selects one specific deployed version of the model.
	 */
	public IData getImageStreamByModelVersion(String processKey,
			String modelVersion) throws MonitorException;
	
	public ProcessImageDTO getCroppedImageDataByProcKey(String processKey)
			throws MonitorException, IOException;

	public ProcessImageDTO getImageDataByModelVersion(String processKey,
			String modelVersion) throws MonitorException, IOException;
	
	public ProcessImageDTO getImageDataByProcKey(String processKey)
			throws MonitorException, IOException;

}
