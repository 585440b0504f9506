// Stand-in for the host's EventTypeRegistry: resolves the name of a published document's event
// type to its document type. Here each event type is the document type of the same name.
package com.wm.lang.ns;

import com.wm.util.Name;

public class EventTypeRegistry {
	private static final EventTypeRegistry CURRENT = new EventTypeRegistry();

	public static EventTypeRegistry current() {
		return CURRENT;
	}

	public NSName resolve(Name eventType) {
		return eventType == null ? null : NSName.create(eventType.toString());
	}
}
