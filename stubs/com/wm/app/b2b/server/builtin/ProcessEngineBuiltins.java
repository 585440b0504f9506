// Part of the host stand-in: the services of the process engine and of event routing that the
// package invokes for process models (model activation of IPE models, enabling execution,
// tracking and instance logging, quality of service, event sending) and instances (status and user task
// priority changes, case and task look-ups). Every call is recorded by
// HostServices; the activation state and the quality-of-service settings are kept from earlier
// calls and answered back.
package com.wm.app.b2b.server.builtin;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.HostSettings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataXMLCoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessEngineBuiltins {
	/** IPE models by "ProjectName/ModelName|ModelVersion": whether active. */
	public static final Map<String, Boolean> ACTIVE = new LinkedHashMap<>();
	/** Quality-of-service settings by "ModelID|ModelVersion". */
	public static final Map<String, IData> QOS = new LinkedHashMap<>();

	static {
		HostServices.register("pub.dbo.model.admin:activate", p -> {
			synchronized (ACTIVE) {
				ACTIVE.put(ValuesEmulator.getString(p, "ProjectName") + "/" + ValuesEmulator.getString(p, "ModelName") + "|"
						+ ValuesEmulator.getString(p, "ModelVersion"), Boolean.TRUE);
			}
		});
		HostServices.register("pub.dbo.model.admin:deactivate", p -> {
			String model = ValuesEmulator.getString(p, "ProjectName") + "/" + ValuesEmulator.getString(p, "ModelName") + "|";
			synchronized (ACTIVE) {
				for (Map.Entry<String, Boolean> e : ACTIVE.entrySet())
					if (e.getKey().startsWith(model))
						e.setValue(Boolean.FALSE);
			}
		});
		HostServices.register("pub.dbo.model.admin:list", p -> {
			List<IData> models = new ArrayList<>();
			synchronized (ACTIVE) {
				for (Map.Entry<String, Boolean> e : ACTIVE.entrySet()) {
					String[] id = e.getKey().split("[/|]", 3);
					models.add(IDataFactory.create(new Object[][] { { "ProjectName", id[0] }, { "ModelName", id[1] },
							{ "ModelVersion", id[2] }, { "Active", e.getValue().toString() } }));
				}
			}
			ValuesEmulator.put(p, "Models", models.toArray(new IData[0]));
		});
		HostServices.register("pub.dbo.model.control:changeVersion", p -> {
		});
		for (String s : new String[] { "enableProcessForExecution", "disableProcessForExecution", "enableProcessForTracking",
				"disableProcessForTracking", "enableProcessForInstanceLogging", "disableProcessForInstanceLogging" })
			HostServices.register("wm.prt.model:" + s, p -> {
			});
		HostServices.register("wm.prt.monitor:setModelEnabled", p -> {
		});
		HostServices.register("wm.prt.monitor:changeModelQoS", p -> {
			IData qos = (IData) ValuesEmulator.get(p, "wm.prt.model:QoSChange");
			if (qos != null)
				synchronized (QOS) {
					QOS.put(ValuesEmulator.getString(qos, "ModelID") + "|" + ValuesEmulator.getString(qos, "ModelVersion"), qos);
				}
		});
		HostServices.register("wm.prt.monitor:getModelQoS", p -> {
			IData qos;
			synchronized (QOS) {
				qos = QOS.get(ValuesEmulator.getString(p, "ModelID") + "|" + ValuesEmulator.getString(p, "ModelVersion"));
			}
			if (qos != null)
				ValuesEmulator.put(p, "wm.prt.model:QoSChange", qos);
		});
		// an event sent (documentTypeName, event): recorded and printed on standard error
		HostServices.register("pub.event.routing:send", p -> System.err.println("[pub.event.routing:send] " + p));
		// the engine's status change of one instance by a process action or instance control (ProcessInstanceID,
		// ProcessModelID, Action; a restart's RestartParameters with the Pipeline as bytes, printed decoded too):
		// recorded and printed on standard error; it answers nothing
		HostServices.register("wm.prt.monitor:changeProcessStatus", p -> {
			System.err.println("[wm.prt.monitor:changeProcessStatus] " + p);
			IData restart = (IData) ValuesEmulator.get(p, "RestartParameters");
			if (restart != null && ValuesEmulator.get(restart, "Pipeline") instanceof byte[])
				System.err.println("[wm.prt.monitor:changeProcessStatus] Pipeline "
						+ new IDataXMLCoder().decodeFromBytes((byte[]) ValuesEmulator.get(restart, "Pipeline")));
		});
		// the engine's priority change of an instance's user tasks (ProcessInstanceID, Priority): recorded and
		// printed on standard error; it answers nothing
		HostServices.register("wm.prt.monitor:changeProcessPriority", p -> System.err.println("[wm.prt.monitor:changeProcessPriority] " + p));
		// the case engine's case type of a case step (ProcessModelId, ProcessStepId): from the setting
		// caseType.<model id>.<step id>=<case type id>,<case type name>; nothing when it is unset
		HostServices.register("wm.prt.monitor:getCaseTypeInfo", p -> {
			String[] type = HostSettings.get("caseType." + ValuesEmulator.getString(p, "ProcessModelId") + "."
					+ ValuesEmulator.getString(p, "ProcessStepId"), "").split(",", 2);
			if (type.length == 2) {
				ValuesEmulator.put(p, "CaseTypeId", type[0]);
				ValuesEmulator.put(p, "CaseTypeName", type[1]);
			}
		});
		// the task engine's task search (TaskSearchQuery/Terms of Fields, Operator, Value): the task of
		// the searched instance and step from the setting task.<instance id>.<step id>=<task id>,<task URL>;
		// no task (an empty Tasks) when it is unset
		HostServices.register("pub.task.taskclient:searchTasks", p -> {
			IData query = (IData) ValuesEmulator.get(p, "TaskSearchQuery");
			IData[] terms = query == null ? null : (IData[]) ValuesEmulator.get(query, "Terms");
			String key = "task";
			for (int i = 0; terms != null && i < terms.length && i < 2; i++)
				key += "." + ValuesEmulator.getString(terms[i], "Value");
			String[] task = HostSettings.get(key, "").split(",", 2);
			IData[] tasks = new IData[0];
			if (task.length == 2)
				tasks = new IData[] { IDataFactory.create(new Object[][] { { "TaskID", task[0] },
						{ "TaskInfo", IDataFactory.create(new Object[][] { { "taskUrl", task[1] } }) } }) };
			ValuesEmulator.put(p, "Tasks", tasks);
		});
	}
}
