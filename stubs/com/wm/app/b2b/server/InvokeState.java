// Stand-in for the host's InvokeState: the current session and user, one per thread, and the
// audit runtime the thread's services use, and the envelope the next document is sent with.
package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;

public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();
	private Session session;
	private IAuditRuntime auditRuntime;

	public static InvokeState getCurrentState() {
		InvokeState s = CURRENT.get();
		if (s == null) {
			s = new InvokeState();
			CURRENT.set(s);
		}
		return s;
	}

	/** Makes a session for the user in the settings the current one (as the host does at log-in). */
	public static Session login() {
		Session s = new Session(new User(HostSettings.get("user.name", "Administrator"), HostSettings.list("user.groups")));
		getCurrentState().setSession(s);
		return s;
	}

	public static Session getCurrentSession() {
		Session s = getCurrentState().session;
		return s != null ? s : login();
	}

	public static User getCurrentUser() {
		return getCurrentSession().getUser();
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public IAuditRuntime getAuditRuntime() {
		return auditRuntime;
	}

	public void setAuditRuntime(IAuditRuntime auditRuntime) {
		this.auditRuntime = auditRuntime;
	}

	private EnvelopeData envelopeData;

	public EnvelopeData getEnvelopeData() {
		return envelopeData;
	}

	public void setEnvelopeData(EnvelopeData envelopeData) {
		this.envelopeData = envelopeData;
	}
}
