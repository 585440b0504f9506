// Stand-in for the process engine's model definitions (com.wm.app.dbo.model.definition): the project, name and version that identify a model.
package com.wm.app.dbo.model.definition;

public class ModelIdentifier {
	private final String project, name, version;

	public ModelIdentifier(String project, String name, String version) {
		this.project = project;
		this.name = name;
		this.version = version;
	}

	public String toString() {
		return project + "/" + name + " " + version;
	}
}
