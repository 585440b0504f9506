// Part of the host stand-in: the host's own services that the package invokes (scheduler,
// users, groups and ACLs, packages, broker, event submission; remote aliases: RemoteBuiltins). Each
// answers from its input, from what earlier calls gave it, or from the stand-in's settings.
package com.wm.app.b2b.server.builtin;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.HostSettings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerBuiltins {
	/** Scheduled tasks by task id. */
	public static final Map<String, IData> TASKS = new LinkedHashMap<>();
	/** Groups of the server (the settings' groups.list and those added). */
	public static final Set<String> GROUPS = new LinkedHashSet<>(HostSettings.list("groups.list"));
	/** ACLs of the server: name to allowed groups. */
	public static final Map<String, String[]> ACLS = new LinkedHashMap<>();

	static {
		HostServices.register("pub.scheduler:addRepeatingTask", p -> {
			String id;
			synchronized (TASKS) {
				id = "task" + (TASKS.size() + 1);
				IData task = IDataFactory.create();
				for (String k : new String[] { "service", "interval", "doNotOverlap", "runAsUser", "persistJob", "target" })
					ValuesEmulator.put(task, k, ValuesEmulator.get(p, k));
				TASKS.put(id, task);
			}
			ValuesEmulator.put(p, "taskID", id);
		});
		HostServices.register("pub.scheduler:getTaskIDs", p -> {
			synchronized (TASKS) {
				ValuesEmulator.put(p, "taskIDs", TASKS.keySet().toArray(new String[0]));
			}
		});
		HostServices.register("pub.scheduler:getTaskInfo", p -> {
			IData task;
			synchronized (TASKS) {
				task = TASKS.get(ValuesEmulator.getString(p, "taskID"));
			}
			if (task == null)
				throw new Exception("no such task: " + ValuesEmulator.getString(p, "taskID"));
			for (String k : ValuesEmulator.getKeys(task))
				ValuesEmulator.put(p, k, ValuesEmulator.get(task, k));
		});
		HostServices.register("wm.server.access:groupAdd", p -> GROUPS.add(ValuesEmulator.getString(p, "groupname")));
		HostServices.register("wm.server.access:aclAdd", p -> ACLS.put(ValuesEmulator.getString(p, "aclname"), ValuesEmulator.getStringArray(p, "allowList")));
		HostServices.register("wm.server.access:groupList", p -> ValuesEmulator.put(p, "groups", GROUPS.toArray(new String[0])));
		HostServices.register("wm.server.access:userList", p -> ValuesEmulator.put(p, "users", HostSettings.list("users.list").toArray(new String[0])));
		// the ACLs of the server (the settings' acls.list with acl.<name>=the groups it allows, and those
		// aclAdd added), each with the users (users.list and the current one) in a group it allows; the
		// groups of a user are user.groups for the current user, else user.<name>.groups
		HostServices.register("wm.server.access:userAclList", p -> {
			Map<String, List<String>> acls = new LinkedHashMap<>();
			for (String acl : HostSettings.list("acls.list"))
				acls.put(acl, HostSettings.list("acl." + acl));
			ACLS.forEach((acl, allow) -> acls.put(acl, Arrays.asList(allow)));
			String current = HostSettings.get("user.name", "Administrator");
			Set<String> users = new LinkedHashSet<>(HostSettings.list("users.list"));
			users.add(current);
			List<IData> out = new ArrayList<>();
			acls.forEach((acl, allow) -> {
				List<String> members = new ArrayList<>();
				for (String u : users)
					if (HostSettings.list(u.equals(current) ? "user.groups" : "user." + u + ".groups").stream().anyMatch(allow::contains))
						members.add(u);
				out.add(IDataFactory.create(new Object[][] { { "name", acl }, { "userList", members.toArray(new String[0]) } }));
			});
			ValuesEmulator.put(p, "aclgroups", out.toArray(new IData[0]));
		});
		HostServices.register("wm.server.packages:packageInfo", p -> {
			String pkg = ValuesEmulator.getString(p, "package");
			ValuesEmulator.put(p, "packageInfo", IDataFactory.create(new Object[][] { { "name", pkg },
					{ "version", HostSettings.get("package." + pkg + ".version", "") }, { "enabled", "true" } }));
		});
		HostServices.register("wm.broker.util:isConnected", p -> ValuesEmulator.put(p, "isConnected", HostSettings.get("broker.connected", "false")));
		HostServices.register("wm.server.ed:submitMany", p -> {
		});
		// the HTTP response of a REST call: the call is recorded; the response text is shown on
		// standard error as a [response] line, as there is no client to write it to
		HostServices.register("pub.flow:setResponseHeader", p -> {
		});
		HostServices.register("pub.flow:setResponse", p -> System.err.println("[response] " + ValuesEmulator.getString(p, "string")));
	}
}
