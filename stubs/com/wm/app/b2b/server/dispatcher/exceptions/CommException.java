// Stand-in for the host's CommException: the host's messaging could not take a document.
package com.wm.app.b2b.server.dispatcher.exceptions;

public class CommException extends Exception {
	public CommException(String message) {
		super(message);
	}
}
