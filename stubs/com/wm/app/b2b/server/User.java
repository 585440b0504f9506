// Stand-in for the host's User: the current user, with the groups the stand-in's settings give it.
package com.wm.app.b2b.server;

import java.util.List;

public class User {
	private final String name;
	private final List<String> groups;

	public User(String name, List<String> groups) {
		this.name = name;
		this.groups = groups;
	}

	public String getName() {
		return name;
	}

	public List<String> getGroups() {
		return groups;
	}

	public String toString() {
		return name;
	}
}
