/*
 * Builds the picture of a running process instance. It resolves the instance's model, collects
 * step bounds, step statuses and transition highlights, and draws status annotations onto the
 * model's stored image. Width, height and the annotated bytes are returned in an IData, and
 * getCroppedImage passes that IData to ImageData to get a ProcessImageDTO. One ProcessAccess is
 * created on first use and shared through a static field by every object of this class.
 */
package com.wm.monitor.daoimpl;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.app.Model;
import com.wm.monitor.app.StepTransition;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.InstanceImageDAO;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.dto.ProcessImageDTO;
import com.wm.monitor.util.ImageUtil;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import wm.monitor.ImageData;

public class InstanceImageDAOImpl implements InstanceImageDAO {

	/**
	 * Created lazily by the first getInstanceImage call and reused afterwards.
	 */
	private static ProcessAccess _pa;

	@Override
	public IData getInstanceImage(String processInstanceID) throws MonitorException {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
		IData imageData = IDataFactory.create();
		try {
			String[] modelIDVersion = _pa.getModelIDForInstance(processInstanceID);
			// A null lookup means no model is recorded for this instance; the exception raised
			// here is caught below and wrapped again.
			if (modelIDVersion == null) {
				throw new MonitorException(PkgUtil.lbl("pm.noProcessID"));
			}
			// Only the model ID, the first element, is used; the version in the array is ignored
			// here.
			String modelID = modelIDVersion[0];
			HashMap<String, Rectangle> boundsMap = (HashMap) Model.getStepBoundsMap(modelID);

			HashMap<String, Integer> statusMap = (HashMap) Instance.getStepStatuses(processInstanceID,null);
			Vector<StepTransition> transitionSet = Instance.getStepTransitionHighlights(processInstanceID, modelID);
			HashMap<String, Rectangle> inlineBoundsMap = (HashMap) Instance.getStepBoundsMap(modelID, null);

			Debug.logDebugPlus(4, 84, 119, inlineBoundsMap);

			StringBuffer annotations = ImageUtil.generateAnnotations(statusMap, inlineBoundsMap, transitionSet, null,
					false);
			Debug.logDebugPlus(4, 85, 119, annotations);

			StringBuffer transitions = ImageUtil.generateTransitions(transitionSet);
			Debug.logDebugPlus(4, 86, 119, transitions);


			BasicList bl = _pa.getImageStream(modelID, 1);
			byte[] imageStream = null;
			Integer width;
			Integer height;

			// When no image row comes back, no keys are set and an empty IData is returned without
			// error.
			if (bl != null && bl.next()) {
				Object[] row = bl.getRow();
				imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
				if (imageStream != null) {
					width = (Integer) row[bl.getIndex("WIDTH")];
					height = (Integer) row[bl.getIndex("HEIGHT")];
					// Draws the per-step statuses onto the stored image, using the model's step
					// bounds to place them.
					imageStream = ImageUtil.getAnnotatedProcessImage(imageStream, statusMap, boundsMap);
					ValuesEmulator.put(imageData, "width", width);
					ValuesEmulator.put(imageData, "height", height);
					ValuesEmulator.put(imageData, "imageByteArray", imageStream);

				} else {
					throw new MonitorException("Image Stream for process model " + modelID + " not found");
				}
			}
		} catch (Exception e) {
			// Every failure, including the two MonitorExceptions thrown above, is logged and
			// rethrown as a new MonitorException carrying the original as its cause.
			Debug.logError(16, 119, e.toString());
			Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));

			throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
		}

		return imageData;
	}

	@Override
	public ProcessImageDTO getCroppedImage(String processInstanceID) throws MonitorException, IOException {
		// Reads the instance image first and then lets ImageData turn it into a DTO; both flags
		// are false here.
		return new ImageData().getImageData(getInstanceImage(processInstanceID) ,false,false);
	}
}
