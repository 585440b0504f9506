/*
 * Lists and reads process models through the repository services "pub.dbo.repository" list and
 * read, called with Service.doInvoke. getAllModels turns the listing into ModelInfo entries keyed
 * by "project/model/version". getModelDef fetches one model definition, either from a process key
 * and version or from an instance id that Instance.getKeys splits into that pair.
 * getMatchingProcessKey2s searches the listing by text. Failures in the first three methods are
 * logged twice, as an error summary and as a level-4 debug stack trace, then rethrown as
 * MonitorException.
 */
package com.wm.imonitor.app;

import com.wm.app.b2b.server.Service;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuntimeRepo {
    public RuntimeRepo() {
    }

    /**
     * Every exception, including a failed cast of "Models", is wrapped as MonitorException. If two
     * listed entries share project, model and version, only the one put last remains in the map.
     */
    public Map<String, ModelInfo> getAllModels() throws MonitorException {
        try {
            IData input = IDataFactory.create();
            Map<String, ModelInfo> modelMap = new HashMap<String, ModelInfo>();
            IData output = Service.doInvoke("pub.dbo.repository", "list", input);

            IData[] modelsPipe = (IData[]) ValuesEmulator.get(output, "Models");

            IData[] models = modelsPipe;
            int count = modelsPipe.length;

            for (int i = 0; i < count; ++i) {
                IData model = models[i];
                ModelInfo info = new ModelInfo(model);
                modelMap.put(info.getProcessKey(), info);
            }

            return modelMap;
        } catch (Exception e) {
            // The summary goes to the error log and the full stack trace only to debug output at
            // level 4, before the exception is wrapped with message 910.
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Index 0 of the keys must be the process key and index 1 the model version. A
     * MonitorException thrown by the inner overload is caught here too, so it is logged again and
     * wrapped a second time.
     */
    public ModelDef getModelDef(String iid) throws MonitorException {
        try {
            String[] keys = Instance.getKeys(iid);
            return this.getModelDef(keys[0], keys[1]);
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    public ModelDef getModelDef(String processKey, String modelVersion) throws MonitorException {
        try {
            IData input = IDataFactory.create();
            // processKey is "project/model"
            String[] names = processKey.split("/");
            // For "Sales/Order" the names are "Sales" and "Order". With "a/b/c" only "a" and "b"
            // are used. A key with no "/" makes names[1] throw, and that exception is wrapped as
            // MonitorException.
            ValuesEmulator.put(input, "ProjectName", names[0]);
            ValuesEmulator.put(input, "ModelName", names[1]);
            ValuesEmulator.put(input, "ModelVersion", modelVersion);
            IData output = Service.doInvoke("pub.dbo.repository", "read", input);
            ModelDef modelDef = (ModelDef) ValuesEmulator.get(output, "ModelDef");
            return modelDef;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Holds one entry of the repository listing. The three-argument constructor leaves
     * modelDisplayName null, so the null check on the display name in getMatchingProcessKey2s is
     * needed.
     */
    class ModelInfo {
        String projectName;
        String modelVersion;
        String modelName;
        String modelDisplayName;

        public ModelInfo(IData model) {
            String projectName = ValuesEmulator.getString(model, "ProjectName");
            String modelName = ValuesEmulator.getString(model, "ModelName");
            String modelVersion = ValuesEmulator.getString(model, "ModelVersion");
            String modelDisplayName = ValuesEmulator.getString(model, "ModelDisplayName");
            this.projectName = projectName;
            this.modelName = modelName;
            this.modelVersion = modelVersion;
            this.modelDisplayName = modelDisplayName;
        }

        public ModelInfo(String projectName, String modelName, String modelVersion) {
            this.projectName = projectName;
            this.modelName = modelName;
            this.modelVersion = modelVersion;
        }

        String getProjectName() {
            return this.projectName;
        }

        String getModelName() {
            return this.modelName;
        }

        /**
         * Two-part key without the version, so every version of one model yields the same string.
         */
        String getProcessKey2() {
            return this.projectName + "/" + this.modelName;
        }

        String getModelVersion() {
            return this.modelVersion;
        }

        String getDisplayName() {
            return this.modelDisplayName;
        }

        /**
         * Example: project "Sales", model "Order" and version "2" give "Sales/Order/2", while
         * getProcessKey2 gives "Sales/Order".
         */
        String getProcessKey() {
            return this.projectName + "/" + this.modelName + "/" + this.modelVersion;
        }
    }

    /**
     * The search text is trimmed and lowercased, then tested as a substring of the lowercased
     * three-part key and, failing that, of the display name. Each version is a separate map entry,
     * so the same "project/model" string can appear more than once. Order follows HashMap
     * iteration. An empty search text matches every model. A null search text throws
     * NullPointerException, which is not wrapped.
     */
    public List<String> getMatchingProcessKey2s(String matchStr) throws MonitorException {
        ArrayList list = new ArrayList();
        Map modelMap = this.getAllModels();
        matchStr = matchStr.trim().toLowerCase();
        Iterator keys = modelMap.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            ModelInfo m = (ModelInfo) modelMap.get(key);
            if (m.getProcessKey().toLowerCase().contains(matchStr)) {
                list.add(m.getProcessKey2());
            } else if (m.getDisplayName() != null && m.getDisplayName().toLowerCase().contains(matchStr)) {
                list.add(m.getProcessKey2());
            }
        }

        return list;
    }
}
