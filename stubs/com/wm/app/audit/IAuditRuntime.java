// Stand-in for the host's IAuditRuntime: the host's audit runtime, which takes audit records under a
// stack of context ids. The stand-in's runtime is made by AuditLogManager.
package com.wm.app.audit;

import com.wm.data.IData;

public interface IAuditRuntime {
	/** A new context id. */
	String generateContextId();

	/** Pushes a new context id on the stack. */
	void pushContext();

	void pushContext(String contextId);

	/** The context ids, root first. */
	String[] getContextStack();

	void setContextStack(String[] contextIds);

	/** Publishes a record under the current context stack. */
	void publishAudit(IData record) throws AuditException;

	void publishAudit(IData record, boolean flag) throws AuditException;
}
