// Part of the host stand-in: the process engine's runtime repository and instance control services
// the package invokes (pub.dbo.repository:list/read, pub.dbo.instance.control:getStepInput). They
// answer from the model definitions and step inputs kept here, which a test puts in (none are
// kept at the start); every call is recorded by HostServices.
package com.wm.app.b2b.server.builtin;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuntimeRepositoryBuiltins {
	/** Model definitions by "ProjectName/ModelName/ModelVersion". */
	private static final Map<String, ModelDef> MODELS = new LinkedHashMap<>();
	/** Step input pipelines by "InstanceId|StepId". */
	private static final Map<String, IData> STEP_INPUTS = new LinkedHashMap<>();

	/** Keeps a model definition in the repository (a later one of the same model version replaces it). */
	public static synchronized void putModel(String projectName, String modelName, String modelVersion, ModelDef def) {
		MODELS.put(projectName + "/" + modelName + "/" + modelVersion, def);
	}

	/** Keeps the input pipeline of a step of an instance. */
	public static synchronized void putStepInput(String instanceId, String stepId, IData input) {
		STEP_INPUTS.put(instanceId + "|" + stepId, input);
	}

	static {
		HostServices.register("pub.dbo.repository:list", p -> {
			List<IData> models = new ArrayList<>();
			synchronized (RuntimeRepositoryBuiltins.class) {
				for (Map.Entry<String, ModelDef> e : MODELS.entrySet()) {
					String[] id = e.getKey().split("/", 3);
					models.add(IDataFactory.create(new Object[][] { { "ProjectName", id[0] }, { "ModelName", id[1] },
							{ "ModelVersion", id[2] }, { "ModelDisplayName", e.getValue().getDisplayName() } }));
				}
			}
			ValuesEmulator.put(p, "Models", models.toArray(new IData[0]));
		});
		HostServices.register("pub.dbo.repository:read", p -> {
			ModelDef def;
			synchronized (RuntimeRepositoryBuiltins.class) {
				def = MODELS.get(ValuesEmulator.getString(p, "ProjectName") + "/" + ValuesEmulator.getString(p, "ModelName") + "/"
						+ ValuesEmulator.getString(p, "ModelVersion"));
			}
			if (def != null)
				ValuesEmulator.put(p, "ModelDef", def);
		});
		HostServices.register("pub.dbo.instance.control:getStepInput", p -> {
			IData input;
			synchronized (RuntimeRepositoryBuiltins.class) {
				input = STEP_INPUTS.get(ValuesEmulator.getString(p, "InstanceId") + "|" + ValuesEmulator.getString(p, "StepId"));
			}
			if (input != null)
				ValuesEmulator.put(p, "StepInput", input);
		});
	}
}
