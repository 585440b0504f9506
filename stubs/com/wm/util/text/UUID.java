// Stand-in for the host's UUID: unique ids in text form.
package com.wm.util.text;

public class UUID {
	public static String generate() {
		return java.util.UUID.randomUUID().toString();
	}
}
