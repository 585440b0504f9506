// Stand-in for the runtime repository's model identifier (project, model name, model version).
package com.wm.app.dbo.model.definition;

public class ModelIdentifier {
	private final String projectName;
	private final String modelName;
	private final String modelVersion;

	public ModelIdentifier(String projectName, String modelName, String modelVersion) {
		this.projectName = projectName;
		this.modelName = modelName;
		this.modelVersion = modelVersion;
	}

	public String getProjectName() {
		return projectName;
	}
}
