package com.wm.monitor.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class: PipelineUtil.java
 * Package: com.wm.monitor.util.PipelineUtil
 * PipelineUtil
*/

public class PipelineUtil  {
	static public void clearPipeline(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		// Removes the first key until none is left.
		while (cursor.first()) {
			ValuesEmulator.remove(pipeline, cursor.getKey());
		}
	}
	/**
	  * Shift the timestamp by the local zone and daylight saving offsets
	  *
	  * @param timestamp - long
	  * @return time - long
	  */
	public static long getGMTTime(long timestamp) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		// Adds the zone and daylight offsets in effect at that instant, for example 3600000 ms
		// ahead in a zone one hour east of GMT with no daylight saving.
		Date localTime = new Date(timestamp
				+ cal.get(Calendar.ZONE_OFFSET)
				+ cal.get(Calendar.DST_OFFSET)
				);
		timestamp = localTime.getTime();
		return timestamp;
	}
}
