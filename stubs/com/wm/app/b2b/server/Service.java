// Stand-in for the host's Service: invokes a service by name (a host-built-in one registered in
// HostServices first, else the package's own Java service: class = folder, method = name) and
// gives the current session, user and locale.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class Service {
	public static IData doInvoke(String ifc, String svc, IData input) throws Exception {
		if (input == null)
			input = IDataFactory.create();
		String name = ifc + ":" + svc;
		HostServices.Builtin b = HostServices.lookup(name);
		if (b != null) {
			HostServices.record(name, input);
			b.invoke(input);
			return input;
		}
		Method m;
		try {
			m = Class.forName(ifc).getMethod(svc, IData.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new ServiceException("no such service: " + name);
		}
		try {
			m.invoke(null, input);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Exception)
				throw (Exception) t;
			throw new ServiceException(t);
		}
		return input;
	}

	public static IData doInvoke(NSName name, IData input) throws Exception {
		return doInvoke(name.getInterfaceName(), name.getNodeName(), input);
	}

	public static IData doInvoke(String ifc, String svc, Session session, IData input) throws Exception {
		if (session != null)
			InvokeState.getCurrentState().setSession(session);
		return doInvoke(ifc, svc, input);
	}

	/** Ends the session's context: later calls of this thread get a new session. */
	public static void desistContext(Session session) {
		if (InvokeState.getCurrentState().getSession() == session)
			InvokeState.getCurrentState().setSession(null);
	}

	public static Session getSession() {
		return InvokeState.getCurrentSession();
	}

	public static User getUser() {
		return InvokeState.getCurrentUser();
	}

	public static Locale getLocale() {
		return getSession().getLocale();
	}
}
