// Stand-in for the host's NSName: a service name "folder.sub:name".
package com.wm.lang.ns;

public class NSName {
	private final String ifc, svc;

	private NSName(String ifc, String svc) {
		this.ifc = ifc;
		this.svc = svc;
	}

	public static NSName create(String fullName) {
		int i = fullName.lastIndexOf(':');
		return i < 0 ? new NSName("", fullName) : new NSName(fullName.substring(0, i), fullName.substring(i + 1));
	}

	public static NSName create(String ifc, String svc) {
		return new NSName(ifc, svc);
	}

	public String getInterfaceName() {
		return ifc;
	}

	public String getNodeName() {
		return svc;
	}

	public String getFullName() {
		return ifc + ":" + svc;
	}

	public String toString() {
		return getFullName();
	}
}
