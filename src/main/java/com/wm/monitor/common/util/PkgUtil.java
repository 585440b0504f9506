package com.wm.monitor.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class: PkgUtil.java
 * Package: com.wm.monitor.common.util.PkgUtil
 * Message and label texts of the package, from PkgMessages.properties beside this class.
 * A message is "msg.&lt;number&gt;", a label "lbl.&lt;name&gt;"; {0}, {1} ... take the arguments.
 * A key without text comes back as the key followed by its arguments.
 */
public class PkgUtil {
	private static final String BUNDLE = "com.wm.monitor.common.util.PkgMessages";

	public static String msg(int id) {
		return text("msg." + id, null, null);
	}

	public static String msg(int id, Object arg) {
		return text("msg." + id, new Object[] { arg }, null);
	}

	public static String msg(int id, Object[] args) {
		return text("msg." + id, args, null);
	}

	public static String msg(int id, Object arg, Locale locale) {
		return text("msg." + id, new Object[] { arg }, locale);
	}

	public static String msg(int id, Object[] args, Locale locale) {
		return text("msg." + id, args, locale);
	}

	public static String lbl(String name) {
		return text("lbl." + name, null, null);
	}

	public static String lbl(String name, Locale locale) {
		return text("lbl." + name, null, locale);
	}

	/** A label with one argument for its {0}. */
	public static String lbl(String name, Object arg) {
		return text("lbl." + name, new Object[] { arg }, null);
	}

	/** A label with one argument for its {0}, in the locale. */
	public static String lbl(String name, Object arg, Locale locale) {
		return text("lbl." + name, new Object[] { arg }, locale);
	}

	private static String text(String key, Object[] args, Locale locale) {
		String pattern;
		try {
			// A null locale stands for the default locale, both for finding the bundle and, below,
			// for formatting the arguments.
			pattern = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			// Both prefixes are four characters, so this drops "msg." or "lbl.". A missing msg.120
			// with the argument "x" gives "120 x".
			StringBuilder sb = new StringBuilder(key.substring(4));
			if (args != null)
				for (Object a : args)
					sb.append(' ').append(a);
			return sb.toString();
		}
		// Without arguments the pattern comes back as written. Only with arguments does
		// MessageFormat treat the quotes and braces in it.
		return args == null ? pattern : new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
	}
}
