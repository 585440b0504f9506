// Stand-in for the host's AuditLogManager: gives the server's audit runtime. Each call gives a
// runtime with an empty context stack of its own. What is published to any of them is kept in
// memory (published()) and written to the host's log (standard error); nothing goes to a database.
package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;
import com.wm.util.text.UUID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AuditLogManager {
	/** One published record and the context stack it was published under. */
	public static final class Published {
		public final String[] contexts;
		public final IData record;

		Published(String[] contexts, IData record) {
			this.contexts = contexts;
			this.record = record;
		}

		public String toString() {
			return Arrays.toString(contexts) + " " + record;
		}
	}

	private static final List<Published> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

	public static IAuditRuntime getAuditRuntime() {
		return new Runtime();
	}

	/** The id under which this server's audit records are logged: its name and port. */
	public static String getAuditServerId() {
		return ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
	}

	/** The records published so far. */
	public static List<Published> published() {
		return new ArrayList<>(PUBLISHED);
	}

	private static final class Runtime implements IAuditRuntime {
		private final List<String> stack = new ArrayList<>();

		public String generateContextId() {
			return UUID.generate();
		}

		public void pushContext() {
			stack.add(generateContextId());
		}

		public void pushContext(String contextId) {
			stack.add(contextId);
		}

		public String[] getContextStack() {
			return stack.toArray(new String[0]);
		}

		public void setContextStack(String[] contextIds) {
			stack.clear();
			if (contextIds != null)
				stack.addAll(Arrays.asList(contextIds));
		}

		public void publishAudit(IData record) {
			Published p = new Published(getContextStack(), record);
			PUBLISHED.add(p);
			System.err.println("[audit] " + p);
		}

		public void publishAudit(IData record, boolean flag) {
			publishAudit(record);
		}
	}
}
