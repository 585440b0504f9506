// Stand-in for the host's text helpers (com.wm.util.text.Strings): the one the package calls.
package com.wm.util.text;

public class Strings {
	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
