// Stand-in for the host's ServiceException: the error a service raises, with the message forms the package uses.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ServiceException extends Exception {
	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	/** A message from a resource bundle class, by key, formatted with the arguments. */
	public ServiceException(Class<?> bundle, String key, String component, Object[] args) {
		super(component + ": " + format(bundle, key, args));
	}

	private static String format(Class<?> bundle, String key, Object[] args) {
		String text;
		try {
			text = ResourceBundle.getBundle(bundle.getName()).getString(key);
		} catch (Exception e) {
			text = key;
		}
		return args == null ? text : MessageFormat.format(text, args);
	}
}
