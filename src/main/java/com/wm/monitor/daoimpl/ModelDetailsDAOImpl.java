/*
 * Collects the details of one process model into an IData pipeline for display. It reads the
 * model's first database row for description, creator, deployment time and enabled flag, adds a
 * label, then fetches the cropped model image through ModelImageDAOImpl and copies its encoded
 * bytes, size and crop coordinates into the same pipeline. The ProcessAccess it uses is static and
 * created by initialize on first call.
 */
package com.wm.monitor.daoimpl;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ModelDetailsDAO;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.dto.ProcessImageDTO;

public class ModelDetailsDAOImpl implements ModelDetailsDAO {

	/**
	 * Shared by every object of this class; initialize fills it only when it is still null.
	 */
	public static ProcessAccess _pa = null;

	public static void initialize() throws MonitorException {

		if (_pa == null) {
			_pa = new ProcessAccess();
		}

	}

	@Override
	public IData getModelDetails(String processKey) throws MonitorException {
		initialize();
		IData pipeline = IDataFactory.create();
		boolean isEnabled;
		try {
			// A null key skips all lookups and returns an empty pipeline.
			if (processKey != null) {
				BasicList bl = _pa.getProcessModelDetails(processKey);
				// Only the first row is read, even when the query returns several.
				if (bl != null && bl.getRowCount() > 0) {
					bl.first();
					Object[] r = bl.getRow();
					ValuesEmulator.put(pipeline, "processLabel", DbUtil.getProcessLabel(processKey));
					ValuesEmulator.put(pipeline, "description", r[bl.getIndex("DESCRIPTION")]);
					ValuesEmulator.put(pipeline, "createdBy", r[bl.getIndex("CREATEDBY")]);
					ValuesEmulator.put(pipeline, "deploymentTime", r[bl.getIndex("DEPLOYMENTTIMESTAMP")]);
					ValuesEmulator.put(pipeline, "modelId", processKey);

					String executionEnabled = r[bl.getIndex("ENABLED")].toString();
					// Only the exact string "1" counts as enabled; for example "0" or "true" both
					// give false.
					isEnabled = "1".equals(executionEnabled);
					ValuesEmulator.put(pipeline, "executionEnabled", isEnabled);

					ModelImageDAO modelImageDAO = new ModelImageDAOImpl();
					// The image lookup runs only after a details row was found, so a key without
					// details never triggers it.
					ProcessImageDTO imageDTO = modelImageDAO.getCroppedImageDataByProcKey(processKey);
					// With no DTO, the image keys are simply absent from the result.
					if (imageDTO != null) {
						ValuesEmulator.put(pipeline, "originalImageStream", imageDTO.getEncodedImageBytesAsString());
						ValuesEmulator.put(pipeline, "width", imageDTO.getWidth());
						ValuesEmulator.put(pipeline, "height", imageDTO.getHeight());
						ValuesEmulator.put(pipeline, "xCoordinateStart", imageDTO.getxCoordinateStart());
						ValuesEmulator.put(pipeline, "yCoordinateStart", imageDTO.getyCoordinateStart());
						ValuesEmulator.put(pipeline, "xCoordinateEnd", imageDTO.getxCoordinateEnd());
						ValuesEmulator.put(pipeline, "yCoordinateEnd", imageDTO.getyCoordinateEnd());
					}
				}
			}

		} catch (Exception e) {
			// Any failure, from the details query or from the image lookup, ends up here and is
			// rethrown as a MonitorException whose message names the process key.
			Debug.logError(20, 119, e.toString());
			String message = PkgUtil.msg(7, processKey);
			Debug.logDebugPlus(4, 20, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", message);
			throw new MonitorException(e, message);
		}
		return pipeline;
	}
}
