// Stand-in for the host's Server: where the host keeps its config folder and its packages'
// config folders (from the stand-in's settings server.confDir, server.installRoot and
// package.<name>.configDir). A package's config folder is filled from the folder that
// package.<name>.configSource names when it does not exist yet (the package's install).
package com.wm.app.b2b.server;

import java.io.File;

public class Server {
	public static File getConfDir() {
		File f = new File(HostSettings.get("server.confDir", "target/host/config"));
		f.mkdirs();
		return f;
	}

	public static Resources getResources() {
		return new Resources();
	}

	public static class Resources {
		public String getInstallRootDir() {
			return HostSettings.get("server.installRoot", "target/host");
		}

		public File getPackageConfigDir(String pkg) {
			File dir = new File(HostSettings.get("package." + pkg + ".configDir", getInstallRootDir() + "/packages/" + pkg + "/config"));
			String source = HostSettings.get("package." + pkg + ".configSource");
			if (!dir.exists() && source != null) {
				dir.mkdirs();
				File[] files = new File(source).listFiles();
				for (File f : files == null ? new File[0] : files)
					try {
						java.nio.file.Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
			}
			return dir;
		}
	}
}
