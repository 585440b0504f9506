// Stand-in for the host's IPAddressUtil: splits "host:port" into its parts and joins them again;
// an IPv6 host is written in brackets ("[::1]:5555").
package com.softwareag.net;

public class IPAddressUtil {
	/** The host (without brackets) and the port of "host:port"; the port is "" when there is none. */
	public static String[] splitHostAndPortString(String hostAndPort) {
		String s = hostAndPort.trim();
		if (s.startsWith("[")) {
			int end = s.indexOf(']');
			String port = end + 1 < s.length() && s.charAt(end + 1) == ':' ? s.substring(end + 2) : "";
			return new String[] { s.substring(1, end), port };
		}
		int i = s.lastIndexOf(':');
		return i < 0 ? new String[] { s, "" } : new String[] { s.substring(0, i), s.substring(i + 1) };
	}

	public static String concatHostAndPortString(String host, String port) {
		return (host != null && host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}
}
