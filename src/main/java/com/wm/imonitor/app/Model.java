/*
 * Reads process model metadata for a monitoring layer from three sources: repository services
 * called through Service.doInvoke, a process container and a ProcessAccess object kept in static
 * fields, and direct SQL on the definition tables. Most read paths first call initialize, which
 * creates those shared objects once. getStepPipeline and the two SQL helpers do not call it. Each
 * path turns its rows into IData records or Table rows under fixed keys. Failures are logged and
 * rethrown as MonitorException. getAllModels can pass the repository list through
 * filterModelsByPermission when the current user has DLS enabled.
 */
package com.wm.imonitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.process.model.container.IProcessVersionContainer;
import com.webmethods.bpo.common.process.model.container.ProcessContainer;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.dbo.model.definition.BoundaryTimerEvent;
import com.wm.app.dbo.model.definition.CallActivityDynamic;
import com.wm.app.dbo.model.definition.CallActivityGoto;
import com.wm.app.dbo.model.definition.CallActivityStatic;
import com.wm.app.dbo.model.definition.CaseTask;
import com.wm.app.dbo.model.definition.EndEvent;
import com.wm.app.dbo.model.definition.EventSubprocess;
import com.wm.app.dbo.model.definition.Gateway;
import com.wm.app.dbo.model.definition.IntermediateCatchEvent;
import com.wm.app.dbo.model.definition.ManualTask;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.ModelIdentifier;
import com.wm.app.dbo.model.definition.RuleTask;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.ServiceTask;
import com.wm.app.dbo.model.definition.StartEvent;
import com.wm.app.dbo.model.definition.Step;
import com.wm.app.dbo.model.definition.Subprocess;
import com.wm.app.dbo.model.definition.UserTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import com.wm.util.Values;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Model implements Constants, TableConstants, IModel {
	/**
	 * Shared database accessor used by getRuleSteps and getBusinessData. initialize creates it
	 * once, and the class keeps it from then on.
	 */
	public static ProcessAccess _pa = null;
	/**
	 * Shared container of loaded process definitions, read by getAllModelsCache and reloaded by
	 * refreshModel. Null means it has not been loaded yet or the last load failed.
	 */
	public static IProcessContainer _ipepc = null;

	/**
	 * Idempotent lazy setup. Each singleton is created only while still null, so repeated calls do
	 * no further work. On a container failure the error is logged and rethrown, and _ipepc is
	 * reset to null so that a later call tries the load again.
	 */
	public static void initialize() throws MonitorException {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
		if (_ipepc == null) {
			try {
				_ipepc = new ProcessContainer();
				// The data source is added before loadProcess runs, so it is already registered
				// when the load starts.
				_ipepc.getDataSourceManager().addDataSource("audit_meta",
						new ISDataSource("ProcessAudit"));
				_ipepc.loadProcess();
			} catch (Exception e) {
				_ipepc = null;
				Debug.logCritical(516, 119, e);
				throw new MonitorException(e);
			}
		}
	}

	/**
	 * On a first call, initialize loads the container and the line below loads it a second time.
	 * Later calls only reload the existing container. Any failure, including one from initialize,
	 * is logged and wrapped again with a message.
	 */
	public static void refreshModel() throws MonitorException {
		try {
			initialize();
			_ipepc.loadProcess();
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
	}

	/**
	 * Hands out the shared container, loading it on first use. It throws instead of returning null
	 * when that load fails.
	 */
	public static IProcessContainer getCOM() throws MonitorException {
		if (_ipepc == null) {
			initialize();
		}
		return _ipepc;
	}

	/**
	 * Builds one IData per model from the repository "list" service rather than from the cached
	 * container. Compared with getAllModelsCache, it sets no deploymentVersion and fills several
	 * keys with constant values.
	 */
	@Override
	public IData[] getAllModels() throws MonitorException {
		try {
			initialize();
		} catch (Exception e1) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e1.toString());
		}
		ArrayList<IData> list = new ArrayList();
		IData[] models = null;
		try {
			ProcessModelType modelType = ProcessModelType.IPE;
			String userName = Service.getUser().getName();
			// The DLS flag is checked for the user of the current service call.
			boolean useDLS = Permissions.isDLSEnabled(userName);
			// Get the Models themselves.
			IData pipeline = IDataFactory.create();
			Service.doInvoke("pub.dbo.repository", "list", pipeline);
			IDataCursor cur = pipeline.getCursor();
			IData[] modelsTemp = IDataUtil.getIDataArray(cur, "Models");
			// Filtering happens only for a non-empty list with DLS on. filterModelsByPermission
			// reads Models again from the same pipeline, and its result replaces modelsTemp, so
			// the output array is sized to the filtered count.
			if (modelsTemp.length > 0 && useDLS) {
				modelsTemp = filterModelsByPermission(pipeline);
			}
			models = new IData[modelsTemp.length];
			for (int i = 0; i < modelsTemp.length; i++) {
				IData modelInt = modelsTemp[i];
				IData val = IDataFactory.create();
				IDataCursor cursor = val.getCursor();
				String projectName = IDataUtil.getString(modelInt.getCursor(),
						"ProjectName");
				String modelName = IDataUtil.getString(modelInt.getCursor(),
						"ModelName");
				String modelVersion = IDataUtil.getString(modelInt.getCursor(),
						"ModelVersion");
				ModelIdentifier modelId = new ModelIdentifier(projectName,
						modelName, modelVersion);
				String modelDisplayName = IDataUtil.getString(
						modelInt.getCursor(), "ModelName");
				String updateTimeStamp = IDataUtil.getString(
						modelInt.getCursor(), "UpdateTimeStamp");
				IDataUtil.put(cursor, "modelName", modelName);
				// Gives a composite id, for example project "Orders" and model "Approve" give
				// "Orders/Approve". getSteps later splits that id on the first slash.
				IDataUtil.put(cursor, "modelId", projectName + "/" + modelName);
				IDataUtil.put(cursor, "modelVersion", modelVersion);
				// Every entry gets the IPE ordinal, whatever the repository record contains.
				IDataUtil.put(cursor, "modelType", modelType.getOrdinalValue());
				IDataUtil.put(cursor, "description", IDataUtil.getString(
						modelInt.getCursor(), modelDisplayName));
				// createdBy is set to the literal text "createdBy", and trackingEnabled below is
				// set to true for every model.
				IDataUtil.put(cursor, "createdBy", "createdBy");
				IDataUtil.put(cursor, "processPath", projectName);
				// executionEnabled comes from the record's "Active" flag.
				IDataUtil.put(cursor, "executionEnabled", IDataUtil
						.getBoolean(modelInt.getCursor(), "Active"));
				IDataUtil.put(cursor, "trackingEnabled", new Boolean("True"));
				IDataUtil.put(cursor, "deploymentTime", IDataUtil.getString(
						modelInt.getCursor(), updateTimeStamp));
				models[i] = val;
			}
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
		return models;
	}

	/**
	 * Lists models from the shared container instead of the repository service. For each process
	 * id it takes the latest entry for each model version and keeps only IPE types.
	 */
	public IData[] getAllModelsCache() throws MonitorException {
		try {
			initialize();
		} catch (Exception e1) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e1.toString());
		}
		ArrayList<IData> list = new ArrayList();
		try {
			Collection c = _ipepc.getProcessIds();
			Iterator<String> iter = c.iterator();
			// An empty id collection skips all work and yields an empty array.
			if (iter.hasNext()) {
				String[] cols = new String[] { "modelName", "modelId",
						"modelVersion", "modelType", "description",
						"createdBy", "processPath", "deploymentVersion",
						"executionEnabled", "trackingEnabled", "deploymentTime" };
				while (iter.hasNext()) {
					String key = iter.next();
					IProcessVersionContainer con = _ipepc
							.getProcessById(key);
					Map<String, IProcess> processMap = con
							.getAllLatestModelVersions();
					for (String modelVersion : processMap.keySet()) {
						IProcess proc = (IProcess) processMap
								.get(modelVersion);
						if (proc.getModelType() != ProcessModelType.IPE)
							continue;
						IData val = IDataFactory.create();
						IDataCursor cursor = val.getCursor();

						IDataUtil.put(cursor, "modelName", proc.getName());
						IDataUtil.put(cursor, "modelId", proc.getId());
						IDataUtil.put(cursor, "modelVersion",
								proc.getModelVersion());
						IDataUtil.put(cursor, "modelType", new Integer(proc
								.getModelType().getOrdinalValue().intValue()));
						IDataUtil.put(cursor, "description",
								proc.getDescription());
						IDataUtil.put(cursor, "createdBy", proc.getCreatedBy());
						IDataUtil.put(cursor, "processPath",
								proc.getProcessPath());
						// deploymentVersion is the process's deployment counter, separate from the
						// modelVersion string.
						IDataUtil.put(cursor, "deploymentVersion", new Integer(
								proc.getVersion()));
						IDataUtil.put(cursor, "executionEnabled",
								new Boolean(proc.getIsEnabled()));
						IDataUtil.put(cursor, "trackingEnabled", new Boolean(
								proc.getTrackingEnabled()));
						// deploymentTime is epoch milliseconds as a Long here, while getAllModels
						// stores a String under the same key.
						IDataUtil.put(cursor, "deploymentTime", new Long(proc
								.getDeploymentTime().getTime()));
						list.add(val);
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
		return (IData[]) list.toArray(new IData[list.size()]);
	}

	public static IData[] getSteps(String modelId, String version)
			throws MonitorException {
		// Convenience overload that passes no icon request and no user.
		return getSteps(modelId, version, false, null);
	}

	/**
	 * modelId must have the form "project/model". Without a slash, indexOf returns -1 and
	 * substring(0, -1) throws, which the catch below turns into a MonitorException.
	 */
	public static IData[] getSteps(String modelId, String modelVersion, boolean getIcon, User user)
			throws MonitorException {
		try {
			initialize();
		} catch (Exception e1) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e1.toString());
		}
		String[] cols = { "name", "stepId", "description", "type",
				"iconByteArray" };
		try {
			BasicList steps = null;
			IData pipeline = IDataFactory.create();
			// Splits on the first slash, so "Orders/Approve" gives ProjectName "Orders" and
			// ModelName "Approve". Any later slashes stay in the model name.
			IDataUtil.put(pipeline.getCursor(), "ProjectName",
					modelId.substring(0, modelId.indexOf('/')));
			IDataUtil.put(pipeline.getCursor(), "ModelName",
					modelId.substring(modelId.indexOf('/') + 1));
			IDataUtil.put(pipeline.getCursor(), "ModelVersion", modelVersion);
			// The "read" service writes its ModelDef result back into the same pipeline, where it
			// is read on the next line.
			Service.doInvoke("pub.dbo.repository", "read", pipeline);
			ModelDef modelDef = (ModelDef) IDataUtil.get(pipeline.getCursor(),
					"ModelDef");
			Collection<Step> stepsInt = modelDef.getSteps();
			ArrayList<IData> list = new ArrayList();
			// Each step is turned into an IData by action and appended in the collection's
			// iteration order.
			stepsInt.stream().forEach(s -> action(s, list));
			Debug.logDebugPlus(4, 123, 119, modelId, steps);
			return (IData[]) list.toArray(new IData[list.size()]);
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
	}

	/**
	 * Converts one step into the row shape used by getSteps. The label comes from a cast to
	 * RunnableStep, so a step of another type throws ClassCastException, which getSteps wraps.
	 * iconByteArray is always null.
	 */
	public static void action(Step s, ArrayList<IData> list) {
		Step step = s;
		IData val = IDataFactory.create();
		IDataCursor cursor = val.getCursor();
		IDataUtil.put(cursor, "name", ((RunnableStep) step).getLabel());
		IDataUtil.put(cursor, "stepId", step.getId());
		IDataUtil.put(cursor, "description", step.getDescription());
		int stepType = getStepType(step);
		IDataUtil.put(cursor, "type", new Integer(stepType));
		IDataUtil.put(cursor, "iconByteArray", null);
		list.add(val);
	}

	/**
	 * Maps a step's class to an integer code, and the first matching instanceof decides. For
	 * example, a ServiceTask gives 30 and a Gateway gives 40. UserTask and CaseTask share 31, the
	 * three call activity kinds share 14, and Subprocess and EventSubprocess share 13. A null or
	 * unmatched step gives 1.
	 */
	public static int getStepType(Step step) {
		int stepType = 1;
		if (step != null) {
			if (step instanceof ServiceTask) {
				stepType = new Integer(30);
			} else if (step instanceof UserTask) {
				stepType = new Integer(31);
			} else if (step instanceof ManualTask) {
				stepType = new Integer(32);
			} else if (step instanceof CaseTask) {
				stepType = new Integer(31);
			} else if (step instanceof RuleTask) {
				stepType = new Integer(33);
			} else if (step instanceof CallActivityStatic) {
				stepType = 14;
			} else if (step instanceof CallActivityGoto) {
				stepType = 14;
			} else if (step instanceof CallActivityDynamic) {
				stepType = 14;
			} else if (step instanceof Subprocess) {
				stepType = 13;
			} else if (step instanceof EventSubprocess) {
				stepType = 13;
			} else if (step instanceof BoundaryTimerEvent) {
				stepType = 12;
			} else if (step instanceof Gateway) {
				stepType = 40;
			} else if (step instanceof StartEvent) {
				stepType = 50;
			} else if (step instanceof EndEvent) {
				stepType = 110;
			} else if (step instanceof StartEvent) {
				stepType = new Integer(50);
			} else if (step instanceof IntermediateCatchEvent) {
				stepType = new Integer(80);
			} else if (step instanceof EndEvent) {
				stepType = new Integer(110);
			}
		}
		return stepType;
	}

	/**
	 * Returns only rule steps of one deployed model version. Type 33 is the same code that
	 * getStepType gives a RuleTask. Rows are first copied from the BasicList cursor into a Table,
	 * and that Table is then scanned by index.
	 */
	public static IData[] getRuleSteps(String modelId, int version,
			int deployVersion) throws MonitorException {
		try {
			initialize();
		} catch (Exception e1) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e1.toString());
		}
		ArrayList<IData> list = new ArrayList();
		String[] cols = { "name", "stepId", "type", "ruleProject", "ruleType",
				"ruleName" };
		try {
			BasicList steps = null;
			steps = _pa.getStepsInProcess(modelId, version, deployVersion);
			Debug.logDebugPlus(4, 123, 119, modelId, steps);
			if (steps != null && steps.getRowCount() > 0) {
				Table nodeTable = new Table(steps.getFields());
				while (steps.next()) {
					nodeTable.addRow(steps.getRow());
				}
				for (int i = 0; i < nodeTable.getRowCount(); i++) {
					Values valueRow = nodeTable.getRow(i);
					String type = valueRow.getString("TYPE");
					// A TYPE value that is not numeric throws NumberFormatException, and the catch
					// wraps it.
					int intType = Integer.parseInt(type);
					if (intType == 33) {
						String realType = null;
						realType = realType = PkgUtil.lbl("pm.ruleTask");
						// Only the local Table row gets the localized label. The returned IData
						// keeps the numeric type 33.
						valueRow.put("TYPE", realType);
						String stepId = (String) valueRow.get("STEPID");
						String stepName = (String) valueRow.get("STEPLABEL");
						String component = (String) valueRow.get("COMPONENT");
						IData val = IDataFactory.create();
						IDataCursor cursor = val.getCursor();
						IDataUtil.put(cursor, "name", stepName);
						IDataUtil.put(cursor, "stepId", stepId);
						IDataUtil.put(cursor, "type", new Integer(intType));
						// The pipes are escaped because split takes a regex. A COMPONENT of
						// "P||T||N" gives ruleProject "P", ruleType "T" and ruleName "N". Parts
						// after the third are ignored, and with fewer parts the later keys are
						// simply absent.
						String[] ruleInfo = component.split("\\|\\|");
						if (ruleInfo != null) {
							for (int r = 0; r < ruleInfo.length; r++) {
								String value = ruleInfo[r];
								if (r == 0) {
									IDataUtil.put(cursor, "ruleProject", value);
								} else if (r == 1) {
									IDataUtil.put(cursor, "ruleType", value);
								} else if (r == 2) {
									IDataUtil.put(cursor, "ruleName", value);
								}
							}
						}
						list.add(val);
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
		return (IData[]) list.toArray(new IData[list.size()]);
	}

	/**
	 * Lists the custom business-data fields of a model version. Each name is built as
	 * document.field, for example "Order.total". Columns are found by name through getIndex, so
	 * the order of columns in the row does not matter.
	 */
	public static final IData[] getBusinessData(String modelID, String version)
			throws MonitorException {
		try {
			initialize();
		} catch (Exception e1) {
			Debug.logCritical(1, 119);
			throw new MonitorException(e1.toString());
		}
		String[] cols = { "fieldName", "fieldType" };
		ArrayList<IData> list = new ArrayList();
		try {
			BasicList bl = null;
			bl = _pa.getCustomData(modelID, version, -1);
			if (bl != null && bl.getRowCount() > 0) {
				while (bl.next()) {
					Object[] custom = bl.getRow();
					IData val = IDataFactory.create();
					String docName = (String) custom[bl
							.getIndex("DOCUMENTNAME")];
					String fieldName = (String) custom[bl
							.getIndex("FIELDNAME")];
					String fieldAlias = (String) custom[bl
							.getIndex("FIELDALIAS")];
					IDataCursor cursor = val.getCursor();
					String fullFieldName = docName + "." + fieldName;
					String fieldType = (String) custom[bl
							.getIndex("FIELDTYPE")];
					IDataUtil.put(cursor, "name", fullFieldName);
					IDataUtil.put(cursor, "type", fieldType);
					IDataUtil.put(cursor, "alias", fieldAlias);
					list.add(val);
					Debug.logDebugPlus(4, 60, 119, docName + "." + fieldName,
							fieldType);
				}
			}
		} catch (Exception e) {
			Debug.logError(8, 119, e.toString());
			throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
		}
		return (IData[]) list.toArray(new IData[list.size()]);
	}

	/**
	 * Fetches the stored input pipeline of one step of one instance through the control service.
	 * It does not need initialize.
	 */
	public static IData getStepPipeline(String instanceId, String stepId)
			throws MonitorException {
		try {
			IData input = IDataFactory.create();
			ValuesEmulator.put(input, "InstanceId", instanceId);
			ValuesEmulator.put(input, "StepId", stepId);
			IData output = Service.doInvoke("pub.dbo.instance.control",
					"getStepInput", input);
			IData stepInputPipe = (IData) ValuesEmulator.get(output,
					"StepInput");
			// Each removal has its own try, so a failure removing one entry does not skip the
			// other removal or stop the pipeline from being returned.
			try {
				ValuesEmulator.remove(stepInputPipe, "ExceptionInfo");
			} catch (Exception ignored) {
			}
			try {
				ValuesEmulator.remove(stepInputPipe, "ProcessInfo");
			} catch (Exception ignored) {
			}
			return stepInputPipe;
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
	}

	/**
	 * Applies the current user's "modelFilter" setting. If the first entry is INCLUDEALL in any
	 * letter case, all models are returned. Otherwise a model is kept only when
	 * "ProjectName/ModelName" exactly and case-sensitively matches an entry. For example, the keys
	 * ["Orders/Approve"] keep only that one model.
	 */
	public static IData[] filterModelsByPermission(IData pipeline) {
		String user = Service.getUser().getName();
		List<String> keys = Permissions.getFilterSetting(user, "modelFilter");
		if ((keys != null) && !keys.isEmpty()
				&& (((String) keys.get(0)).equalsIgnoreCase("INCLUDEALL"))) {
			return (IData[]) ValuesEmulator.get(pipeline, "Models");
		}
		// The map works as a set for constant-time lookups, and duplicate keys collapse into one.
		HashMap<String, String> map = new HashMap();
		for (int i = 0; i < keys.size(); i++) {
			map.put((String) keys.get(i), keys.get(i));
		}
		IData[] modelList = (IData[]) ValuesEmulator
				.get(pipeline, "Models");
		ArrayList<IData> models = new ArrayList();
		for (int i = 0; i < modelList.length; i++) {
			String project = ValuesEmulator.getString(modelList[i],
					"ProjectName");
			String name = ValuesEmulator.getString(modelList[i], "ModelName");
			String modelId = project + "/" + name;
			if (map.get(modelId) != null) {
				models.add(modelList[i]);
			}
		}
		return (IData[]) models.toArray(new IData[models
				.size()]);
	}

	/**
	 * Return a list of all model versions except the model version.
	 * 
	 * @param processKey
	 *            String key of the process.
	 * @param modelVersion
	 *            String model version of the process.
	 * @return Table of model versions.
	 * @throws Exception
	 */
	public final static Table getModelVersions(String processKey,
			String modelVersion) throws Exception {
		// The extra condition and its bind below check the same test, so the placeholders always
		// match the bound values. For example, processKey "P1" with modelVersion "2" binds two
		// values. A null or empty modelVersion binds only PROCESSKEY and returns every version.
		String GET_MODEL_VERSIONS_QUERY = "SELECT DISTINCT MODELVERSION FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ?";

		// exclude current model version from the result set
		if (modelVersion != null && !modelVersion.equals("")) {
			GET_MODEL_VERSIONS_QUERY = GET_MODEL_VERSIONS_QUERY
					+ " AND MODELVERSION != ?";
		}
		String[] columns = { "modelVersion" };
		// One column, matching the single selected column, so each row array fits in it directly.
		Table list = new Table(columns);
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					GET_MODEL_VERSIONS_QUERY);
			ps.setString(1, processKey);
			if (modelVersion != null && !modelVersion.equals(""))
					ps.setString(2, modelVersion);

			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);

			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				list.addRow(object);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			// The statement is closed on both success and failure. An error while closing is
			// printed and not thrown, so it cannot hide the result or the original exception.
			if (ps != null) {
				try {
					if (!ps.isClosed()) {
						ps.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Return a list of steps from wmstepdefinition table
	 * 
	 * @param processKey
	 * @param modelVersion
	 * @param deployVersion
	 * @return Table of step ids and step names.
	 * @throws Exception
	 */
	public final static Table getStepDefFromDB(String processKey,
			String modelVersion, String deployVersion) throws Exception {
		// Results are filtered on all three keys. The selected columns map by position to stepId
		// and stepName.
		String GET_STEPDEF_QUERY = "SELECT STEPID,STEPLABEL FROM WMSTEPDEFINITION WHERE PROCESSKEY = ? AND MODELVERSION=? AND DEPLOYMENTVERSION=?";
		String[] columns = { "stepId", "stepName" };
		Table list = new Table(columns);
		ISPreparedStatement ps = null;

		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					GET_STEPDEF_QUERY);
			ps.setString(1, processKey);
			ps.setString(2, modelVersion);
			// deployVersion arrives as text. A value that is not numeric throws here, inside the
			// try, and is wrapped as a MonitorException.
			ps.setInt(3, Integer.parseInt(deployVersion));

			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Step Def Results = " + rs);

			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				list.addRow(object);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			if (ps != null) {
				try {
					if (!ps.isClosed()) {
						ps.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
