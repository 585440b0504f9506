// Stand-in for the host's ACLManager: which ACL guards a service folder or service (for
// running, browsing, reading and writing), kept in memory and saved to files as properties.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class ACLManager {
	static final Properties EXECUTE = new Properties(), BROWSE = new Properties(), READ = new Properties(), WRITE = new Properties();

	public static void setAclGroup(String node, String acl) {
		EXECUTE.setProperty(node, acl);
	}

	public static void setBrowseAclGroup(String node, String acl) {
		BROWSE.setProperty(node, acl);
	}

	public static void setReadAclGroup(String node, String acl) {
		READ.setProperty(node, acl);
	}

	public static void setWriteAclGroup(String node, String acl) {
		WRITE.setProperty(node, acl);
	}

	/** The ACL that guards a node, from the node itself or the nearest folder above it. */
	public static String getAclGroup(String node) {
		for (String n = node; n != null; n = parent(n)) {
			String acl = EXECUTE.getProperty(n);
			if (acl != null)
				return acl;
		}
		return null;
	}

	private static String parent(String node) {
		int i = Math.max(node.lastIndexOf(':'), node.lastIndexOf('.'));
		return i < 0 ? null : node.substring(0, i);
	}

	public static void save() throws IOException {
		saveAclMap(new File(Server.getConfDir(), "aclmap.cnf"));
	}

	public static void saveAclMap(File f) throws IOException {
		store(EXECUTE, f);
	}

	public static void saveBrowseAcl(File f) throws IOException {
		store(BROWSE, f);
	}

	public static void saveReadAcl(File f) throws IOException {
		store(READ, f);
	}

	public static void saveWriteAcl(File f) throws IOException {
		store(WRITE, f);
	}

	private static void store(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}
}
