// Part of the host stand-in: the services that hand a document or a task on to another product,
// as the package's process rule actions invoke them: the host's native publish
// (wm.server.publish:publish), the process engine's JMS send (pub.prt.jms:send), the event send
// (pub.nerve.eda:send) and the task engine's task queue (pub.task.taskclient:queueTask). Nothing
// is delivered: each call is recorded by HostServices and printed on standard error with the
// input it received; the package reads no output of these services.
package com.wm.app.b2b.server.builtin;

import com.wm.app.b2b.server.HostServices;

public class DeliveryBuiltins {
	static {
		for (String name : new String[] { "wm.server.publish:publish", "pub.prt.jms:send", "pub.nerve.eda:send",
				"pub.task.taskclient:queueTask" })
			HostServices.register(name, p -> System.err.println("[" + name + "] " + p));
	}
}
