// Part of the host stand-in (no such class in the host): the registry of host-built-in services
// (services of the host or of other products that the package invokes). Each is a plain
// stand-in that answers from its input or the settings; every call to one is recorded.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostServices {
	public interface Builtin {
		void invoke(IData pipeline) throws Exception;
	}

	/** One recorded call: the service name and the pipeline it was given. */
	public static final class Call {
		public final String name;
		public final IData input;

		Call(String name, IData input) {
			this.name = name;
			this.input = input;
		}

		public String toString() {
			return name + " " + input;
		}
	}

	private static final Map<String, Builtin> BUILTINS = new HashMap<>();
	private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());

	static {
		// each class named in the setting "builtins" registers its services when loaded
		for (String c : HostSettings.list("builtins"))
			try {
				Class.forName(c);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no such built-in services class: " + c);
			}
	}

	public static synchronized void register(String fullName, Builtin b) {
		BUILTINS.put(fullName, b);
	}

	static synchronized Builtin lookup(String fullName) {
		return BUILTINS.get(fullName);
	}

	static void record(String fullName, IData input) {
		CALLS.add(new Call(fullName, input));
	}

	/** The calls made so far to host-built-in services. */
	public static List<Call> calls() {
		return new ArrayList<>(CALLS);
	}

	public static void clearCalls() {
		CALLS.clear();
	}
}
