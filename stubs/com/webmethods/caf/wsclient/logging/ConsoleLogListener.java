// Stand-in for the portal client's log listener that writes to the console.
package com.webmethods.caf.wsclient.logging;

public class ConsoleLogListener {
	public void log(String message) {
		System.err.println(message);
	}
}
