// Stand-in for the portal's monitoring web-service client utility; only its duration formatting is called.
package com.webmethods.bpo.common.service.mon.util;

public class WsClientUtil {
	/**
	 * Formats a duration in milliseconds from its input alone. The format is the stand-in's own
	 * choice: "[Nd ]HH:MM:SS" (e.g. 93784000 gives "1d 02:03:04"); a negative duration (none
	 * known) gives "".
	 */
	public static String getDurationString(long duration) {
		if (duration < 0)
			return "";
		long s = duration / 1000;
		String hms = String.format("%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
		return s >= 86400 ? (s / 86400) + "d " + hms : hms;
	}
}
