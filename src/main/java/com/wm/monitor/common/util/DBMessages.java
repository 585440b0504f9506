package com.wm.monitor.common.util;

import java.util.ListResourceBundle;

/**
 * Class: DBMessages.java
 * Package: com.wm.monitor.common.util.DBMessages
 * Texts the package shows for the markers of its stored filter lists (INCLUDEALL, INCLUDENONE)
 * of models, services and documents; the key is the marker and _MODELS, _SERVICES or _DOCUMENTS.
 * This class holds the default texts; a bundle of a locale may stand beside it.
 */
public class DBMessages extends ListResourceBundle {
	protected Object[][] getContents() {
		// Keys are the marker followed by _MODELS, _SERVICES or _DOCUMENTS. A new filter type
		// needs both of its markers here and in any locale bundle.
		return new Object[][] {
			{ "INCLUDEALL_MODELS", "All models" },
			{ "INCLUDENONE_MODELS", "No models" },
			{ "INCLUDEALL_SERVICES", "All services" },
			{ "INCLUDENONE_SERVICES", "No services" },
			{ "INCLUDEALL_DOCUMENTS", "All documents" },
			{ "INCLUDENONE_DOCUMENTS", "No documents" },
		};
	}
}
