// Part of the host stand-in: does the host's part of a run and no more. It reads the settings,
// logs the settings' user in, runs the package's startup service wm.monitor.admin:startup,
// invokes the service named on the command line with a pipeline
// made of the key=value arguments that follow it (and of the IData XML file given as @file),
// and prints the output pipeline as XML. A %file argument puts the entries of an IData XML file
// into the session (values that earlier requests of the session left there); body:file sends the
// file as the HTTP request body ("contentStream"), as a REST client does. Several calls in one
// session are separated by "--".
//   usage: Main folder.sub:name [@input.xml] [%session.xml] [body:file] [key=value ...] [-- folder.sub:name ...]
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import java.io.FileInputStream;
import java.io.InputStream;

public class Main {
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Main folder.sub:name [@input.xml] [%session.xml] [body:file] [key=value ...] [-- folder.sub:name ...]");
			System.exit(2);
		}
		Session session = InvokeState.login();
		try {
			Service.doInvoke("wm.monitor.admin", "startup", IDataFactory.create());
		} catch (Exception e) {
			System.err.println("startup failed: " + e);
			System.exit(1);
		}
		int i = 0;
		while (i < args.length) {
			String name = args[i++];
			IData pipeline = IDataFactory.create();
			for (; i < args.length && !args[i].equals("--"); i++) {
				if (args[i].startsWith("@") || args[i].startsWith("%")) {
					try (InputStream in = new FileInputStream(args[i].substring(1))) {
						IDataUtil.copy(new IDataXMLCoder().decode(in), args[i].startsWith("@") ? pipeline : session);
					}
				} else if (args[i].startsWith("body:")) {
					IDataUtil.put(pipeline.getCursor(), "contentStream", new com.wm.net.HttpInputStream(new FileInputStream(args[i].substring(5))));
				} else {
					int eq = args[i].indexOf('=');
					IDataUtil.put(pipeline.getCursor(), args[i].substring(0, eq), args[i].substring(eq + 1));
				}
			}
			i++;
			try {
				IData out = Service.doInvoke(NSName.create(name), pipeline);
				new IDataXMLCoder().encode(System.out, out);
				System.out.println();
			} catch (Exception e) {
				System.out.flush();
				System.err.println("error: " + e);
				System.exit(1);
			}
		}
		System.exit(0);
	}
}
