/*
 * Reads a process model's stored image and returns it as an IData with width, height and image
 * bytes, or as a ProcessImageDTO built from that IData by ImageData. The by-key path uses a shared
 * static ProcessAccess created by initialize. The by-version path reads a JDBC ResultSet from
 * Model and copies the image column into a byte array itself. The DTO methods differ only in which
 * read they use and in the first flag they pass to ImageData.
 */
package com.wm.monitor.daoimpl;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.dto.ProcessImageDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import wm.monitor.ImageData;

public class ModelImageDAOImpl implements ModelImageDAO {

	/**
	 * Shared by all objects of this class and by every by-key read; set only when still null.
	 */
	public static ProcessAccess _pa = null;

	public static void initialize() throws MonitorException {

		if (_pa == null) {
			_pa = new ProcessAccess();
		}

	}

	@Override
	public IData getImageStreamByProcKey(String processKey) throws MonitorException {
		byte[] imageByteArray;
		IData imageData = IDataFactory.create();
		BasicList bl;
		Integer width;
		Integer height;

		// A failure to create the ProcessAccess is logged and reported as a MonitorException
		// before any query runs.
		try {
			initialize();
		} catch (Exception e) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e.toString());
		}

		try {
			bl = _pa.getImageStream(processKey, 1);
			// Only the first row is used; when there is none, an empty IData is returned.
			if (bl.next()) {
				Object[] row = bl.getRow();
				imageByteArray = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
				width = (Integer) row[bl.getIndex("WIDTH")];
				height = (Integer) row[bl.getIndex("HEIGHT")];
				ValuesEmulator.put(imageData, "width", width);
				ValuesEmulator.put(imageData, "height", height);
				ValuesEmulator.put(imageData, "imageByteArray", imageByteArray);
			}
			 
		} catch (Exception e) {
			Debug.logDebug(0, 120, Debug.stackTraceToString(e));
			Debug.logError(31, 119, e.toString());
			throw new MonitorException(e);
		}
		return imageData;
	}

	@Override
	public IData getImageStreamByModelVersion(String processKey, String modelVersion) throws MonitorException {
		byte[] imageByteArray = null;
		Integer width;
		Integer height;
		IData imageData = IDataFactory.create();
		try {
			ResultSet rs = Model.getImageStreamByModelVersion(processKey, modelVersion);
			ResultSetMetaData metaData = rs.getMetaData();
			int columnType = metaData.getColumnType(1);
			// Only the first row is read. Its first column holds the image, and width and height
			// are read by column name.
			if (rs != null && rs.next()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = null;
				// the image column is read as a BLOB or as a plain binary stream depending on its type
				if (columnType == Types.BLOB) {
					Blob blob = rs.getBlob(1);
					if (blob != null) {
						is = blob.getBinaryStream();
					}
				} else {
					is = rs.getBinaryStream(1);
				}
				if (is != null) {
					// Copies the stream in 1024-byte chunks until read returns -1. For example, a
					// 2500-byte image takes reads of 1024, 1024 and 452.
					byte[] b = new byte[1024];
					int count = 0;
					try {
						while ((count = is.read(b, 0, 1024)) > -1)
							baos.write(b, 0, count);
						baos.close();
						imageByteArray = baos.toByteArray();
					} catch (IOException ioE) {
						Debug.logDebug(0, 120, Debug.stackTraceToString(ioE));
						Debug.logError(31, 119, ioE.toString());
					}
				}
				// getInt returns 0 when the column is SQL NULL, so a missing size appears as 0
				// rather than null.
				width = rs.getInt("WIDTH");
				height = rs.getInt("HEIGHT");
				ValuesEmulator.put(imageData, "width", width);
				ValuesEmulator.put(imageData, "height", height);
				ValuesEmulator.put(imageData, "imageByteArray", imageByteArray);
			}

		} catch (SQLException e) {
			Debug.logDebug(0, 120, Debug.stackTraceToString(e));
			Debug.logError(31, 119, e.toString());
			throw new MonitorException(e);
		}
		return imageData;
	}

	@Override
	public ProcessImageDTO getCroppedImageDataByProcKey(String processKey) throws MonitorException, IOException {
		// Passes false as the first flag, which marks this as the cropped variant.
		return new ImageData().getImageData(getImageStreamByProcKey(processKey), false, false);
	}

	@Override
	public ProcessImageDTO getImageDataByProcKey(String processKey) throws MonitorException, IOException {
		// Same read as getCroppedImageDataByProcKey, but with true as the first flag.
		return new ImageData().getImageData(getImageStreamByProcKey(processKey), true, false);
	}

	@Override
	public ProcessImageDTO getImageDataByModelVersion(String processKey, String modelVersion)
			throws MonitorException, IOException {
		// Same flags as getImageDataByProcKey, but the image comes from the specified model
		// version.
		return new ImageData().getImageData(getImageStreamByModelVersion(processKey, modelVersion), true, false);
	}

}
