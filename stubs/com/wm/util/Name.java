// Stand-in for the host's Name: an interned name.
package com.wm.util;

public class Name {
	private final String name;

	private Name(String name) {
		this.name = name;
	}

	public static Name create(String name) {
		return name == null ? null : new Name(name);
	}

	public String toString() {
		return name;
	}
}
