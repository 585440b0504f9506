// Part of the host stand-in: the host's remote server aliases and remote invoke, its ping and its
// resubmit service. The aliases come from the setting remote.servers (alias=host:port, ...), an
// alias's user and password from remote.<alias>.user and remote.<alias>.password; "local" is the
// host's own alias and always there. A remote invoke runs the named service with the rest of the
// pipeline (there is no other server here, so an alias's server answers as this one does) and
// writes a [remote] line to the host's log (standard error); the resubmit service writes a
// [resubmit] line for each service it is given. Guaranteed delivery (pub.remote.gd) runs its service
// as the remote invoke does, inside a transaction that start opens and end closes.
package com.wm.app.b2b.server.builtin;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.HostSettings;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteBuiltins {
	/** The open guaranteed delivery transactions: tid to alias. */
	static final Map<String, String> TRANSACTIONS = new LinkedHashMap<>();

	/** The aliases of the settings: alias to { host, port }. */
	static Map<String, String[]> aliases() {
		Map<String, String[]> m = new LinkedHashMap<>();
		for (String s : HostSettings.list("remote.servers")) {
			String[] a = s.split("[=:]");
			m.put(a[0], new String[] { a[1], a.length > 2 ? a[2] : "" });
		}
		return m;
	}

	static {
		HostServices.register("wm.server.remote:serverList", p -> {
			// servers: one record per alias, under the alias name
			IData servers = IDataFactory.create();
			for (Map.Entry<String, String[]> e : aliases().entrySet())
				ValuesEmulator.put(servers, e.getKey(), IDataFactory.create(new Object[][] { { "alias", e.getKey() },
						{ "host", e.getValue()[0] }, { "port", e.getValue()[1] } }));
			ValuesEmulator.put(p, "servers", servers);
		});
		HostServices.register("wm.server.remote:getServerAliases", p -> ValuesEmulator.put(p, "servers", aliases().keySet().toArray(new String[0])));
		HostServices.register("wm.server.remote:getAliasValues", p -> {
			String alias = ValuesEmulator.getString(p, "alias");
			String[] hp = aliases().get(alias);
			ValuesEmulator.put(p, "aliasValues", hp == null ? null : IDataFactory.create(new Object[][] { { "alias", alias }, { "host", hp[0] },
					{ "port", hp[1] }, { "user", HostSettings.get("remote." + alias + ".user") }, { "pass", HostSettings.get("remote." + alias + ".password") } }));
		});
		HostServices.register("pub.remote:invoke", p -> {
			String alias = ValuesEmulator.getString(p, "$alias"), service = ValuesEmulator.getString(p, "$service");
			if (!"local".equals(alias) && !aliases().containsKey(alias))
				throw new ServiceException("no remote server alias " + alias);
			System.err.println("[remote] " + alias + " " + service);
			IData in = IDataFactory.create();
			for (IDataCursor c = p.getCursor(); c.next();)
				if (!c.getKey().startsWith("$"))
					ValuesEmulator.put(in, c.getKey(), c.getValue());
			IData out = Service.doInvoke(NSName.create(service), in);
			for (IDataCursor c = out.getCursor(); c.next();)
				ValuesEmulator.put(p, c.getKey(), c.getValue());
		});
		// guaranteed delivery: start opens a transaction (tid) to an alias, invoke runs a service in it with
		// the record "inputs" (a [remote] line with the tid) and answers "results", end closes it
		HostServices.register("pub.remote.gd:start", p -> {
			String alias = ValuesEmulator.getString(p, "alias");
			if (!"local".equals(alias) && !aliases().containsKey(alias))
				throw new ServiceException("no remote server alias " + alias);
			String tid = com.wm.util.text.UUID.generate();
			synchronized (TRANSACTIONS) {
				TRANSACTIONS.put(tid, alias);
			}
			ValuesEmulator.put(p, "tid", tid);
		});
		HostServices.register("pub.remote.gd:invoke", p -> {
			String tid = ValuesEmulator.getString(p, "tid"), service = ValuesEmulator.getString(p, "service");
			String alias;
			synchronized (TRANSACTIONS) {
				alias = TRANSACTIONS.get(tid);
			}
			if (alias == null)
				throw new ServiceException("no guaranteed delivery transaction " + tid);
			System.err.println("[remote] " + alias + " " + service + " tid " + tid);
			IData in = (IData) ValuesEmulator.get(p, "inputs");
			ValuesEmulator.put(p, "results", Service.doInvoke(NSName.create(service), in == null ? IDataFactory.create() : in));
		});
		HostServices.register("pub.remote.gd:end", p -> {
			synchronized (TRANSACTIONS) {
				if (TRANSACTIONS.remove(ValuesEmulator.getString(p, "tid")) == null)
					throw new ServiceException("no guaranteed delivery transaction " + ValuesEmulator.getString(p, "tid"));
			}
		});
		HostServices.register("wm.server:ping", p -> ValuesEmulator.put(p, "date", new Date().toString()));
		HostServices.register("wm.server.dispatcher:resubmit", p -> {
			Object[] data = (Object[]) ValuesEmulator.get(p, "resubmissionData");
			if (data == null)
				throw new ServiceException("resubmissionData is missing");
			for (Object d : data)
				System.err.println("[resubmit] " + (ResubmitData) d);
		});
	}
}
