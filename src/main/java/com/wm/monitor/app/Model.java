/*
 * Serves process-model data to monitoring callers through static methods that share two lazily
 * created fields: _pa, a ProcessAccess for database lists, and _pc, a ProcessContainer holding
 * model definitions in memory. Most public methods call initialize() first, which builds both
 * fields on first use and retries the container load after a failure. Read methods run a query or
 * a container lookup, mostly narrow rows to the user's modelFilter setting, and repack them into
 * Table, Values or IData results; two list methods also cache sorted lists in the session. Write
 * methods flip enabled, tracking and logging flags on container processes, invoke server services
 * and save the process again. A group of methods runs its own SQL for aggregates, thresholds,
 * notifications and task lists, handing ResultSets or maps back to callers.
 */
package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.IProcessStepTransition;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.process.model.container.IProcessVersionContainer;
import com.webmethods.bpo.common.process.model.container.ProcessContainer;
import com.webmethods.bpo.common.process.model.view.IProcessStepView;
import com.webmethods.bpo.common.service.mon.StageModel;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.dao.ProcessTaskModel;
import com.wm.monitor.daoimpl.ModelImageDAOImpl;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.dto.ProcessImageDTO;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.ImageUtil;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.text.Strings;
import java.awt.Rectangle;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import javax.sql.DataSource;

/**
 * Access to process models: initialising the process container and building
 * model details, model images and model name lists.
 */
public class Model implements Constants, TableConstants, IModel {

    /** ProcessAccess instance to retrieve models. */
    public static ProcessAccess _pa = null;
    /** COM instance to retrieve node definitions from model. */
    public static IProcessContainer _pc = null;

    /** Initialize monitor library for models. */
    public static void initialize() throws MonitorException {
        // Both fields are static and shared by every caller of this class. _pa is created once and
        // kept even when the container load below fails, so a retry only rebuilds _pc.
        if (_pa == null) {
            _pa = new ProcessAccess();
        }
        // A failed load resets _pc to null, so the next call retries the whole setup.
        if (_pc == null) {
            try {
                _pc = new ProcessContainer();
                // The ProcessAudit data source is registered under the name audit_meta before
                // loadProcess() runs, so it is in place for the load; a new container is built on
                // each retry, so the registration is repeated with it.
                _pc.getDataSourceManager().addDataSource("audit_meta", new ISDataSource("ProcessAudit"));
                _pc.loadProcess();
            } catch (Exception e) {
                _pc = null;
                Debug.logCritical(516, 119, e);
                throw new MonitorException(e);
            }
        }
    }

    /**
     * Returns COM instance to retrieve node definitions from model.
     * 
     * @return IProcessContainer instance
     * @throws MonitorException
     */
    public static IProcessContainer getCOM() throws MonitorException {
        // Returns the shared container, loading it on the first call; later calls after a
        // successful load return the same instance without loading again.
        if (_pc == null) {
            initialize();
        }
        return _pc;
    }

    // ----------------------
    // Model details
    // ----------------------
    public static IData getModelDetails(String modelID, int version, Locale locale) throws MonitorException {
        // initialize
        try {
            // After a successful first call initialize() returns at once because both fields are
            // non-null. Its failure is rethrown with only the exception text, so the caller's
            // MonitorException has no cause attached.
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        // vars
        String message = null;
        IData model = IDataFactory.create();

        try {
            // retrieve stats
            BasicList bl = null;
            // A positive version selects that deployment version; zero or a negative value uses
            // the overload without a version. The same rule applies to the details lookups below.
            if (version > 0) {
                bl = _pa.getModelStats(modelID, version, locale);
            } else {
                bl = _pa.getModelStats(modelID, locale);
            }
            Debug.logDebugPlus(4, 117, 119, modelID, bl);
            // Two paths follow. With statistics rows, the counts are stored first and the model
            // details added afterwards. Without them only the details are read, and if those are
            // also missing the method returns a localised message entry instead of throwing.
            if ((bl != null) && (bl.getRowCount() > 0)) {
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    // Each statistics row carries one status code and its instance count. The
                    // switch turns a code into a result key, e.g. a row with STATUS 4 and
                    // COUNT_COLUMN 7 stores failed = "7". Codes not listed in the switch add no
                    // key.
                    int status = ((Integer) row[bl.getIndex("STATUS")]).intValue();
                    String count = row[bl.getIndex("COUNT_COLUMN")].toString();

                    switch (status) {
                        case 1:
                            ValuesEmulator.put(model, "started", count);
                            break;
                        case 2:
                            ValuesEmulator.put(model, "ended", count);
                            break;
                        case 4:
                            ValuesEmulator.put(model, "failed", count);
                            break;
                        case 8:
                            ValuesEmulator.put(model, "suspended", count);
                            break;
                        case 1024:
                            ValuesEmulator.put(model, "canceled", count);
                            break;
                        case 2048:
                            ValuesEmulator.put(model, "resumed", count);
                            break;
                        case 32768:
                            ValuesEmulator.put(model, "resubmitted", count);
                            break;
                    }
                }
                // retrieve model info
                bl.first();
                BasicList bl2 = null;
                if (version > 0) {
                    bl2 = _pa.getProcessModelDetails(modelID, version);
                } else {
                    bl2 = _pa.getProcessModelDetails(modelID);
                }
                // Only the first details row is read. Counts above are strings, while most detail
                // columns are stored as the objects the list holds; ENABLED and INSTANCELOGGING
                // are turned into strings with toString().
                if ((bl2 != null) && (bl2.getRowCount() > 0)) {
                    bl2.first();
                    Object[] r = bl2.getRow();
                    // top panel
                    ValuesEmulator.put(model, "description", r[bl2.getIndex("DESCRIPTION")]);
                    ValuesEmulator.put(model, "createdBy", r[bl2.getIndex("CREATEDBY")]);
                    ValuesEmulator.put(model, "processPath", r[bl2.getIndex("PROCESSPATH")]);
                    // stats box
                    ValuesEmulator.put(model, "modelName", DbUtil.getProcessLabel(modelID));
                    ValuesEmulator.put(model, "modelID", modelID);
                    ValuesEmulator.put(model, "deployTime", r[bl2.getIndex("DEPLOYMENTTIMESTAMP")]);
                    ValuesEmulator.put(model, "enabled", r[bl2.getIndex("ENABLED")].toString());
                    ValuesEmulator.put(model, "instanceLogging", r[bl2.getIndex("INSTANCELOGGING")].toString());
                    ValuesEmulator.put(model, "trackingEnabled", r[bl2.getIndex("TRACKINGENABLED")]);
                    ValuesEmulator.put(model, "stopCount", r[bl2.getIndex("STOPCOUNT")]);
                    ValuesEmulator.put(model, "singleStop", r[bl2.getIndex("SINGLESTOP")]);
                    ValuesEmulator.put(model, "deployVersion", r[bl2.getIndex("DEPLOYMENTVERSION")]);
                    ValuesEmulator.put(model, "toolVersion", r[bl2.getIndex("TOOLVERSION")]);
                    ValuesEmulator.put(model, "type", r[bl2.getIndex("TYPE")]);
                }
            } else {
                // Details without statistics: the same columns are read except that modelID and
                // instanceLogging are not stored, and no count keys exist, so callers cannot rely
                // on those keys in this case.
                BasicList bl2 = null;
                if (version > 0) {
                    bl2 = _pa.getProcessModelDetails(modelID, version);
                } else {
                    bl2 = _pa.getProcessModelDetails(modelID);
                }
                Debug.logDebugPlus(4, 117, 119, modelID, bl2);
                if ((bl2 != null) && (bl2.getRowCount() > 0)) {
                    bl2.first();
                    Object[] row = bl2.getRow();
                    ValuesEmulator.put(model, "modelName", DbUtil.getProcessLabel(modelID));
                    ValuesEmulator.put(model, "deployTime", row[bl2.getIndex("DEPLOYMENTTIMESTAMP")]);
                    ValuesEmulator.put(model, "enabled", row[bl2.getIndex("ENABLED")].toString());
                    ValuesEmulator.put(model, "trackingEnabled", row[bl2.getIndex("TRACKINGENABLED")]);
                    ValuesEmulator.put(model, "stopCount", row[bl2.getIndex("STOPCOUNT")]);
                    ValuesEmulator.put(model, "singleStop", row[bl2.getIndex("SINGLESTOP")]);
                    ValuesEmulator.put(model, "deployVersion", row[bl2.getIndex("DEPLOYMENTVERSION")]);
                    ValuesEmulator.put(model, "toolVersion", row[bl2.getIndex("TOOLVERSION")]);
                    ValuesEmulator.put(model, "type", row[bl2.getIndex("TYPE")]);
                    ValuesEmulator.put(model, "description", row[bl2.getIndex("DESCRIPTION")]);
                    ValuesEmulator.put(model, "createdBy", row[bl2.getIndex("CREATEDBY")]);
                    ValuesEmulator.put(model, "processPath", row[bl2.getIndex("PROCESSPATH")]);
                } else {
                    // A model with neither statistics nor details gives a normal return whose only
                    // entry is the localised cannot-find message for the id.
                    message = PkgUtil.lbl("pm.cannotFindProcessModel", modelID);
                    ValuesEmulator.put(model, "message", message);
                }
            }
            return model;
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            // The thrown exception carries a localised message naming modelID; the full stack
            // trace goes only to the debug log.
            message = PkgUtil.msg(7, modelID);
            Debug.logDebugPlus(4, 20, 119, Debug.stackTraceToString(e));
            ValuesEmulator.put(model, "message", message);
            throw new MonitorException(e, message);
        }
    }

    // ----------------------
    // Model and node image
    // ----------------------
    public static IData generateModelImage(String modelID, String nodeID, int version, User user) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        // vars
        String svgURL = null;
        String jpgURL = null;
        // IData for service connector
        IData imageData = IDataFactory.create();

        // create image
        try {
            // create model image map
            Table imageMap = null;
            // create image map only if the user has permission to
            // drill down (view subprocess)
            if (Permissions.getBooleanSetting(user.getName(), "viewSubprocess")) {
                // The clickable image map is built only when the user has the viewSubprocess
                // setting and the version is positive. Otherwise imageMap stays null and is handed
                // on as null to the image save calls.
                if (version > 0) {
                    imageMap = createImageMap(modelID, nodeID, version, user);
                }
            }
            Debug.logDebugPlus(4, 87, 119, imageMap);

            // node image
            if ((nodeID != null) && (!nodeID.equals("0"))) {
                Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                // get inline image of the node
                BasicList bl = null;
                // Without viewSVG the query asks for image type 1. With viewSVG the
                // deployment-version query or the untyped query is used, and the stored TYPE then
                // decides the output format.
                if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                    if (version > 0) {
                        bl = _pa.getInlineImageStream(modelID, nodeID, version, 1);
                    } else {
                        bl = _pa.getInlineImageStream(modelID, nodeID, 1);
                    }
                } else {
                    if (version > 0) {
                        bl = _pa.getInlineImageStreamDeployVersion(modelID, nodeID, version);
                    } else {
                        bl = _pa.getInlineImageStream(modelID, nodeID);
                    }
                }

                // Only the first row is read. When there is no row imageData stays empty and is
                // still returned as a normal result.
                if ((bl != null) && bl.next()) {
                    Object[] row = bl.getRow();
                    byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();

                    // TYPE 2 is handled as SVG: the bytes are saved together with the image map
                    // and the stored type is returned. Any other type is saved as a JPG first;
                    // users without viewSVG get that JPG URL with type 1 and the map as its own
                    // entry, while viewSVG users get the JPG wrapped by saveJPGModelImage with
                    // type 2.
                    if (type == 2) {
                        svgURL = ImageUtil.saveSVGModelImage(imageStream, imageMap);
                        ValuesEmulator.put(imageData, "imageURL", svgURL);
                        ValuesEmulator.put(imageData, "type", type);
                        Debug.logDebugPlus(4, 66, 119, svgURL);
                    } else {
                        // saveJPGImage(imageStream) —>  imageURL
                        jpgURL = ImageUtil.saveJPGImage(imageStream);
                        // The permission is read again here, independently of the check that chose
                        // the query above.
                        if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                            ValuesEmulator.put(imageData, "imageURL", jpgURL);
                            ValuesEmulator.put(imageData, "type", 1);
                            ValuesEmulator.put(imageData, "imageMap", imageMap);
                            Debug.logDebugPlus(4, 66, 119, jpgURL);
                        } else {
                            svgURL = ImageUtil.saveJPGModelImage(jpgURL, imageMap);
                            ValuesEmulator.put(imageData, "imageURL", svgURL);
                            ValuesEmulator.put(imageData, "type", 2);
                            Debug.logDebugPlus(4, 66, 119, svgURL);
                        }
                    }
                    // Width and height come from the stored row whatever output format was chosen.
                    ValuesEmulator.put(imageData, "height", height);
                    ValuesEmulator.put(imageData, "width", width);
                }
            } // model image
            else {
                // Same flow as the node branch, using the model-level image queries and the same
                // type handling.
                Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                // get model image
                BasicList bl = null;
                if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                    if (version > 0) {
                        bl = _pa.getImageStream(modelID, version, 1);
                    } else {
                        bl = _pa.getImageStream(modelID, 1);
                    }
                } else {
                    if (version > 0) {
                        bl = _pa.getImageStreamDeployVersion(modelID, version);
                    } else {
                        bl = _pa.getImageStream(modelID);
                    }
                }

                if ((bl != null) && bl.next()) {
                    Object[] row = bl.getRow();
                    byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();

                    if (type == 2) {
                        svgURL = ImageUtil.saveSVGModelImage(imageStream, imageMap);
                        ValuesEmulator.put(imageData, "imageURL", svgURL);
                        ValuesEmulator.put(imageData, "type", type);
                        Debug.logDebugPlus(4, 66, 119, svgURL);
                    } else {
                        // saveJPGImage(imageStream) —>  imageURL
                        jpgURL = ImageUtil.saveJPGImage(imageStream);
                        if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                            ValuesEmulator.put(imageData, "imageURL", jpgURL);
                            ValuesEmulator.put(imageData, "type", 1);
                            ValuesEmulator.put(imageData, "imageMap", imageMap);
                            Debug.logDebugPlus(4, 66, 119, jpgURL);
                        } else {
                            svgURL = ImageUtil.saveJPGModelImage(jpgURL, imageMap);
                            ValuesEmulator.put(imageData, "imageURL", svgURL);
                            ValuesEmulator.put(imageData, "type", 2);
                            Debug.logDebugPlus(4, 66, 119, svgURL);
                        }
                    }
                    ValuesEmulator.put(imageData, "width", width);
                    ValuesEmulator.put(imageData, "height", height);
                }
            }

            // Any failure, from a permission lookup, a query or a save, becomes a
            // MonitorException; no partial imageData reaches the caller.
            return imageData;
        } catch (Exception e) {
            Debug.logError(16, 119, e.toString());
            Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
        }
    }

    public static IData getModelImage(String modelID, String nodeID, int requestedType, int version, User user) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        // These defaults are returned when no row matches: -1 for width, height and type, 1 for
        // deployVersion and a null imageStream, so a caller sees type -1 for a missing image.
        int width = -1;
        int height = -1;
        int type = -1;
        int deployVersion = 1;
        byte[] imageStream = null;
        IData imageData = IDataFactory.create();
        BasicList bl = null;

        // create image
        try {
            // model image
            if ((nodeID == null) || (nodeID.equals("")) || (nodeID.equals("0"))) {
                // Unlike generateModelImage, an empty nodeID also selects the model image here, as
                // do null and "0".
                Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                // get model image
                if (requestedType != -1) {
                    // A requestedType other than -1 is passed straight to the query and overrides
                    // the permission check. With -1 the choice falls back to type 1 without
                    // viewSVG, or to the deployment-version or untyped query with it.
                    if (version > 0) {
                        bl = _pa.getImageStream(modelID, version, requestedType);
                    } else {
                        bl = _pa.getImageStream(modelID, requestedType);
                    }
                } else {
                    if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                        if (version > 0) {
                            bl = _pa.getImageStream(modelID, version, 1);
                        } else {
                            bl = _pa.getImageStream(modelID, 1);
                        }
                    } else {
                        if (version > 0) {
                            bl = _pa.getImageStreamDeployVersion(modelID, version);
                        } else {
                            bl = _pa.getImageStream(modelID);
                        }
                    }
                }

                // Only the first row is read. The raw bytes are returned as they are, rather than
                // being passed to ImageUtil as generateModelImage does, and DEPLOYMENTVERSION is
                // added to the result.
                if (bl.next()) {
                    Object[] row = bl.getRow();
                    imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
                    deployVersion = ((Integer) row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();
                }
            } // node image
            else {
                Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                // get inline image of the node
                if (requestedType != -1) {
                    if (version > 0) {
                        bl = _pa.getInlineImageStream(modelID, nodeID, version, requestedType);
                    } else {
                        bl = _pa.getInlineImageStream(modelID, nodeID, requestedType);
                    }
                } else {
                    if (!Permissions.getBooleanSetting(user.getName(), "viewSVG")) {
                        if (version > 0) {
                            bl = _pa.getInlineImageStream(modelID, nodeID, version, 1);
                        } else {
                            bl = _pa.getInlineImageStream(modelID, nodeID, 1);
                        }
                    } else {
                        if (version > 0) {
                            bl = _pa.getInlineImageStreamDeployVersion(modelID, nodeID, version);
                        } else {
                            bl = _pa.getInlineImageStream(modelID, nodeID);
                        }
                    }
                }

                if (bl.next()) {
                    Object[] row = bl.getRow();
                    imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
                    deployVersion = ((Integer) row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();
                }
            }
            ValuesEmulator.put(imageData, "imageStream", imageStream);
            ValuesEmulator.put(imageData, "type", type);
            ValuesEmulator.put(imageData, "width", width);
            ValuesEmulator.put(imageData, "height", height);
            ValuesEmulator.put(imageData, "deployVersion", deployVersion);
            return imageData;
        } catch (Exception e) {
            Debug.logError(16, 119, e.toString());
            Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
        }
    }

    public static IData getModelVersionImage(String modelId, String modelVersion, int deployVersion, int imgType) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        // Looks up one image by model id, model version string, deployment version and image type,
        // with no user and no permission check. Defaults and result keys match getModelImage
        // except that deployVersion is not returned.
        int width = -1;
        int height = -1;
        int type = -1;
        byte[] imageStream = null;
        IData imageData = IDataFactory.create();
        BasicList bl = null;

        // create image
        try {
            // get image of the given model version
            bl = _pa.getImageStreamModelVersion(modelId, modelVersion, deployVersion, imgType);
            if (bl.next()) {
                Object[] row = bl.getRow();
                imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
            }
            ValuesEmulator.put(imageData, "imageStream", imageStream);
            ValuesEmulator.put(imageData, "type", type);
            ValuesEmulator.put(imageData, "width", width);
            ValuesEmulator.put(imageData, "height", height);
            return imageData;
        } catch (Exception e) {
            Debug.logError(16, 119, e.toString());
            Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
        }
    }

    // ----------------------
    // Model names
    // ----------------------
    public static Table getModelNames(User user) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table t = null;

        // Filter by PROCESSKEY with the user's modelFilter setting
        try {
            // The label list is filtered on PROCESSKEY with the user's modelFilter setting before
            // copying, so the Table holds only the models that setting allows; its columns keep
            // the list's field names.
            BasicList bl = _pa.getProcessModelLabel();
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

            Debug.logDebugPlus(4, 118, 119, bl);

            // An empty list gives a Table with the columns and no rows, not null.
            t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
            return t;
        } catch (Exception e) {
            Debug.logError(6, 119, e.toString());
            throw new MonitorException(e);
        }
    }

    /**
     * Retrieve model names based on filter criteria
     * @param userName user name to retrieve filter for
     * @param criteriaFilter criteria filter
     * @return Table object with list of models
     * @throws MonitorException exception generated if an error occurs
     */
    public static Table getModelNamesWithFilter(String userName, String criteriaFilter) throws MonitorException {

        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table t = null;

        try {
            // The user name and criteria string both go to the query. Unlike getModelNames, no
            // modelFilter setting is applied to the result afterwards.
            BasicList bl = _pa.getProcessModelLabelWithFilter(userName, criteriaFilter);

            Debug.logDebugPlus(4, 118, 119, bl);

            t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
            return t;
        } catch (Exception e) {
            Debug.logError(6, 119, e.toString());
            throw new MonitorException(e);
        }
    }

    /**
     * Retrieve all model IDs, optionally filtered by the model filter of an entity
     * @param filter whether to apply the model filter
     * @param entityType type of the entity whose model filter is used
     * @param entityName name of the entity whose model filter is used
     * @return Vector with the model IDs
     * @throws MonitorException exception generated if an error occurs
     */
    public static Vector<String> getAllModelIDs(boolean filter, String entityType, String entityName) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            BasicList bl = _pa.getAllModelIDs();
            // When filter is true the allowance comes from the named entity's modelFilter rather
            // than from a user; when it is false every id from the query is returned.
            if (filter) {
                bl.filter("PROCESSKEY", Permissions.getFilterAllowance(entityType, entityName, "modelFilter"));
            }
            Vector<String> v = new Vector<String>();
            while (bl.next()) {
                // Column 0 of each row is taken as the id, and the Vector keeps the list's order.
                v.add((String) bl.getRow()[0]);
            }
            return v;
        } catch (SQLException e) {
            // Only SQLException is caught here, so other runtime exceptions reach the caller
            // unwrapped.
            Debug.logCritical(252, 119, e.toString());
            throw new MonitorException(e, PkgUtil.msg(252, e.toString()));
        }
    }

    /**
     * Method getModelList.  Gets a list of models based on the search criteria passed in by 
     * the caller.
     *
     * @param    modelID  the processKey, to limit the list to matching that ID
     * @param    name  the label of the model
     * @param    enabled enabledStatus (-1=nofilter, 0=disabled, 1=enabled
     * @param    sortBy   the column to sort on
     * @param    sortOrder   ascending or descending
     * @param    locale   the user's locale.
     * 
     * @return  an IData object 
     *
     */
    public static IData getModelList(        
        String modelID, 
        String name,
        String enabled,
        String sortBy,
        String sortOrder,
        Locale locale,
        User user, 
        Session session)
        throws com.wm.monitor.common.util.MonitorException
    {
        try {  
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }
        
        // statTable receives TYPE 1 models with 13 columns. statTableWF below receives every other
        // TYPE with 11 columns, without enabled and deployVersion. The row arrays built later must
        // keep this column order.
        String[] colnames = new String[13];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime"; 
        colnames[11]="enabled";
        colnames[12]="deployVersion"; 
        Table statTable = new Table(colnames);

        colnames = new String[11];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";                           
        Table statTableWF = new Table(colnames);

        IData data = (IData) IDataFactory.create();
        
        // An empty or null sortBy sorts by modelName. sortOrder "1" sorts descending; any other
        // value, null included, sorts ascending.
        if ((sortBy == null) || sortBy.equals(""))   
            sortBy = "modelName";

        boolean sortAsc = true;

        if ((sortOrder != null) && sortOrder.equals("1"))
            sortAsc = false;

        // Collects one model's counts across the several per-status rows the statistics query
        // returns for it. Deployment fields are overwritten by every row for the key, so the last
        // row read decides them.
        class Row {
            public String key;
            public String label;
            public long startedCount;
            public long completedCount;
            public long errorCount;
            public long suspendedCount;
            public long resumedCount;
            public long canceledCount;
            public long resubmittedCount;
            public String deploymentDate;
            public long deploymentTime;
            public int enabledStatus;
            public int deployVersion;
            public Row(String key, String label) {
                this.key = key;
                this.label = label;
            }
        }

        // Both maps are keyed by PROCESSKEY, one for TYPE 1 and one for the other types, so one
        // key can appear in each.
        Map<String, Row> tempMap = new HashMap<String, Row>();
        Map<String, Row> tempMapWF = new HashMap<String, Row>();

        BasicList bl = null;

        try {
            int enabledFilter = -1;     // default to no filter
            // enabled is parsed as an int, with blank meaning -1 and no filter. A non-numeric
            // value throws NumberFormatException, which the catch below reports as a list failure.
            if (enabled!=null && !enabled.equals("")) {
                enabledFilter = Integer.parseInt(enabled);
            }
            // Rows are filtered on PROCESSKEY with the user's modelFilter setting before any
            // counting, so counts come only from permitted models.
            bl = _pa.getStatistics(modelID, name, enabledFilter, locale);
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
            Debug.logDebugPlus(4, 119, 119, bl);
            while (bl.next()) {
                Object[] row = bl.getRow();
                String key = (String)row[bl.getIndex("PROCESSKEY")];
                int count = ((Integer)row[bl.getIndex("COUNT_COLUMN")]).intValue();
                String label = (String)row[bl.getIndex("PROCESSKEYDECODE")];
                int stat = ((Integer)row[bl.getIndex("STATUS")]).intValue();
                long deployTime = ((Long)row[bl.getIndex("DEPLOYMENTTIME")]).longValue();
                // DEPLOYMENTTIMESTAMP is read as epoch milliseconds and formatted with
                // Date.toString(), which uses the JVM default time zone and ignores locale.
                String deployDate = (new Date(((Long)row[bl.getIndex("DEPLOYMENTTIMESTAMP")]).longValue())).toString();            
                int enabledStatus = ((Integer)row[bl.getIndex("ENABLED")]).intValue();
                int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();
                int version = ((Integer)row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();

                Row r = null;
                // A new Row is created for every input row but stored only when the key is new;
                // for a known key the stored Row takes the counts instead.
                if (type == 1) {
                    r = new Row(key, label);

                    Row oldRow = tempMap.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMap.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    r.deployVersion = version;

                    // Counts add up per status, e.g. rows (STATUS 1, COUNT 3) and (STATUS 1, COUNT
                    // 2) for one key give started 5. For TYPE 1, STATUS 33030 is added to the
                    // failed count together with 4; codes not listed add nothing.
                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if ((stat == 4) ||
                        (stat == 33030)) {
                        r.errorCount += count;
                    }
                    else if (stat == 8)
                        r.suspendedCount += count;
                    else if (stat == 1024)
                        r.canceledCount += count;
                    else if (stat == 2048)
                        r.resumedCount += count;
                    else if (stat == 32768)
                        r.resubmittedCount += count;
                }
                else {
                    // Other types are counted the same way, except that 33030 is not counted and
                    // deployVersion is not stored in the Row.
                    r = new Row(key, label);

                    Row oldRow = tempMapWF.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMapWF.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8)
                        r.suspendedCount += count;
                    else if (stat == 1024)
                        r.canceledCount += count;
                    else if (stat == 2048)
                        r.resumedCount += count;
                    else if (stat == 32768)
                        r.resubmittedCount += count;
                }
            }

            // got all rows; copy out to statTable
            for (Row r : tempMap.values()) {
                // Counts become strings while deployTime stays a Long, and the index order matches
                // the 13 column names above.
                Object[] newRow = new Object[13];
                newRow[0] = r.key;

                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                newRow[11] = Integer.toString(r.enabledStatus);
                newRow[12] = Integer.toString(r.deployVersion);
                statTable.addRow(newRow);
            }
           
            // With no TYPE 1 rows nothing is sorted or cached and the result has no models key.
            if ((statTable != null) && (statTable.getRowCount()>0)) {
                // HashMap order is arbitrary, so the rows are sorted through a BasicList built for
                // the locale. That sorted list is stored in the session under StatTable, and the
                // Table is rebuilt from it in sorted order.
                bl = MonitorUtil.getBasicList( statTable, locale ); 
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTable",bl);
                
                // repopulate statTable with the sorted rows
                statTable = new Table( bl.getFields() );
                while(bl.next()) {
                    statTable.addRow( bl.getRow() );
                }
                ValuesEmulator.put(data,"models",statTable);
            }

            // got all rows; copy out to statTableWF
            for (Row r : tempMapWF.values()) {
                Object[] newRow = new Object[11];
                newRow[0] = r.key;
                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                statTableWF.addRow(newRow);
            }
            
            // The other model types follow the same rule: without rows there is no wfs key and no
            // StatTableWF session entry.
            if ((statTableWF != null) && (statTableWF.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList(statTableWF, locale);
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTableWF", bl);
                
                statTableWF = new Table(bl.getFields());
                while (bl.next())
                    statTableWF.addRow(bl.getRow());
                ValuesEmulator.put(data, "wfs", statTableWF);
            }
                            
            return data;                
        } catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(910, exception.toString() ));
        }
    }


     /**
     * Method getModelListWithFilter.  Gets a list of models based on the search criteria passed in by
     * the caller.
     *
     * @param    modelID  the processKey, to limit the list to matching that ID
     * @param    name  the label of the model
     * @param    enabled enabledStatus (-1=nofilter, 0=disabled, 1=enabled
     * @param    sortBy   the column to sort on
     * @param    sortOrder   ascending or descending
     * @param    locale   the user's locale.
     * @param    criteriaFilter - the serialized filter criteria
     * @return  an IData object
     *
     */
    public static IData getModelListWithFilter(
        String modelID,
        String name,
        String enabled,
        String sortBy,
        String sortOrder,
        Locale locale,
        User user,
        Session session,
        String criteriaFilter)
        throws com.wm.monitor.common.util.MonitorException
    {
        try {
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        // Columns match getModelList exactly, so both methods give results of the same shape.
        String[] colnames = new String[13];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";
        colnames[11]="enabled";
        colnames[12]="deployVersion";
        Table statTable = new Table(colnames);

        colnames = new String[11];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";
        Table statTableWF = new Table(colnames);

        IData data = (IData) IDataFactory.create();

        if ((sortBy == null) || sortBy.equals(""))
            sortBy = "modelName";

        boolean sortAsc = true;

        if ((sortOrder != null) && sortOrder.equals("1"))
            sortAsc = false;

        class Row {
            public String key;
            public String label;
            public long startedCount;
            public long completedCount;
            public long errorCount;
            public long suspendedCount;
            public long resumedCount;
            public long canceledCount;
            public long resubmittedCount;
            public String deploymentDate;
            public long deploymentTime;
            public int enabledStatus;
            public int deployVersion;
            public Row(String key, String label) {
                this.key = key;
                this.label = label;
            }
        }

        Map<String, Row> tempMap = new HashMap<String, Row>();
        Map<String, Row> tempMapWF = new HashMap<String, Row>();

        BasicList bl = null;

        try {
            int enabledFilter = -1;     // default to no filter
            if (enabled!=null && !enabled.equals("")) {
                enabledFilter = Integer.parseInt(enabled);
            }
            // The statistics query here also receives the user name and the serialized criteria;
            // the modelFilter setting is still applied to its rows afterwards.
            bl = _pa.getStatisticsWithFilter(modelID, name, enabledFilter, locale, user.getName(), criteriaFilter);
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
            Debug.logDebugPlus(4, 119, 119, bl);
            while (bl.next()) {
                Object[] row = bl.getRow();
                String key = (String)row[bl.getIndex("PROCESSKEY")];
                int count = ((Integer)row[bl.getIndex("COUNT_COLUMN")]).intValue();
                String label = (String)row[bl.getIndex("PROCESSKEYDECODE")];
                int stat = ((Integer)row[bl.getIndex("STATUS")]).intValue();
                long deployTime = ((Long)row[bl.getIndex("DEPLOYMENTTIME")]).longValue();
                String deployDate = (new Date(((Long)row[bl.getIndex("DEPLOYMENTTIMESTAMP")]).longValue())).toString();
                int enabledStatus = ((Integer)row[bl.getIndex("ENABLED")]).intValue();
                int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();
                int version = ((Integer)row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();

                Row r = null;
                if (type == 1) {
                    r = new Row(key, label);

                    Row oldRow = tempMap.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMap.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    r.deployVersion = version;

                    // Unlike getModelList, STATUS 33030 is not counted as failed for TYPE 1 rows
                    // here.
                    if (stat == 1)
                    {
                        r.startedCount += count;
                    }
                    else if (stat == 2)
                    {
                        r.completedCount += count;
                    }
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8) {
                        r.suspendedCount += count;
                    }
                    else if (stat == 1024) {
                        r.canceledCount += count;
                    }
                    else if (stat == 2048) {
                        r.resumedCount += count;
                    }
                    else if (stat == 32768) {
                        r.resubmittedCount += count;
                    }
                }
                else
                {
                    r = new Row(key, label);

                    Row oldRow = tempMapWF.get(r.key);
                    if (oldRow != null)
                    {
                        r = oldRow;
                    }
                    else
                    {
                        tempMapWF.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;

                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8) {
                        r.suspendedCount += count;
                    }
                    else if (stat == 1024) {
                        r.canceledCount += count;
                    }
                    else if (stat == 2048) {
                        r.resumedCount += count;
                    }
                    else if (stat == 32768) {
                        r.resubmittedCount += count;
                    }
                }
            }

            // got all rows; copy out to statTable
            for (Iterator<Row> iter = tempMap.values().iterator(); iter.hasNext();) {
                // The copy, sort and session steps match getModelList, including the StatTable and
                // StatTableWF session keys, so the two methods share those cached entries.
                Row r = iter.next();
                Object[] newRow = new Object[13];
                newRow[0] = r.key;

                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                newRow[11] = Integer.toString(r.enabledStatus);
                newRow[12] = Integer.toString(r.deployVersion);
                statTable.addRow(newRow);
            }

            if ((statTable != null) && (statTable.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList( statTable, locale );
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTable",bl);

                // repopulate statTable with the sorted rows
                statTable = new Table( bl.getFields() );
                while(bl.next()) {
                    statTable.addRow( bl.getRow() );
                }
                ValuesEmulator.put(data,"models",statTable);
            }

            // got all rows; copy out to statTableWF
            for (Iterator<Row> iter = tempMapWF.values().iterator(); iter.hasNext();) {
                Row r = iter.next();
                Object[] newRow = new Object[11];
                newRow[0] = r.key;
                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                statTableWF.addRow(newRow);
            }

            if ((statTableWF != null) && (statTableWF.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList(statTableWF, locale);
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTableWF", bl);

                statTableWF = new Table(bl.getFields());
                while (bl.next())
                    statTableWF.addRow(bl.getRow());
                ValuesEmulator.put(data, "wfs", statTableWF);
            }

            return data;
        } catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(910, exception.toString() ));
        }
    }


    public static IData getUnusedModels(String modelID, String name, String enabled, String sortBy, String sortOrder, Locale locale, User user, Session session)
    throws com.wm.monitor.common.util.MonitorException
    {
        try {
            initialize();
         } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        BasicList bl = null;
        IData data = (IData) IDataFactory.create();
        try {
            // The caller's sortBy, PROCESSLABEL when none is given.
            int iSortOrder = 0;
            String sortField = (sortBy == null || sortBy.equals("")) ? "PROCESSLABEL" : sortBy;

            // A null or non-numeric sortOrder becomes 0; any parsed integer goes to the query
            // unchanged.
            try
            {
            	iSortOrder = Integer.parseInt(sortOrder);
            }
            catch (NumberFormatException e)
            {
            	iSortOrder = 0;
            }


            // Sorting is done by the query here, whereas getModelList sorts after counting; the
            // modelFilter setting is applied to the rows afterwards.
            bl = _pa.getUnusedModels(modelID, name,enabled,sortField,iSortOrder, locale);
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));

            Debug.logDebugPlus(4, 120, 119, bl);
            // With no rows neither key is set. Otherwise both keys are set, even when one table
            // stays empty, and both tables use the list's field names.
            if ((bl != null) && (bl.getRowCount() > 0)) {

                Table unusedModels = new Table(bl.getFields());
                Table unusedWFs = new Table(bl.getFields());

                // put all data into 2 separately typed models

                while (bl.next()) {
                    Object[] row = bl.getRow();
                    int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();

                    // TYPE 1 rows go to unusedModels and every other type to unusedWFs, both in
                    // the order the query returned them.
                    if (type == 1) {
                       unusedModels.addRow(bl.getRow());
                    }
                    else {
                       unusedWFs.addRow(bl.getRow());
                    }
                }

                ValuesEmulator.put(data,"unusedModels", unusedModels);
                ValuesEmulator.put(data, "unusedWFs", unusedWFs);
            }

            return data;
        }
        catch (Exception exception) {
            Debug.logError(32,119,exception.toString());
            Debug.logDebugPlus(4, 32, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(32, exception.toString() ));
        }
    }

    public static Table getProcessHeaders(String keywords, String modelName, 
        String description, int maxRowsReturned, User user)
        throws com.wm.monitor.common.util.MonitorException
    {       
        Table modelHeaderTable = null;
        try {
            initialize();
         } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }
        
        try {
            // The locale is the current one from Service.getLocale(), not a parameter of this
            // method.
            BasicList headerList = _pa.getLatestProcessHeaderData(
                keywords, modelName, description, maxRowsReturned, com.wm.app.b2b.server.Service.getLocale());
            // With no rows the method returns null rather than an empty Table; callers need to
            // test for it.
            if (headerList != null && headerList.getRowCount() > 0) {
                headerList.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
                // The row arrays are added as the query returns them, under these four column
                // names.
                String[] cols = new String[4];
                cols[0] = "name";
                cols[1] = "key";
                cols[2] = "type";
                cols[3] = "deploymentTime";
                modelHeaderTable = new Table(cols);
                while (headerList.next()) {
                    Object[] row = headerList.getRow();
                    String key = (String) (row[headerList.getIndex("PROCESSKEY")]);
                    String name = (String) (row[headerList.getIndex("PROCESSLABEL")]);
                    // PROCESSLABEL is replaced inside the row by DbUtil.getLabelString for the key
                    // and the stored name before the row is added.
                    row[headerList.getIndex("PROCESSLABEL")] =
                        DbUtil.getLabelString(key, name);
                    modelHeaderTable.addRow(row);
                }
            }
            return modelHeaderTable;
        }
        catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,
                PkgUtil.msg(910, exception.toString() ));
        }
    }


    public static Table getEnabledProcessVersions(String[] keys, User user)
        throws com.wm.monitor.common.util.MonitorException
    {
        Table versionTable = null;

        try {
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        try {
            BasicList versionList = 
                _pa.getEnabledProcessVersions(keys, com.wm.app.b2b.server.Service.getLocale());
            // No rows returns null. Otherwise rows pass the user's modelFilter and are labelled as
            // key and modelversion.
            if (versionList != null && versionList.getRowCount() > 0) {
                versionList.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
                String[] cols = new String[2];
                cols[0] = "key";
                cols[1] = "modelversion";
                versionTable = new Table(cols);
                while (versionList.next()) {
                    Object[] row = versionList.getRow();
                    String key = (String) (row[versionList.getIndex("PROCESSKEY")]);
                    // The PROCESSKEY cell is replaced by DbUtil.getLabelString with the key passed
                    // as both arguments.
                    row[versionList.getIndex("PROCESSKEY")] = DbUtil.getLabelString(key, key);
                    versionTable.addRow(row);
                }
            }
            return versionTable;
        }
        catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,
                PkgUtil.msg(910, exception.toString() ));
        }
    }

    static {
        // Sets _pa to null once when the class loads; initialize() creates it on first use.
        Model._pa = null;
    }

    /**
	 * This gets all the models this user has access to and the tracking/execution
	 * enabled flags for each.
	 */
    public static Table getAllModels(final String modelNameInput, final String modelId, final String description, final int enabled, final int tracking, final int type, final User user, final int maxRows) throws MonitorException {
        Table t;
        try {
            initialize();
            t = null;
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            BasicList bl = Model._pa.getModelDefinitions(modelNameInput, modelId, description, enabled, tracking, type, com.wm.app.b2b.server.Service.getLocale(), maxRows);
            if (bl != null && bl.getRowCount() > 0) {
                // Rows pass the user's modelFilter before they are relabelled. With no rows from
                // the query the method returns null rather than an empty Table.
                bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));
                String[] cols = { "modelName", "modelId", "modelVersion", "modelType", "description", "createdBy", "processPath", "deploymentVersion", "executionEnabled", "trackingEnabled", "deploymentTime", "deploymentTimeString" };
                t = new Table(cols);
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String key = (String)row[bl.getIndex("PROCESSKEY")];
                    String label = (String)row[bl.getIndex("PROCESSLABEL")];
                    // The TYPE cell is unboxed with an int cast.
                    int tp = (int)row[bl.getIndex("TYPE")];
                    String mId = (String)row[bl.getIndex("PROCESSKEY")];
                    String mVer = (String)row[bl.getIndex("MODELVERSION")];
                    // For TYPE 6, ENABLED is replaced by the Active flag of the matching entry
                    // from the pub.dbo.model.admin list service. When the service returns a Models
                    // array but nothing matches, ENABLED and TRACKINGENABLED are both set to 0;
                    // without a Models entry the row keeps its database values.
                    if (tp == 6) {
                        boolean notfound = true;
                        IData controlDBO = IDataFactory.create();
                        // The list service is invoked again for every TYPE 6 row, not once per
                        // call.
                        IData modelListIData = com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "list", controlDBO);
                        IDataCursor modelsCursor = modelListIData.getCursor();
                        if (modelsCursor.first("Models")) {
                            IData[] models = (IData[])modelsCursor.getValue();
                            for (int i = 0; i < models.length && notfound; ++i) {
                                String projName = ValuesEmulator.getString(models[i], "ProjectName");
                                String modelName = ValuesEmulator.getString(models[i], "ModelName");
                                boolean active = ValuesEmulator.getBoolean(models[i], "Active");
                                String ver = ValuesEmulator.getString(models[i], "ModelVersion");
                                // An entry matches when ProjectName and ModelName joined by "/"
                                // equal the key and its ModelVersion equals MODELVERSION, e.g.
                                // ProjectName "proj" and ModelName "order" match key "proj/order".
                                if ((projName + "/" + modelName).equals(mId) && mVer.equals(ver)) {
                                    notfound = false;
                                    row[bl.getIndex("ENABLED")] = (active ? 1 : 0);
                                    break;
                                }
                            }
                            if (notfound) {
                                row[bl.getIndex("ENABLED")] = 0;
                                row[bl.getIndex("TRACKINGENABLED")] = 0;
                            }
                        }
                    }
                    // Every row, whatever its type, gets its PROCESSLABEL replaced by
                    // DbUtil.getLabelString before it is added.
                    row[bl.getIndex("PROCESSLABEL")] = DbUtil.getLabelString(key, label);
                    t.addRow(row);
                }
            }
            return t;
        } catch (Exception e2) {
            Debug.logError(910, 119, e2.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e2));
            throw new MonitorException(e2, PkgUtil.msg(910, e2.toString()));
        }
    }

    protected static ResultSet getAllModelsAggregate() throws MonitorException {
        // The first half of the UNION aggregates instances per PROCESSKEY from PRA_PROCESS_RECENT.
        // The second half adds definitions that have no recent instances, with all counts set to
        // 0. The status buckets are running (1), failed (4), completed (2, 1024) and other
        // (everything else), so the four counts add up to TOTALINSTANCES.
        // Each row also gives the key's latest DEPLOYMENTVERSION and its THRESHOLD_NUMBER, which
        // getAllModelsAggregateForWs reads.
        StringQuery q = new StringQuery("(SELECT t2.PROCESSKEY,(SELECT DISTINCT t5.PROCESSLABEL FROM WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t2.PROCESSKEY) PROCESSLABEL, (SELECT MAX(t3.ENABLED) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) ENABLED,(SELECT MAX(t3.TRACKINGENABLED) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) TRACKINGENABLED, (SELECT MAX(t3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) DEPLOYMENTVERSION, (SELECT MAX(t3.THRESHOLD_NUMBER) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) THRESHOLD_NUMBER, COUNT(t2.PROCESSKEY) TOTALINSTANCES,SUM(CASE WHEN t2.STATUS IN (1) THEN 1 ELSE 0 END) RUNNINGINSTANCES, SUM(CASE WHEN t2.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES, SUM(CASE WHEN t2.STATUS IN (2, 1024) THEN 1 ELSE 0 END) COMPLETEDINSTANCES, SUM(CASE WHEN t2.STATUS NOT IN(1, 2, 4, 1024) THEN 1 ELSE 0 END) OTHERINSTANCES FROM PRA_PROCESS_RECENT t2 GROUP BY t2.PROCESSKEY) UNION (SELECT DISTINCT t1.PROCESSKEY, t1.PROCESSLABEL, ( SELECT MAX(t5.ENABLED) FROM  WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) ENABLED,(select MAX(t5.TRACKINGENABLED) FROM  WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) TRACKINGENABLED, (SELECT MAX(t5.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) DEPLOYMENTVERSION, (SELECT MAX(t5.THRESHOLD_NUMBER) FROM WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) THRESHOLD_NUMBER,0 TOTALINSTANCES, 0 RUNNINGINSTANCES,0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES FROM WMPROCESSDEFINITION t1 WHERE t1.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2))");
        // The query has no parameters and no user filter, so it covers every key in the
        // definitions table.
        Debug.logDebugPlus(4, 43, 119, "Model.getAllModelsAggregate: " + q.toString());
        ResultSet rs = null;
        try {
            // The ResultSet is handed back to the caller, which reads it; nothing here closes it.
            rs = MonitorDbUtil.getResultSet(q.toString());
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return rs;
    }

    protected static ResultSet getAllModelsAggregateTree() throws MonitorException {
        StringQuery q = null;
        // Database type 5 repeats the latest-deployment subquery as a derived table aliased AA in
        // both halves; other databases define it once as the PROCESS_MODELS WITH clause. Both give
        // one row per key and model version from the definition with the highest DEPLOYMENTVERSION
        // for that pair, excluding TYPE 5.
        if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
            q = new StringQuery("SELECT distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,BB.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, COUNT(BB.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN (BB.STATUS IN (1, 101, 105, 106)) THEN 1 ELSE 0 END) RUNNINGINSTANCES,  SUM(CASE WHEN BB.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES,SUM(CASE WHEN BB.STATUS IN (2, 1024, 102) THEN 1 ELSE 0 END) COMPLETEDINSTANCES,  SUM(CASE WHEN BB.STATUS NOT IN(1, 2, 4, 1024, 101, 106, 102) THEN 1 ELSE 0 END) OTHERINSTANCES, AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION ,  T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP, T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE <> 5 AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION )) AS AA, PRA_PROCESS_RECENT BB WHERE AA.PROCESSKEY = BB.PROCESSKEY  AND AA.MODELVERSION = BB.MODELVERSION  AND (BB.HASPARENT <> 'Y' OR BB.PARENTSTEPTYPE <> 3)  GROUP BY AA.PROCESSKEY,AA.PROCESSLABEL ,BB.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB   UNION  (SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,AA.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, 0 TOTALINSTANCES, 0 RUNNINGINSTANCES, 0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION , T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP , T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE <> 5 AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION )) AS AA WHERE AA.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2 where AA.MODELVERSION = t2.MODELVERSION)  GROUP BY   AA.PROCESSKEY,AA.PROCESSLABEL ,AA.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB) ORDER BY PROCESSLABEL ASC ");
        } else {
            // Counts come from recent instances of the same model version, leaving out instances
            // with HASPARENT 'Y' and PARENTSTEPTYPE 3. Running counts STATUS 1, 101, 105 and 106,
            // completed 2, 1024 and 102, failed 4. The second half adds versions without recent
            // instances with zero counts, and rows are ordered by PROCESSLABEL.
            q = new StringQuery("WITH PROCESS_MODELS AS (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION ,  T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP  , T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE (T21.TYPE > 5 OR T21.TYPE < 5) AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION ))((SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,BB.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED,  COUNT(BB.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN (BB.STATUS IN (1, 101, 105, 106)) THEN 1 ELSE 0 END) RUNNINGINSTANCES,  SUM(CASE WHEN BB.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES  ,SUM(CASE WHEN BB.STATUS IN (2, 1024, 102) THEN 1 ELSE 0 END) COMPLETEDINSTANCES, SUM(CASE WHEN BB.STATUS NOT IN(1, 2, 4, 1024, 101, 106, 102) THEN 1 ELSE 0 END) OTHERINSTANCES, AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM PROCESS_MODELS AA, PRA_PROCESS_RECENT BB WHERE AA.PROCESSKEY = BB.PROCESSKEY AND AA.MODELVERSION = BB.MODELVERSION AND (BB.HASPARENT <> 'Y' OR BB.PARENTSTEPTYPE <> 3)  GROUP BY AA.PROCESSKEY,AA.PROCESSLABEL ,BB.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB) UNION  (SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,AA.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, 0 TOTALINSTANCES, 0 RUNNINGINSTANCES, 0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES  ,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM PROCESS_MODELS AA WHERE AA.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2, PROCESS_MODELS AA2 where AA2.MODELVERSION = t2.MODELVERSION)  GROUP BY  AA.PROCESSKEY,AA.PROCESSLABEL ,AA.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB)) ORDER BY PROCESSLABEL ASC");
        }
        Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
        ResultSet rs = null;
        try {
            rs = MonitorDbUtil.getResultSet(q.toString());
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return rs;
    }

    private static void addProcTypeInfoToIData(final IData processTypesIdataArray, final String procKey, final boolean isEnabled, final boolean isTrackingEnabled, final String totalInstances, final String runningInstances, final String failedInstances, final String completedInstances, final String otherInstances, final String processLabel) throws IOException, MonitorException, SQLException {
        // Count strings are parsed with new Integer, so a non-numeric or null value throws. used
        // is "No" when the total parses to 0 and "Yes" otherwise, e.g. total "0" gives No and "3"
        // gives Yes.
        IDataCursor processTypesIdataArrayCursor = processTypesIdataArray.getCursor();
        IDataUtil.put(processTypesIdataArrayCursor, "modelId", procKey);
        IDataUtil.put(processTypesIdataArrayCursor, "executionEnabled", isEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "trackingEnabled", isTrackingEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "totalInstances", new Integer(totalInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "runningInstances", new Integer(runningInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "erroredInstances", new Integer(failedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "completedInstances", new Integer(completedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "otherInstances", new Integer(otherInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "processLabel", processLabel);
        String used = (Integer.parseInt(totalInstances) == 0) ? "No" : "Yes";
        IDataUtil.put(processTypesIdataArrayCursor, "used", used);
    }

    private static void addProcVersionsInfoToIData(final IData processVersionsIdataArray, final String procKey, final String modelVersion, final boolean isEnabled, final boolean isTrackingEnabled, final String totalInstances, final String runningInstances, final String failedInstances, final String completedInstances, final String otherInstances) throws MonitorException, IOException, SQLException {
        IDataCursor processTypesIdataArrayCursor = processVersionsIdataArray.getCursor();
        // id joins key and model version with an underscore, e.g. key "a/b" and version "2" give
        // "a/b_2".
        IDataUtil.put(processTypesIdataArrayCursor, "id", procKey + "_" + modelVersion);
        IDataUtil.put(processTypesIdataArrayCursor, "modelId", procKey);
        IDataUtil.put(processTypesIdataArrayCursor, "version", modelVersion);
        IDataUtil.put(processTypesIdataArrayCursor, "executionEnabled", isEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "trackingEnabled", isTrackingEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "totalInstances", new Integer(totalInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "runningInstances", new Integer(runningInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "erroredInstances", new Integer(failedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "completedInstances", new Integer(completedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "otherInstances", new Integer(otherInstances));
    }

    public static ResultSet getImageStreamByModelVersion(final String processKey, final String modelVersion) throws SQLException {
        // Reads the model-level image, where STEPID is null, from the latest deployment of the
        // given key and model version. The image type is bound as 1 in parameter 3 rather than
        // taken from the caller.
        StringQuery q = new StringQuery("SELECT t22.PROCESSIMAGE, t22.WIDTH, t22.HEIGHT FROM WMPROCESSIMAGE t22 WHERE t22.DEPLOYMENTVERSION = (SELECT MAX(t29.DEPLOYMENTVERSION) FROM WMPROCESSIMAGE t29 WHERE t29.PROCESSKEY = t22.PROCESSKEY AND t29.MODELVERSION = t22.MODELVERSION ) AND t22.PROCESSKEY = ? AND t22.MODELVERSION=? AND t22.STEPID IS NULL AND t22.TYPE = ?");
        Debug.logDebugPlus(4, 43, 119, "Model.getImageStreamByModelVersion: " + q.toString());
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            ps.setString(1, processKey);
            ps.setString(2, modelVersion);
            ps.setInt(3, 1);
            // ps is not closed here; under JDBC closing a statement also closes its ResultSet, and
            // the caller reads rs.
            rs = MonitorDbUtil.getResultSet(ps);
        } catch (SQLException e) {
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw e;
        }
        return rs;
    }

    public static ResultSet getRunningModelVersions(final String processKey, final String version) throws MonitorException, SQLException {
        // For each other model version of the key, counts recent instances in the listed statuses;
        // the given version is excluded with !=. The join with recent instances returns rows only
        // when the key has at least one recent instance.
        StringQuery q = new StringQuery("SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION,  (SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION AND t3.STATUS IN (1,8,16,2048,12288,101,105,106)) RUNNINGINSTANCES FROM PRA_PROCESS_RECENT t2, WMPROCESSDEFINITION t5 where t2.PROCESSKEY=t5.PROCESSKEY AND t5.PROCESSKEY = ? AND t5.MODELVERSION != ?");
        Debug.logDebugPlus(4, 43, 119, "Model.getRunningModelVersions: " + q.toString());
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            ps.setString(1, processKey);
            ps.setString(2, version);
            rs = MonitorDbUtil.getResultSet(ps);
        } catch (SQLException e) {
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw e;
        }
        return rs;
    }

	/**
	 * Returns all information for passed in process key. Contains versions and aggregated information
	 * @param processKey the process key to look up
	 * @return the versions of the process with their instance counts
	 * @throws MonitorException
	 * @throws SQLException
	 */
	protected static ResultSet getModelVersionsAggregate(String processKey) throws MonitorException,
	SQLException{		
		// The first half gives one row per model version of the key with correlated counts:
		// running is STATUS 1 or 101, failed 4, completed 2, 1024 or 102, and other every
		// remaining status. The second half gives zero-count rows only when the key has no recent
		// instances at all, since its NOT IN tests the key rather than the version.
		StringQuery q = new StringQuery(
				"(SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION, t5.ENABLED, t5.TRACKINGENABLED, "
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3  WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION) TOTALINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS IN (1,101)) RUNNINGINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE " +
								"t3.PROCESSKEY = t5.PROCESSKEY AND  " +
								"t3.MODELVERSION = t5.MODELVERSION AND t3.STATUS = 4) FAILEDINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND  t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS IN (2, 1024,102)) COMPLETEDINSTANCES,"
						+ "(SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE "
						+ "t3.PROCESSKEY = t5.PROCESSKEY AND  t3.MODELVERSION = t5.MODELVERSION AND "
						+ "t3.STATUS NOT IN(1, 2, 4, 1024,101,102)) OTHERINSTANCES "
						+ "FROM PRA_PROCESS_RECENT t2, WMPROCESSDEFINITION t5 where "
						+ "t2.PROCESSKEY=t5.PROCESSKEY AND t5.PROCESSKEY = ?) UNION"
						+ "(SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION, t5.ENABLED, t5.TRACKINGENABLED, 0 TOTALINSTANCES, "
						+ "0 RUNNINGINSTANCES," + "0 FAILEDINSTANCES, 0 COMPLETEDINSTANCES, 0 OTHERINSTANCES FROM "
						+ "WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = ? " + "and t5.PROCESSKEY NOT IN "
						+ "(SELECT DISTINCT t2.PROCESSKEY FROM "
						+ "PRA_PROCESS_RECENT t2))");
		    
		Debug.logDebugPlus(4, 43, 119, "Model.getModelVersionsAggregate: " + q.toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            // The same key fills both placeholders, one for each half of the UNION.
            ps.setString(1,processKey);
            ps.setString(2,processKey);
            rs = MonitorDbUtil.getResultSet(ps);
            
		}catch(SQLException e){
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		}  
			return rs;
			
	}
	/**
	 * gets instances for the passed in status and since time 
	 * @param fromDate the earliest audit timestamp
	 * @param status the status codes to match
	 * @return the matching instances
	 * @throws MonitorException
	 */
	public static ResultSet getInstancesForNotification(Timestamp fromDate,int[] status) throws MonitorException
	{        
	    // Six status placeholders come first and the audit timestamp is the seventh.
	    StringQuery q = new StringQuery(
		    "SELECT DISTINCT t4.INSTANCEID,t4.PROCESSKEY,t4.AUDITTIMESTAMP,t4.STATUS "
		    + "FROM PRA_PROCESS_RECENT t4 WHERE t4.STATUS IN (?,?,?,?,?,?) " 
		    + "AND t4.AUDITTIMESTAMP >= ?"
	    );
	    
	    Debug.logDebugPlus(4, 43, 119, "Model.getInstancesForNotification: " + q.toString());
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    int i = 0;
	    	    // A ProcessAudit data source is created here directly instead of using
	    	    // MonitorDbUtil.getISDataSource().
	    	    DataSource _ds = new ISDataSource("ProcessAudit");
	    
	    
	    try
	    {
		ps = new ISPreparedStatement(_ds, q.toString());
		ps.clearParameters();
		// Worked case: with two codes, indices 1 and 2 get them and i ends at 2. The loop below
		// then sets 3 through 7 to null and stops with i at 7, so setTimestamp replaces the null
		// at 7 with fromDate.
		for ( i = 0; i < status.length; i++ )
		{
		    ps.setInt(i + 1, status[i]);
		}

		// the remaining status placeholders get null, the timestamp is set at the index reached
		while ( i <= 6 )
		{
		    i++;
		    ps.setString(i, null);        
		}
		ps.setTimestamp(i, fromDate);
		rs = MonitorDbUtil.getResultSet(ps);
	    }
	    catch(SQLException e)
	    {
		Debug.logError(910, 119, e.toString());
		Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
		throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
	    }
	    finally
	    {
		  if(ps != null){
			  try {
				ps.close();
			} catch (SQLException e) {				
				e.printStackTrace();
			}
		  }
	    }
	    
	    return rs;
	}
	
	/**
	 * @return an IData[] where all process model information is stored in an IData object 
	 * @param processKey the process key to look up
	 * @throws MonitorException
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public IData[] getModelVersionsAggregateRS(String processKey) throws MonitorException,
	SQLException,IOException{
		
		ResultSet rs = null;
		List <IData> processVersionsIdataList = new ArrayList<IData>();

			// The ResultSet from getModelVersionsAggregate is read to the end and is not closed
			// here.
			rs = getModelVersionsAggregate(processKey);

			if (rs != null)
			{
				String procKey;
				String modelVersion;
				String totalInstances;
				String runningInstances;
				String failedInstances;
				String completedInstances;
				String otherInstances;
				Integer enabled;
				Integer trackingEnabled;
				
				while (rs.next())
				{						
					IData processVersionsIdata = IDataFactory.create( );
					procKey = rs.getString ("PROCESSKEY");	
					modelVersion = rs.getString("MODELVERSION");	
					enabled = rs.getInt("ENABLED");
					trackingEnabled = rs.getInt("TRACKINGENABLED");
					totalInstances = rs.getString ("TOTALINSTANCES");	
					runningInstances = rs.getString ("RUNNINGINSTANCES");	
					failedInstances = rs.getString ("FAILEDINSTANCES");	
					completedInstances = rs.getString ("COMPLETEDINSTANCES");	
					otherInstances = rs.getString ("OTHERINSTANCES");	
					
					boolean isEnabled = false;
					boolean isTrackingEnabled = false;
				
					// Flags become true only for the value 1; getInt returns 0 for SQL NULL, which
					// therefore maps to false.
					if(enabled.intValue() == 1){
						isEnabled = true;
					}
					
					if(trackingEnabled.intValue() == 1){
						isTrackingEnabled = true;
					}
					

					addProcVersionsInfoToIData(processVersionsIdata,procKey,modelVersion,
							isEnabled,isTrackingEnabled,totalInstances,runningInstances,
							failedInstances,completedInstances,otherInstances);
					processVersionsIdataList.add(processVersionsIdata);

				}  
			}

		// With no rows the result is a zero-length array, never null.
		return processVersionsIdataList.toArray(new IData[processVersionsIdataList.size()]);
	}
	
	/**
	 * Will return an IData[] of the aggregated information for each process. 
	 * 
	 *@throws com.wm.monitor.common.util.MonitorException
	 *@throws java.io.IOException
	 *@throws java.sql.SQLException
	 *@return com.wm.data.IData[]
	 */
	@Override
	public IData[] getAllModelsAggregateForRS() throws MonitorException,IOException,
			SQLException {

		ResultSet rs = null;
		// Uses the same aggregate query as getAllModelsAggregateForWs, but adds no image data or
		// health indicator; each row becomes one IData through addProcTypeInfoToIData, with the
		// process label and a used flag.
		rs = getAllModelsAggregate();	
		List <IData> processTypesIdataList = new ArrayList<IData>();


			
			if (rs != null)
			{
				String procKey;
				String totalInstances;
				String runningInstances;
				String failedInstances;
				String completedInstances;
				String otherInstances;
				String processLabel;
				Integer enabled;
				Integer trackingEnabled;

				while (rs.next())
				{
					IData processTypesIdata = IDataFactory.create( );
					procKey = rs.getString ("PROCESSKEY");		
					enabled = rs.getInt("ENABLED");
					processLabel = rs.getString("PROCESSLABEL");
					trackingEnabled = rs.getInt("TRACKINGENABLED");
					totalInstances = rs.getString ("TOTALINSTANCES");	
					runningInstances = rs.getString ("RUNNINGINSTANCES");	
					failedInstances = rs.getString ("FAILEDINSTANCES");	
					completedInstances = rs.getString ("COMPLETEDINSTANCES");	
					otherInstances = rs.getString ("OTHERINSTANCES");	

					boolean isEnabled = false;
					boolean isTrackingEnabled = false;
				
					if(enabled.intValue() == 1){
						isEnabled = true;
					}
					
					if(trackingEnabled.intValue() == 1){
						isTrackingEnabled = true;
					}
					
					addProcTypeInfoToIData(processTypesIdata,procKey,isEnabled,
							isTrackingEnabled,totalInstances,runningInstances,
							failedInstances,completedInstances,otherInstances,processLabel);
					processTypesIdataList.add(processTypesIdata);
					
					
				}  
			}
			
			rs = null;
		return processTypesIdataList.toArray(new IData[processTypesIdataList.size()]);
	}
	
	
	/**
	 * Will return the Table equiv of the getAllModelsAggregate() method.
	 * Table fields: modelId (procKey), executionEnabled, trackingEnabled,
	 * totalInstances, runningInstances, erroredInstances, completedInstances,
	 * otherInstances, healthIndicator, deploymentVersion and the image data.
	 *@throws com.wm.monitor.common.util.MonitorException
	 *@throws java.io.IOException
	 *@return com.wm.util.Table
	 */
	@Override
	public Table getAllModelsAggregateForWs() throws MonitorException,IOException{	

		ResultSet rs = null;
		Table modelTable = null;
		
		try {

			// No initialize() call here; the query goes through MonitorDbUtil directly.
			rs = getAllModelsAggregate();
			String [] cols = {"modelId","executionEnabled","trackingEnabled",
	    			  "totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","imageStream","imageWidth","imageHeight",
	    			  "xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			modelTable = new Table(cols);
        
			while (rs.next())
			{
				Values v = new Values();
				String procKey = rs.getString ("PROCESSKEY");	
				
				Integer enabled = rs.getInt("ENABLED");
				  Integer trackingEnabled = rs.getInt("TRACKINGENABLED");
				  String totalInstances = rs.getString ("TOTALINSTANCES");	
				  Integer deploymentVersion = rs.getInt("DEPLOYMENTVERSION");
				  String runningInstances = rs.getString ("RUNNINGINSTANCES");	
				  String failedInstances = rs.getString ("FAILEDINSTANCES");	
				  String completedInstances = rs.getString ("COMPLETEDINSTANCES");
				  // THRESHOLD_NUMBER is read as an int, which is 0 for SQL NULL.
				  int numberThreshold = rs.getInt ("THRESHOLD_NUMBER");
				  // The indicator is colour, colon, then text. The bounds use integer division
				  // before Math.ceil, e.g. threshold 100 gives 25 and 75: a total of 30 is YELLOW,
				  // 80 is RED and 10 is GREEN, and totals of exactly 25 or 75 also stay GREEN
				  // because both tests are strict. Threshold 10 gives 2 and 6, so totals 3 to 5
				  // are YELLOW and 7 or more RED. Threshold 0 turns any positive total RED.
				  String healthIndicator = "GREEN"+":"+"Status Green - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
				  if((Integer.parseInt(totalInstances) > Math.ceil(numberThreshold/4))  && (Integer.parseInt(totalInstances) < Math.ceil(numberThreshold/4*3)))
					  healthIndicator = "YELLOW"+":"+"Status Yellow - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
					else if(Integer.parseInt(totalInstances) > Math.ceil(numberThreshold/4*3)) healthIndicator = "RED"+":"+"Status Red - currently have " + totalInstances + " instance(s) for a threshold of " + numberThreshold + " instances";
			
				  String otherInstances = rs.getString ("OTHERINSTANCES");	

				  boolean isEnabled = false;
				  boolean isTrackingEnabled = false;

				  if(enabled.intValue() == 1){
					  isEnabled = true;
				  }

				  if(trackingEnabled.intValue() == 1){
					  isTrackingEnabled = true;
				  }
				
				
				v.put("modelId", procKey);
				v.put("executionEnabled", Boolean.valueOf(isEnabled));
				v.put("trackingEnabled", Boolean.valueOf(isTrackingEnabled));
				// Counts go in as Integer objects parsed from the query's strings, so a
				// non-numeric value would throw NumberFormatException, which the SQLException
				// catch does not handle.
				v.put("totalInstances", new Integer(totalInstances));		
				v.put("runningInstances", new Integer(runningInstances));	
				v.put("erroredInstances", new Integer(failedInstances));	
				v.put("completedInstances", new Integer(completedInstances));	
				v.put("healthIndicator", healthIndicator);
				v.put("deploymentVersion", deploymentVersion);				
				v.put("otherInstances", new Integer(otherInstances));	
				// A new DAO is created for every row and queried by key alone, so the image is
				// whatever getImageDataByProcKey returns for that key, not one tied to a model
				// version.
				ModelImageDAO modelImage = new ModelImageDAOImpl();
				ProcessImageDTO imageDTO =modelImage.getImageDataByProcKey(procKey);
				// imageDTO is null for a key without image bytes; its row then has no image data.
				if(imageDTO != null) {
					v.put("imageStream", (imageDTO.getEncodedImageBytesAsString()));
					v.put("imageWidth", new Integer (imageDTO.getWidth()));
					v.put("imageHeight", new Integer (imageDTO.getHeight()));
					v.put("xCoordinateStart", new Integer (imageDTO.getxCoordinateStart()));
					v.put("yCoordinateStart", new Integer (imageDTO.getyCoordinateStart()));
					v.put("xCoordinateEnd", new Integer (imageDTO.getxCoordinateEnd()));
					v.put("yCoordinateEnd", new Integer (imageDTO.getyCoordinateEnd()));
				}

				//add the table row
				modelTable.addRow(v);
			}
			
        } catch(SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
		
		return modelTable;
	}	       

	/**
	 * Aggregated instance counts and image data of a process model, with its versions.
	 */
	class ProcessModelAggregate {
	   /**
	    * One node of the model tree built by getAllModelsAggregateTreeForWs, holding a parent
	    * entry whose versions list holds version entries. As an inner, non-static class it is
	    * created from instance code of Model.
	    */
	   String modelId;
	   String modelName;
	   String modelVersion;	
	   Boolean executionEnabled;
	   Boolean trackingEnabled;
	   Integer totalInstances;
	   Integer runningInstances;
	   Integer erroredInstances;	
	   String imageStream;
	   String healthIndicator;
	   
	   /**
	    * Left null until getVersions() creates it or setVersions() assigns it.
	    */
	   List<ProcessModelAggregate> versions;
	   
	   Integer imageWidth;
	   Integer imageHeight;
	   Integer xCoordinateStart ;
	   Integer yCoordinateStart;
	   Integer xCoordinateEnd ;
	   Integer yCoordinateEnd;
	   Integer deploymentVersion;
	   Integer completedInstances;
	   Integer otherInstances;
	   
	   /**
	    * @return the versions
	    */
	   public List<ProcessModelAggregate> getVersions() {
		   // Creates the list on first use, so getVersions() never returns null, although the
		   // field itself can still be null before the first call or after setVersions(null).
		   if(versions == null)
			   versions = new ArrayList<Model.ProcessModelAggregate>(); 
	      return versions;
	   }
	   /**
	    * @param versions the versions to set
	    */
	   public void setVersions(List<ProcessModelAggregate> versions) {
	      this.versions = versions;
	   }	   

	   @Override
	   public String toString() {
		   StringBuilder sb = new StringBuilder();
		   sb.append("[\n");
		   sb.append("modelId = "+ modelId +" ; modelVersion = "+ modelVersion +" ; " +
		   		"totalInstances = "+ totalInstances +"\n");
		   // Prints the version list through getVersions(), which creates it if absent, and each
		   // child prints itself recursively with the same format.
		   sb.append("\t Version = "+ getVersions() +"\n");
		   sb.append("]");
		  return sb.toString();
	   }
	}

	public Table getAllModelsAggregateTreeForWs() throws MonitorException, IOException {
		ResultSet rs = null;
		Table modelTable = null;
		
		try {

			rs = getAllModelsAggregateTree();
			String [] cols = {"modelId","modelName","modelVersion","executionEnabled","trackingEnabled",
					"totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","deploymentVersion","imageStream","healthIndicator","versions",
	    			  "imageWidth","imageHeight","xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			modelTable = new Table(cols);

			// Keyed by model id with the model version appended and no separator, e.g. "a/b" and
			// "1" give "a/b1".
			Map<String, ProcessModelAggregate> data = new HashMap<String, ProcessModelAggregate>();
			
			while (rs.next())
			{		

				// pma holds the raw row; a parent entry is then copied from it and pma becomes
				// that parent's single child.
				ProcessModelAggregate pma = new ProcessModelAggregate();
				pma.modelId = rs.getString("MODELID");
				pma.modelName = rs.getString("PROCESSLABEL");
				pma.modelVersion = rs.getString("MODELVERSION");
				pma.executionEnabled = rs.getInt("EXECUTION_ENABLED") == 1 ;
				pma.trackingEnabled = rs.getInt("TRACKINGENABLED")== 1;
				pma.totalInstances = rs.getInt("TOTALINSTANCES") ;
				pma.runningInstances = rs.getInt( "RUNNINGINSTANCES");
				pma.erroredInstances = rs.getInt("FAILEDINSTANCES");
				pma.completedInstances = rs.getInt("COMPLETEDINSTANCES");
				pma.otherInstances = rs.getInt("OTHERINSTANCES");
				// healthIndicator holds the raw THRESHOLD_NUMBER text here, not a colour computed
				// as in getAllModelsAggregateForWs.
				pma.healthIndicator = rs.getString("THRESHOLD_NUMBER");
				pma.deploymentVersion = rs.getInt("DEPLOYMENTVERSION");

				new ModelImageDAOImpl();
				ProcessImageDTO imageDTO = null;

				if(imageDTO != null) {
					pma.imageStream = (imageDTO.getEncodedImageBytesAsString());
					pma.imageWidth = new Integer (imageDTO.getWidth());
					pma.imageHeight = new Integer (imageDTO.getHeight());
					pma.xCoordinateStart = new Integer (imageDTO.getxCoordinateStart());
					pma.yCoordinateStart = new Integer (imageDTO.getyCoordinateStart());
					pma.xCoordinateEnd = new Integer (imageDTO.getxCoordinateEnd());
					pma.yCoordinateEnd = new Integer (imageDTO.getyCoordinateEnd());
				}
				
				ProcessModelAggregate processModelAggregate = new ProcessModelAggregate();
				processModelAggregate.modelId = pma.modelId;
				processModelAggregate.modelName = pma.modelName;
				processModelAggregate.totalInstances = pma.totalInstances;
				processModelAggregate.runningInstances = pma.runningInstances;
				processModelAggregate.erroredInstances = pma.erroredInstances;
				processModelAggregate.completedInstances = pma.completedInstances;
				processModelAggregate.otherInstances = pma.otherInstances;
				processModelAggregate.executionEnabled = false;
				processModelAggregate.executionEnabled = pma.executionEnabled;
				
				processModelAggregate.healthIndicator = pma.healthIndicator;
				processModelAggregate.modelVersion = pma.modelVersion;
				if(imageDTO != null) {
					processModelAggregate.imageStream = pma.imageStream;
					processModelAggregate.imageWidth = pma.imageWidth;
					processModelAggregate.imageHeight = pma.imageHeight;
					processModelAggregate.xCoordinateStart = pma.xCoordinateStart;
					processModelAggregate.yCoordinateStart = pma.yCoordinateStart;
					processModelAggregate.xCoordinateEnd = pma.xCoordinateEnd;
					processModelAggregate.yCoordinateEnd = pma.yCoordinateEnd;
				}
				processModelAggregate.deploymentVersion = pma.deploymentVersion;				
				
				processModelAggregate.trackingEnabled = false;
				if(pma.trackingEnabled){
					processModelAggregate.trackingEnabled = true;
				}
				processModelAggregate.getVersions().add(pma);

				// A later row with the same id and version replaces the earlier parent entry.
				data.put(pma.modelId +pma.modelVersion, processModelAggregate);	
				
				
			}
			
			
			// The map is sorted by modelName into a LinkedHashMap so table rows come out in label
			// order.
			data = sortByComparator(data);
			Iterator<ProcessModelAggregate> iterator = data.values().iterator();
			while (iterator.hasNext()) {
				ProcessModelAggregate next = iterator.next();
				// Parents are converted with isChild false, so a parent with more than one version
				// would also get a nested versions Table.
				Values v = getProcessModelValue(next, false);

				//add the table row
				modelTable.addRow(v);
			}
			
        } catch(SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
		
		return modelTable;	

	} 
	private static Map<String, ProcessModelAggregate> sortByComparator(Map<String, ProcessModelAggregate> unsortMap) {

		// Convert Map to List
		List<Map.Entry<String, ProcessModelAggregate>> list = 
			new LinkedList<Map.Entry<String, ProcessModelAggregate>>(unsortMap.entrySet());

		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Map.Entry<String, ProcessModelAggregate>>() {
			@Override
			public int compare(Map.Entry<String, ProcessModelAggregate> arg0,
					Map.Entry<String, ProcessModelAggregate> arg1) {
				// Case-sensitive ordering, e.g. "Zeta" sorts before "alpha"; Collections.sort is
				// stable, so equal names keep their HashMap iteration order.
				return (arg0.getValue().modelName).compareTo(arg1.getValue().modelName);
			}
		});

		// Convert sorted map back to a Map
		Map<String, ProcessModelAggregate> sortedMap = new LinkedHashMap<String, ProcessModelAggregate>();
		for (Iterator<Map.Entry<String, ProcessModelAggregate>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, ProcessModelAggregate> entry = it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	private Values getProcessModelValue(ProcessModelAggregate pma, boolean isChild) {
		
		// Builds one Values row. For a parent with more than one version it recurses once per
		// version with isChild true, so nesting never goes deeper than one level.
		Values v = new Values();
		v.put("modelId", pma.modelId);
		v.put("modelName", pma.modelName);
		v.put("modelVersion", pma.modelVersion);
		v.put("executionEnabled", pma.executionEnabled);
		v.put("trackingEnabled", pma.trackingEnabled);
		v.put("totalInstances", pma.totalInstances);		
		v.put("runningInstances", pma.runningInstances );	
		v.put("erroredInstances", pma.erroredInstances );	
		v.put("completedInstances", pma.completedInstances );	
		v.put("otherInstances", pma.otherInstances );	
		v.put("healthIndicator", pma.healthIndicator);
		v.put("deploymentVersion", pma.deploymentVersion );				
		
		
		List<ProcessModelAggregate> versions2 = pma.getVersions();
		
		
		
		if(!isChild && versions2.size() > 1) {
			String [] cols = {"modelId","modelVersion","executionEnabled","trackingEnabled",
					"deploymentVersion",
					"totalInstances","runningInstances","erroredInstances","completedInstances",
	    			  "otherInstances","imageStream","healthIndicator","versions",
	    			  "imageWidth","imageHeight","xCoordinateStart","yCoordinateStart","xCoordinateEnd","yCoordinateEnd"};

			Table versionsTable = new Table(cols);
		
			for (ProcessModelAggregate pmaVers : versions2) {
				Values processModelValue = getProcessModelValue(pmaVers, true);
				versionsTable.addRow(processModelValue );
			}
			
			v.put("versions", versionsTable);
		}
		
		
		if(isChild) {
			v.put("modelVersion", pma.modelVersion);
		}
		
		// Image keys are added only when an image string was set on the entry.
		if(pma.imageStream != null) {
			v.put("imageStream", pma.imageStream);
			v.put("imageWidth", pma.imageWidth);
			v.put("imageHeight", pma.imageHeight);
			v.put("xCoordinateStart", pma.xCoordinateEnd);
			v.put("yCoordinateStart", pma.yCoordinateStart);
			v.put("xCoordinateEnd", pma.xCoordinateEnd);
			v.put("yCoordinateEnd", pma.yCoordinateEnd);
		}
		
		return v;
	}

    /**
     * Returns Model version details like Id, processKey, version, executionenabled, tracking enabled,
     * runninginstances etc., and bpmnimage details, like imageStream, imageWidth, imageHeight etc.,
     * of all the models present for the given processKey as a Table.
     */
    public static Table getModelVersionsAggregateWs(String processKey) throws MonitorException, SQLException, IOException {
        ResultSet rs = null;
        Table modelTable = null;
        try {
            // Same per-version query as getModelVersionsAggregateRS, but each row also gets image
            // data for its key and version.
            rs = getModelVersionsAggregate(processKey);
            String[] cols = new String[] { "id", "modelId", "version", "executionEnabled", "trackingEnabled", "totalInstances",
                    "runningInstances", "erroredInstances", "completedInstances", "otherInstances", "imageStream",
                    "imageWidth", "imageHeight", "xCoordinateStart", "yCoordinateStart", "xCoordinateEnd",
                    "yCoordinateEnd" };
            modelTable = new Table(cols);
            while(rs.next()) {
                Values v = new Values();
                String procKey = rs.getString("PROCESSKEY");
                String modelVersion = rs.getString("MODELVERSION");
                Integer enabled = rs.getInt("ENABLED");
                Integer trackingEnabled = rs.getInt("TRACKINGENABLED");
                String totalInstances = rs.getString("TOTALINSTANCES");
                String runningInstances = rs.getString("RUNNINGINSTANCES");
                String failedInstances = rs.getString("FAILEDINSTANCES");
                String completedInstances = rs.getString("COMPLETEDINSTANCES");
                String otherInstances = rs.getString("OTHERINSTANCES");
                boolean isEnabled = (enabled.intValue() == 1);
                boolean isTrackingEnabled = (trackingEnabled.intValue() == 1);
                v.put("id", procKey+"_"+modelVersion);
                v.put("modelId", procKey);
                // version is parsed to an Integer, so a non-numeric MODELVERSION throws
                // NumberFormatException, which is not among the exceptions caught here.
                v.put("version", new Integer(modelVersion));
                v.put("executionEnabled", Boolean.valueOf(isEnabled));
                v.put("trackingEnabled", Boolean.valueOf(isTrackingEnabled));
                v.put("totalInstances", new Integer(totalInstances));
                v.put("runningInstances", new Integer(runningInstances));
                v.put("erroredInstances", new Integer(failedInstances));
                v.put("completedInstances", new Integer(completedInstances));
                v.put("otherInstances", new Integer(otherInstances));
                ModelImageDAO modelImage = new ModelImageDAOImpl();
                // The image lookup uses the processKey argument with the row's model version.
                ProcessImageDTO imageDTO = modelImage.getImageDataByModelVersion(processKey, modelVersion);
                if (imageDTO != null) {
                    v.put("imageStream", imageDTO.getEncodedImageBytesAsString());
                    v.put("imageWidth",  Integer.valueOf(imageDTO.getWidth()));
                    v.put("imageHeight", Integer.valueOf(imageDTO.getHeight()));
                    v.put("xCoordinateStart", Integer.valueOf(imageDTO.getxCoordinateStart()));
                    v.put("yCoordinateStart", Integer.valueOf(imageDTO.getyCoordinateStart()));
                    v.put("xCoordinateEnd", Integer.valueOf(imageDTO.getxCoordinateEnd()));
                    v.put("yCoordinateEnd", Integer.valueOf(imageDTO.getyCoordinateEnd()));
                }
                modelTable.addRow(v);
            }
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return modelTable;
    }
    
    public static Table getAllModels() throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {
            // Lists models from the in-memory container rather than from the database. When the
            // container has no ids the method returns null instead of an empty Table.
            Collection<String> c = _pc.getProcessIds();
            Iterator<String> iter = c.iterator();
            if (iter.hasNext()) {
                String[] cols = new String[] { "modelName", "modelId", "modelVersion",
                    "modelType", "description", "createdBy", "processPath",
                    "deploymentVersion", "executionEnabled", "trackingEnabled", 
                    "deploymentTime" };
                modelTable = new Table(cols);
                while (iter.hasNext()) {
                    String key = (String) iter.next();

                    IProcessVersionContainer con = _pc.getProcessById(key);
                    
                    // A missing container entry triggers refreshModel(), which reloads every
                    // model, then one retry; a key still missing after that is skipped.
                    if (con == null) {
                        refreshModel();
                        con =_pc.getProcessById(key);
                        if (con == null) {
                            continue;
                        }
                    }
                    // One row per entry of getAllLatestModelVersions(), whose keys are model
                    // versions, so one model can yield several rows.
                    Map<String, IProcess> processMap = con.getAllLatestModelVersions();
                    for (String modelVersion : processMap.keySet() ) {
                        IProcess proc = (IProcess) processMap.get(modelVersion);
                        Values v = new Values();
                        v.put("modelName", proc.getName());
                        v.put("modelId", proc.getId());
                        v.put("modelVersion", proc.getModelVersion());
                        // modelType is stored as the ordinal value of the process's model type,
                        // wrapped in an Integer.
                        v.put("modelType", new Integer(proc.getModelType()
                                .getOrdinalValue()));
                        v.put("description", proc.getDescription()); //TODO: Handle null
                        v.put("createdBy", proc.getCreatedBy());
                        v.put("processPath", proc.getProcessPath()); 
                        v.put("deploymentVersion", new Integer(proc.getVersion()));
                        v.put("executionEnabled", new Boolean(proc.getIsEnabled()));
                        v.put("trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                        v.put("deploymentTime",
                                new Long(proc.getDeploymentTime().getTime())); //TODO: handle null!
                        modelTable.addRow(v);
                    }                    
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return modelTable;
    }

    

    public static Table getProcessModels(String[] modelIds, User user) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {
            // The requested ids are put into a HashMap used as a set. A null or empty modelIds
            // leaves it empty, so every container key is skipped and an empty Table comes back.
            HashMap<String, Object> map = new HashMap<String, Object>();
            if (modelIds != null && modelIds.length > 0) {
                for (int i = 0; i < modelIds.length; i++) {
                    map.put(modelIds[i], null);
                }
            }
            Collection<String> c = _pc.getProcessIds();
            // A container with no ids returns null rather than an empty Table.
            if (c != null && !c.isEmpty()) {
                String[] cols = new String[] { "modelName", "modelId",
                    "modelType", "description", "createdBy", "processPath",
                    "deploymentVersion", "executionEnabled", "trackingEnabled", 
                    "deploymentTime" };
                modelTable = new Table(cols);
                Iterator<String> iter = c.iterator();
                while (iter.hasNext()) {

                    String key = (String) iter.next();
                    //if modelId is not in list, skip
                    if (!map.containsKey(key)) {
                        continue;
                    }

                    IProcessVersionContainer con = _pc.getProcessById(key);
                    
                    // Here a missing entry reloads through loadProcess(), and a second miss aborts
                    // the whole call with an exception, unlike getAllModels which skips the key.
                    if (con == null) {
                        _pc.loadProcess();
                        con =_pc.getProcessById(key);
                        if (con == null) {
                            Debug.logError(136, 119, key);
                            throw new MonitorException(new Exception(),
                                    PkgUtil.msg(16, key));
                        }
                    } 
                    // Only the process returned by getLatestVersion() is listed for each requested
                    // id.
                    IProcess proc = con.getLatestVersion();
                    Values v = new Values();
                    v.put("modelName", DbUtil.getLabelString(proc.getId(), proc.getName()));
                    v.put("modelId", proc.getId());
                    v.put("modelType", new Integer(proc.getModelType()
                            .getOrdinalValue()));
                    v.put("description", proc.getDescription()); //TODO: Handle null
                    v.put("createdBy", proc.getCreatedBy());
                    v.put("processPath", proc.getProcessPath()); 
                    v.put("deploymentVersion", new Integer(proc.getVersion()));
                    v.put("executionEnabled", new Boolean(proc.getIsEnabled()));
                    v.put("trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                    v.put("deploymentTime",
                            new Long(proc.getDeploymentTime().getTime())); //TODO: handle null!
                    modelTable.addRow(v);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return modelTable;
    }    

    

    public static Table getProcessModelVersions(String modelId, User user) throws MonitorException {

        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {


            // The latest versions of the model are read for the server's current locale, then
            // filtered on PROCESSKEY with the user's modelFilter setting.
            BasicList modelVersionList = _pa.getLatestProcessModelVersions(modelId,
                    com.wm.app.b2b.server.Service.getLocale());

            if (modelVersionList != null && modelVersionList.getRowCount() > 0) {

                // filter what we got from the back-end by the model ids the user has access to.
                modelVersionList.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

                // Maps each model version to the value in the column directly after MODELVERSION,
                // e.g. with MODELVERSION at index 2 the date is read from index 3. A repeated
                // version keeps the last date read.
                HashMap<String, String> versionInfoMap = new HashMap<String, String>(modelVersionList.getRowCount());
                while (modelVersionList.next()) {
                    Object[] row = modelVersionList.getRow();
                    int rsIndex = modelVersionList.getIndex("MODELVERSION");

                    String version = (String) row[rsIndex++];
                    String deployDate = (String) row[rsIndex];
                    versionInfoMap.put(version ,deployDate);
                }                
                //this should be list of model properties
                String[] versionInfoCols = {"modelName", "modelId", "modelVersion",
                    "deploymentVersion", "description", "createdBy", "executionEnabled",
                    "trackingEnabled", "dateDeployed" };
                
                // The version-to-date map is passed with the id to getProcessModelInfo, and its
                // rows fill the Table under the nine column names above.
                BasicList modelInfoList = _pa.getProcessModelInfo(modelId, versionInfoMap,
                        com.wm.app.b2b.server.Service.getLocale());
                
                modelTable = new Table(versionInfoCols);
                while (modelInfoList.next()) {
                    Object[] row = modelInfoList.getRow();
                    String key = (String) row[modelInfoList.getIndex("PROCESSKEY")];
                    String version = (String) row[modelInfoList.getIndex("MODELVERSION")];
                    // MODELVERSION is replaced inside the row by DbUtil.getLabelString for the key
                    // and version.
                    row[modelInfoList.getIndex("MODELVERSION")] = DbUtil.getLabelString(key, version);  
                    modelTable.addRow(row);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return modelTable;
    }    

    

    

    public static IData getProcessModel(String modelID, String version, Locale locale, User user) throws MonitorException {
        try {
            if(_pc != null) {
            }
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        IData model = IDataFactory.create();
        try {
            // A blank version is rejected before any lookup. The exception thrown here is caught
            // by the catch below and rewrapped, so callers see the message built there.
            if (Strings.isEmpty(version)) {
                Debug.logError(136, 119, modelID);
                throw new MonitorException(new Exception(), PkgUtil.msg(
                        16, modelID));
            }
            // version is parsed as an int and passed to loadProcess as the deployment version; a
            // null process leaves the IData empty and is returned without error.
            IProcess proc = _pc.loadProcess(modelID, Integer.parseInt(version));

            Debug.logDebugPlus(4, 117, 119, modelID, proc);
            if (proc != null) {
                ValuesEmulator.put(model, "modelName", DbUtil.getLabelString(proc.getId(), proc.getName()));
                ValuesEmulator.put(model, "modelId", proc.getId());
                ValuesEmulator.put(model, "modelVersion", proc
                        .getModelVersion()); //TODO: getModelVersion OR getVersion?
                ValuesEmulator.put(model, "modelType",
                        new Integer(proc.getModelType().getOrdinalValue()));
                ValuesEmulator.put(model, "description", proc.getDescription()); //TODO: Handle null
                ValuesEmulator.put(model, "createdBy", proc.getCreatedBy());
                ValuesEmulator.put(model, "processPath", proc.getProcessPath()); 
                ValuesEmulator.put(model, "deploymentVersion", new Integer(proc
                        .getVersion())); //TODO: getVersion OR getModelVersion
                // For IPE model, make additional service call to fetch
                // active status
                if(proc.getModelType().equals(ProcessModelType.IPE)) {
                    // For IPE models executionEnabled is taken from the Active flag of the list
                    // entry whose project/model name and version match this process; with no match
                    // the key is left unset.
                    IData controlDBO = IDataFactory.create();
                    IData modelListIData = com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin",
                            "list", controlDBO);
                    boolean notfound = true;
                    IDataCursor modelsCursor = modelListIData.getCursor();
                    if (modelsCursor.first("Models")) {
                        IData[] models = (IData[]) modelsCursor.getValue();
                        // The loop stops at the first match because notfound becomes false.
                        for (int i = 0; i < models.length && notfound == true; i++) {
                            String projName = ValuesEmulator.getString(models[i],
                                    "ProjectName");
                            String modelName = ValuesEmulator.getString(models[i],
                                    "ModelName");
                            boolean active = ValuesEmulator.getBoolean(models[i],
                                    "Active");
                            String ver = ValuesEmulator.getString(models[i],
                                    "ModelVersion");
                            if (((projName + "/" + modelName)
                                    .equals(proc.getId()))
                                    && (ver.equals(proc.getModelVersion()))) {
                                notfound = false;
                                ValuesEmulator.put(model, "executionEnabled", Boolean.valueOf(active));
                            }
                        }
                    }
                }
                else {
                    ValuesEmulator.put(model, "executionEnabled",
                            new Boolean(proc.getIsEnabled()));
                }                            
                ValuesEmulator.put(model, "instanceLogging", new Boolean(proc.getIsInstanceLogging())); 
                ValuesEmulator.put(model, "trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                // thresholdNumber is stored from getThresholdCount() as returned.
                ValuesEmulator.put(model, "thresholdNumber", proc.getThresholdCount());

                // compute model deployment time relative to local time instead of GMT
                long depTime = proc.getDeploymentTime().getTime();
                // The offsets are those in force at the deployment instant in the JVM default
                // zone, e.g. 12:00 UTC in a UTC+1 zone during daylight saving adds 3600000 +
                // 3600000 ms, so the stored value reads as 14:00 when treated as UTC.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(depTime);
                Date localTime = new Date(depTime + cal.get(GregorianCalendar.ZONE_OFFSET) + cal.get(GregorianCalendar.DST_OFFSET));
                ValuesEmulator.put(model, "deploymentTime", new Long(localTime.getTime())); //TODO: handle null!
            } // end if (proc != null)
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelID);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            ValuesEmulator.put(model, "message", message);
            throw new MonitorException(e, message);
        }
        return model;
    }

    

    private static String getProcessModelVersion(String modelId, int deploymentVersion)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        try {
            // Loads the given deployment version through the container; if no process comes back,
            // calling getModelVersion fails and the catch rewraps it as a MonitorException.
            IProcess proc = _pc.loadProcess(modelId, deploymentVersion);
            return proc.getModelVersion();
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelId);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, message);
        }
    }

    

    private static String getProcessModelName(String modelId,
            int deploymentVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        try {
            // Same lookup as getProcessModelVersion, returning the process name instead of its
            // model version.
            IProcess proc = _pc.loadProcess(modelId, deploymentVersion);
            return proc.getName();
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelId);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, message);
        }
    }

    

    public static Table getStages(String modelId, int deploymentVersion,
            String modelVersion) throws MonitorException {
        // Here initialize() failures propagate unwrapped, unlike most methods which log and rewrap
        // them.
        initialize();

        try {
            Table stageTable = null;

            BasicList bl = _pa.getProcessStages(modelId, deploymentVersion, modelVersion);

            // Returns null when there are no stages.
            if (bl != null && bl.getRowCount() != 0) {
                String[] cols = new String[] { "stageName", "stageId",
                    "description", "type", "condition",
                    "duration", "stopTrackingOnBreach",
                    "startMilestoneId", "startMilestoneName",
                    "startMilestoneType", "startMilestoneStepId",
                    "startMilestoneState", "endMilestoneId",
                    "endMilestoneName", "endMilestoneType",
                    "endMilestoneStepId", "endMilestoneState" };
                stageTable = new Table(cols);
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    Values v = new Values();
                    String stageId = (String) row[bl
                            .getIndex("STAGEID")];
                    // type and condition are unboxed into ints, so a null in either column throws
                    // and ends in the catch below.
                    int type = (Integer) row[bl.getIndex("TYPE")];
                    int condition = (Integer) row[bl
                            .getIndex("CONDITION_")];
                    v.put("stageName", (String) row[bl
                            .getIndex("STAGENAME")]);
                    v.put("stageId", stageId);
                    v.put("description", (String) row[bl
                            .getIndex("DESCRIPTION")]);
                    v.put("type", type);
                    v.put("condition", condition);
                    v.put("duration", (Long) row[bl.getIndex("DURATION")]);
                    v.put("stopTrackingOnBreach", (Integer) row[bl
                            .getIndex("STOPTRACKINGONBREACH")]);
                    v.put("startMilestoneId", (String) row[bl
                            .getIndex("STARTMILESTONEID")]);
                    v.put("startMilestoneName", (String) row[bl
                            .getIndex("STARTMILESTONENAME")]);
                    v.put("startMilestoneType", (Integer) row[bl
                            .getIndex("STARTMILESTONETYPE")]);
                    v.put("startMilestoneStepId", (String) row[bl
                            .getIndex("STARTMILESTONESTEPID")]);
                    v.put("startMilestoneState", (Integer) row[bl
                            .getIndex("STARTMILESTONESTATE")]);
                    v.put("endMilestoneId", (String) row[bl
                            .getIndex("ENDMILESTONEID")]);
                    v.put("endMilestoneName", (String) row[bl
                            .getIndex("ENDMILESTONENAME")]);
                    v.put("endMilestoneType", (Integer) row[bl
                            .getIndex("ENDMILESTONETYPE")]);
                    v.put("endMilestoneStepId", (String) row[bl
                            .getIndex("ENDMILESTONESTEPID")]);
                    v.put("endMilestoneState", (Integer) row[bl
                            .getIndex("ENDMILESTONESTATE")]);
                    stageTable.addRow(v);
                }
            }
            return stageTable;
        } catch (Exception e) {
            // Any failure is rethrown with only the exception text, so the original cause is not
            // attached.
            Debug.logCritical(1, 119);
            //TODO better exception handling
            throw new MonitorException(e.toString());
        }
    }

    

    public static String getProcessXML(String processModelId,
            int deploymentVersion) throws MonitorException {
        initialize();
        try {
            byte[] processBytes = _pa.getProcessXML(processModelId, deploymentVersion);
            // The stored bytes are decoded as UTF-8.
            String processFile = new String(processBytes, "UTF8");
            return processFile;
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
    }

    

    public static Table getSteps(String modelId, boolean getIcon, User user)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        Table stepTable = null;
        try {
            // Works on the latest version from the container, reloading all models once when the
            // id is missing and throwing if it is still missing.
            IProcessVersionContainer con = _pc.getProcessById(modelId);
            
            if (con == null) {
                _pc.loadProcess();
                con =_pc.getProcessById(modelId);
                if (con == null) {
                    Debug.logError(136, 119, modelId);
                    throw new MonitorException(new Exception(),
                            PkgUtil.msg(16, modelId));
                }                
            }
            IProcess proc = con.getLatestVersion();
            
            String[] cols = new String[] { "name", "stepId", "description",
                "type", "iconByteArray" };

            stepTable = new Table(cols);
            // Step order follows the iteration order of the container's step map.
            for (Object step : proc.getProcessSteps().values()) {
                IProcessStep st = (IProcessStep) step;
                byte[] icon = null;
                // Icons are fetched only when getIcon is true; a step without a view keeps a null
                // icon.
                if (getIcon) {
                    IProcessStepView image = ((IProcessStep) step)
                            .getProcessStepView();
                    if (image != null) {
                        icon = image.getProcessStepIcon().getIcon();
                    }
                }
                Values v = new Values();
                v.put("name", st.getName());
                v.put("stepId", st.getId());
                v.put("description", st.getDescription()); //TODO: Handle null
                v.put("type", new Integer(st.getType().getOrdinalValue()));
                v.put("iconByteArray", icon); //TODO: Handle null
                stepTable.addRow(v);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return stepTable;
    }

    /**
     * Returns the step label for the given stepid, modelid and deployment version
     * @param modelId
     * @param deploymentVersion
     * @param stepId
     * @return the step label, empty if no step matches
     * @throws MonitorException
     */
    public static String getStepLabel(String modelId, int deploymentVersion, String stepId) throws MonitorException {
        String label = "";
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
        // Looks in the cache by deployment version and loads that version if it is absent.
        IProcess proc = _pc.getProcessById(modelId, deploymentVersion);
        if (proc == null) {
            // maybe it wasn't loaded
            proc = _pc.loadProcess(modelId, deploymentVersion);
        }

        // Every step is checked, so with duplicate ids the last match wins; no match returns the
        // empty string.
        for (Object step : proc.getProcessSteps().values()) {
            IProcessStep st = (IProcessStep) step;
            if ((st != null) && (stepId.equals(st.getId()))) {
                label = st.getName();
            }
        }

        return label;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Check if the given modelId is being used by any process instance.
     * @param modelId
     * @return true or false
     * @throws MonitorException
     */
    public static boolean isUsedForModelId(String modelId) throws MonitorException {
        boolean used = false;
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            BasicList bl = _pa.isUsedForModelId(modelId);
            // Any row returned for the id counts as used.
            if (bl != null && bl.getRowCount() > 0) used = true;
            return used;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    public static Boolean[] isUsedForModelIds(String[] modelId) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        // A null array gives an empty array; an empty array also gives an empty array.
        Boolean[] used = new Boolean[0];

        try {
            if (modelId != null) {
                used = new Boolean[modelId.length];
                BasicList bl = null;
                HashMap<Object, Object> modelIds = null;
                if (modelId.length > 0) {
                    Object[] row;

                    // ids of the form modelId|modelVersion are matched against both columns
                    if (modelId[0].indexOf("|") > 0) {
                        // The first id decides the mode for the whole array: a "|" after position
                        // 0 switches to key|version matching, e.g. "a/b|2" matches PROCESSKEY
                        // "a/b" with MODELVERSION "2". An id starting with "|" uses key-only
                        // matching.
                        bl = _pa.getDistinctModelIdModelVersions();
                        if (bl != null && bl.getRowCount() > 0) {
                            modelIds = new HashMap<Object, Object>();
                            while (bl.next()) {
                                row = bl.getRow();
                                modelIds.put(row[bl.getIndex("PROCESSKEY")] + "|" + row[bl.getIndex("MODELVERSION")], null);
                            }
                            for (int i = 0; i < modelId.length; i++) {
                                if (modelIds.containsKey(modelId[i]))
                                    used[i] = new Boolean(true);
                                else
                                    used[i] = new Boolean(false);
                            }
                        } else {
                            // No rows from the query mark every entry false.
                            for (int i = 0; i < modelId.length; i++)
                                used[i] = new Boolean(false);
                        }
                    } else {
                        // Key-only mode compares each id exactly against the distinct PROCESSKEY
                        // values.
                        bl = _pa.getDistinctModelIds();
                        if (bl != null && bl.getRowCount() > 0) {
                            modelIds = new HashMap<Object, Object>();
                            while (bl.next()) {
                                row = bl.getRow();
                                modelIds.put(row[bl.getIndex("PROCESSKEY")], null);
                            }
                            for (int i = 0; i < modelId.length; i++) {
                                if (modelIds.containsKey(modelId[i]))
                                    used[i] = new Boolean(true);
                                else
                                    used[i] = new Boolean(false);
                            }
                        } else {
                            for (int i = 0; i < modelId.length; i++)
                                used[i] = new Boolean(false);
                        }
                    }
                }
            }
            return used;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Reloads the process models into the container
     * @throws MonitorException
     */
    public static void refreshModel() throws MonitorException {
        try {
            initialize();
            // Reloads all models into the existing container; a failed reload is wrapped into a
            // MonitorException.
            _pc.loadProcess(); // load process models
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Delete the processes matching each modelId and modelVersion
     * @param models
     * @throws MonitorException
     */
    public static void deleteProcessModels(IData[] models) throws MonitorException {
        // Collects deleted processes so the finally block can evict them from the cache even when
        // a later delete fails.
        List<IProcess> processesToBeRemovedFromCache = new ArrayList<IProcess>();
        try {
            initialize();
            // Models are reloaded first, so the lookup by id and model version uses the current
            // definitions.
            _pc.loadProcess(); // load process models
            for (int i = 0; i < models.length; i++) {
                IData data = models[i];
                String modelId = ValuesEmulator.getString(data, "modelId");
                String modelVersion = ValuesEmulator.getString(data, "modelVersion");
                // Every process returned for the id and model version is deleted, which can be
                // several deployments.
                Collection<IProcess> procs = _pc.getProcessByIdAndModelVersion(modelId, modelVersion);
                for (IProcess p : procs) {
                    _pc.deleteProcess(p);
                    processesToBeRemovedFromCache.add(p);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally {
            // remove the deleted processes from the cache
            _pc.removeProcessesFromCache(processesToBeRemovedFromCache);
            processesToBeRemovedFromCache = null;

        }
    }

    /**
     *
     * @param modelID ID of the process model
     * @param enabled Is the model enabled for execution?
     * @param tracking Is the model enabled for execution tracking?
     * @param version Model version to modify
     * @param update If true, update in-progress instances of model
     * @throws MonitorException
     */
    public static void updateExecutionTracking(String modelID,
                                            boolean enabled,
                                            boolean tracking,
                                            int version,
                                            boolean update,
                                            String user) throws MonitorException {
        // initialize() failures propagate unwrapped here.
        initialize();
        IProcess proc = _pc.getProcessById(modelID, version);
        if (proc == null) {
            // maybe it wasn't loaded
            proc = _pc.loadProcess(modelID, version);
        }
        // A process missing from both cache and load raises an exception before any change is
        // made.
        if (proc == null) {
            throw new MonitorException(PkgUtil.msg(136, modelID));
        }
        updateProcExecutionTracking(modelID, enabled, tracking, version, update, proc, user);
    }
    
    public static void updateProcExecutionTracking(String modelID,
            boolean enabled,
            boolean tracking,
            int version,
            boolean update,
            IProcess proc,
            String user) throws MonitorException {
        boolean dataChanged = false;

        Debug.logDebugPlus(4, 117, 119, modelID, proc);
        // control carries the model id and model version for the wm.prt.model service calls below.
        IData control = IDataFactory.create();
        ValuesEmulator.put(control, "ProcessModelID", modelID);
        ValuesEmulator.put(control, "ProcessModelVersion", proc.getModelVersion());

        try {
            // Enable/disable the model as necessary
            if (proc.getIsEnabled() != enabled || proc.getModelType().equals(ProcessModelType.IPE)) {
                // IPE models are marked as changed even when the flag already matches, so for them
                // the process is saved whenever the method reaches its end without an exception.
                proc.setIsEnabled(enabled);
                dataChanged = true;
            }

            // Enable or disable the model for execution
            if (enabled) {
            	// IPE model ids are split at "/" into project and model name for the
            	// pub.dbo.model.admin services; other models go through the wm.prt.model enable
            	// service with update passed as UpdateRunningInstances.
            	if (proc.getModelType().equals(ProcessModelType.IPE)) {
            		
            		// IPE model ids are expected as "project/process"; an id with no "/" makes
            		// index 1 throw, which is logged and rethrown below.
            		String projectName = modelID.split("/")[0];           		
            		String processName = modelID.split("/")[1];
            		
            		IData controlDBO = IDataFactory.create();
                    ValuesEmulator.put(controlDBO,"ProjectName",projectName);
                    ValuesEmulator.put(controlDBO,"ModelName",processName);
                    ValuesEmulator.put(controlDBO, "ModelVersion", proc.getModelVersion());
                    
                	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "activate", controlDBO);
                	
                	// With update the same document is reused: ModelVersion is removed and
                	// ToModelVersion and UserName are added before changeVersion is invoked.
                	if (update) {
                		ValuesEmulator.remove(controlDBO, "ModelVersion");
                    	ValuesEmulator.put(controlDBO, "ToModelVersion", proc.getModelVersion());
                    	ValuesEmulator.put(controlDBO, "UserName", user);
                    	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.control", "changeVersion", controlDBO);
                	}
                } else {
                	
                    ValuesEmulator.put(control, "UpdateRunningInstances", Boolean.valueOf(update));
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForExecution", control);

                }
            } else {
            	
                // Deactivating an IPE model sends only project and model names, with no version.
                if (proc.getModelType().equals(ProcessModelType.IPE)) {
            		
            		String projectName = modelID.split("/")[0];
            		String processName = modelID.split("/")[1];
            		
            		IData controlDBO = IDataFactory.create();
                    ValuesEmulator.put(controlDBO,"ProjectName",projectName);
                    ValuesEmulator.put(controlDBO,"ModelName",processName);
                    
                	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "deactivate", controlDBO);
                    
            	} else {
            		com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForExecution", control);
            	}
            	
            }

            // Turn on the instance tracking as necessary
            if (proc.getTrackingEnabled() != tracking && !proc.getModelType().equals(ProcessModelType.IPE)) {
                // Tracking is only changed for non-IPE models whose flag differs, and the matching
                // enable or disable tracking service is invoked.
                proc.setTrackingEnabled(tracking);
                dataChanged = true;
                if (tracking) {
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForTracking", control);
                } else {
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForTracking", control);
                }
            }

            // The process is saved once, after all service calls; an exception before this point
            // skips the save.
            if (dataChanged)
                _pc.saveProcess(proc);
        } catch (Exception e) {
            Debug.logError(29, 119, e.toString());
            Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(29, e.toString()));
        }

    }
    
    /**
     *
     * @param modelID ID of the process model
     * @param enabled Is the model enabled for execution?
     * @param instanceLogging Is the model enabled for instance logging?
     * @param tracking Is the model enabled for execution tracking?
     * @param version Model version to modify
     * @param update If true, update in-progress instances of model
     * @throws MonitorException
     */
    public static void saveProcessModel(String modelID,
                                            boolean enabled,
                                            boolean instanceLogging,
                                            boolean tracking,
                                            int version,
                                            boolean update,
                                            String user) throws MonitorException {
        try {
            initialize();
            // Looks in the cache by deployment version and loads that version if it is absent.
            IProcess proc = _pc.getProcessById(modelID, version);
            if (proc == null) {
                // maybe it wasn't loaded
                proc = _pc.loadProcess(modelID, version);
            }
            if (proc == null) {
                throw new MonitorException(PkgUtil.msg(136, modelID));
            }
            Debug.logDebugPlus(4, 117, 119, modelID, proc);
            // This control document is separate from the one built inside
            // updateProcExecutionTracking.
            IData control = IDataFactory.create();
            ValuesEmulator.put(control, "ProcessModelID", modelID);
            ValuesEmulator.put(control, "ProcessModelVersion", proc.getModelVersion());

            // Execution and tracking are handled first, and any failure there aborts the method
            // through the outer catch.
            updateProcExecutionTracking(modelID, enabled, tracking, version, update, proc, user);
            
          // Failures in the instance logging step are logged only, so the caller gets a normal
          // return even when this save did not happen.
          try {
              // If the enabledInstanceLogging flag changed...
              if (proc.getIsInstanceLogging() != instanceLogging) {
                  // Only a change of the logging flag triggers a service call; enabling also
                  // passes update as UpdateRunningInstances.
                  if (instanceLogging) {
                      ValuesEmulator.put(control, "UpdateRunningInstances", Boolean.valueOf(update));
                      com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForInstanceLogging", control);
                  } else {
                      com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForInstanceLogging", control);
                  }
              }

              // All three flags are set again and the process is saved a second time, whether or
              // not updateProcExecutionTracking already saved it.
              proc.setIsEnabled(enabled);
              proc.setIsInstanceLogging(instanceLogging);
              proc.setTrackingEnabled(tracking);
              _pc.saveProcess(proc);
          } catch (Exception e) {
              Debug.logError(29, 119, e.toString());
              Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
          }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }


    }

    private static enum STAGESOPERATION { ADD, UPDATE, DELETE };
    
    public static void saveStage(StageModel stgModel, String op) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {

            // op is compared with the constant names exactly, e.g. "ADD". Any other value, such as
            // "add", does nothing and returns normally.
            if (op.equals(STAGESOPERATION.ADD.toString())) {
                _pa.addProcessStage(stgModel);
            } else if (op.equals(STAGESOPERATION.UPDATE.toString())) {
                _pa.updateProcessStage(stgModel);
            } else if (op.equals(STAGESOPERATION.DELETE.toString())) {
                _pa.deleteProcessStage(stgModel);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     *
     * @param modelId
     * @param modelVersion
     * @param deploymentVersion
     * @param enabled
     * @param tracking
     */
    public static void saveProcessModelVersion(String modelId, String modelVersion, int deploymentVersion, int enabled, int tracking) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {

            // A false result from the database update becomes an exception, which the catch below
            // then wraps again.
            boolean error = !_pa.updateProcessModelVersion(modelId, modelVersion, deploymentVersion, enabled, tracking);
            if (error) {
                throw new MonitorException("Unable to update modelId:" + modelId + " version:" + modelVersion);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }

		IData control = IDataFactory.create();

		// The control document uses Enable or Disable keys, e.g. enabled 1 and tracking 0 give
		// EnableModelID, EnableModelVersion, DisableTrackingModelID and
		// DisableTrackingModelVersion. Any value other than 1 counts as disabled.
		if (enabled == 1) {
			ValuesEmulator.put(control, "EnableModelID", modelId);
			ValuesEmulator.put(control, "EnableModelVersion", modelVersion);
		} else {
			ValuesEmulator.put(control, "DisableModelID", modelId);
			ValuesEmulator.put(control, "DisableModelVersion", modelVersion);
		}

		if (tracking == 1) {
			ValuesEmulator.put(control, "EnableTrackingModelID", modelId);
			ValuesEmulator.put(control, "EnableTrackingModelVersion",
					modelVersion);
		} else {
			ValuesEmulator.put(control, "DisableTrackingModelID", modelId);
			ValuesEmulator.put(control, "DisableTrackingModelVersion",
					modelVersion);
		}

		// A failed notification is logged only; the database update made above stays in place.
		try {
			com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "setModelEnabled", control);
		} catch (Exception e) {
			Debug.logError(29, 119, e
					.toString());
			Debug.logDebugPlus(4,
					29, 119, Debug
							.stackTraceToString(e));
		}

    }

    /**
     * Get the step transition definitions of a process model from the database.
     * @param modelID The process model ID to get step information from
     * @return HashMap containing StepTransDefContainers with the source step id as the key
     * @throws MonitorException
     */
    public static final Map<String, StepTransDefContainer> getStepTransDefinitions(String modelID) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        HashMap<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();

        try {
            BasicList bl = _pa.getStepTransitionDefinitions(modelID);
            Object[] row;
            String sourceid, targetid;
            int level;
            StepTransDefContainer c;
            StepTransDefinition sd;

            Debug.logDebugPlus(4, 121, 119, modelID, bl);

            // Rows are grouped by SOURCESTEPID, e.g. rows A to B and A to C give one container for
            // A holding both transitions.
            while (bl.next()) {
                row = bl.getRow();

                sourceid = (String) row[bl.getIndex("SOURCESTEPID")];
                targetid = (String) row[bl.getIndex("TARGETSTEPID")];
                level = ((Integer) row[bl.getIndex("LEVELCHANGE")]).intValue();

                sd = new StepTransDefinition(sourceid, targetid, level);
                c = defMap.get(sourceid);
                if (c == null) {
                    c = new StepTransDefContainer(sourceid);
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                // Putting the container back is harmless for a known key, since it is the same
                // object.
                defMap.put(sourceid, c);
            }
            return defMap;
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }
    }

    /**
     * Get the step transition definitions from the process container.
     * @param modelId
     * @param deployVersion
     * @return HashMap containing StepTransDefContainers with the source step id as the key, else an empty HashMap
     * @throws MonitorException if the given model cannot be found
     */
    public static final Map<String, StepTransDefContainer> getStepTransDefinitions(String modelId, int deployVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        Map<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();
        // get the container by getting all step transitions and put
        // it in the STDContainer
        try {
            // Built from the container's step objects rather than the database, reading each
            // step's outbound transitions.
            IProcess proc = _pc.getProcessById(modelId, deployVersion);
            if (proc == null) {
                // maybe it wasn't loaded
                proc = _pc.loadProcess(modelId, deployVersion);
            }
            // A missing model throws; a model whose steps have no transitions returns an empty
            // map.
            if (proc == null) {
                Debug.logError(136, 119, modelId);
                throw new MonitorException(new Exception(), PkgUtil.msg(16, modelId));
            }

        for (IProcessStep step : proc.getProcessSteps().values()) {
            for (IProcessStepTransition tr : step.getOutboundStepTransitions()) {
                StepTransDefinition sd = new StepTransDefinition(tr.getSourceStep().getId(),
                                                                 tr.getTargetStep().getId(),
                                                                 tr.getLevelChange());

                StepTransDefContainer c = defMap.get(tr.getSourceStep().getId());
                if (c == null) {
                    c = new StepTransDefContainer(tr.getSourceStep().getId());
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                defMap.put(tr.getSourceStep().getId(), c);
            }
        }

        return defMap;
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }
    }

    /**
     * Get the step definitions of a process model from the database.
     * @param modelID The process model ID to get step information from
     * @return StepDefContainer containing StepDefinitions
     * @throws MonitorException
     */
    public static final StepDefContainer getStepDefinitions(String modelID) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        StepDefContainer container = new StepDefContainer();
        try {
        BasicList bl = _pa.getStepsInProcessNoIcon(modelID);
        Object[] row;
        String stepid;
        int type;
        StepDefinition sd;

            Debug.logDebugPlus(4, 122, 119, modelID, bl);

            // One definition per returned step row, carrying its id, type, inline step id and
            // referenced step id.
            while (bl.next()) {
                row = bl.getRow();
                stepid = (String) row[bl.getIndex("STEPID")];
                type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String inlineStepid = (String) row[bl.getIndex("INLINESTEPID")];
                String refStepid = (String) row[bl.getIndex("REFSTEPID")];

                sd = new StepDefinition(stepid, type, inlineStepid, refStepid);
                container.addDefinition(sd);
            }
        return container;
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }
    }

    /**
     * Get the step definitions from the process container.
     * @param modelId
     * @param deployVersion
     * @return StepDefContainer containing StepDefinitions, else an empty container
     * @throws MonitorException if the model cannot be found
     */
    public static final StepDefContainer getStepDefinitions(String modelId, int deployVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        StepDefContainer container = new StepDefContainer();

        try {
            IProcess proc = _pc.getProcessById(modelId, deployVersion);
            if (proc == null) {
                // maybe it isn't loaded
                refreshModel();
                // A cache miss here reloads every model through refreshModel() instead of loading
                // the one version.
                proc = _pc.getProcessById(modelId, deployVersion);
                if (proc == null) {
                    Debug.logError(136, 119, modelId);
                    throw new MonitorException(new Exception(), PkgUtil.msg(16, modelId));
                }
            }
            for (IProcessStep st : proc.getProcessSteps().values()) {
                // The step type's ordinal is boxed as a Byte and widened to int for the
                // definition.
                StepDefinition sd = new StepDefinition(st.getId(), (new Byte(st.getType().getOrdinalValue()))
                        .intValue(), st.getInlineStepId(), st.getReferencedStepId());
                container.addDefinition(sd);
            }
            return container;
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }


    }

    public static final Table createImageMap(String modelID, String nodeID, int version, User user) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        // Each map row gives a link target key, a step id, the icon corners and the owning model
        // and deployment version.
        String cols[] = {"key", "stepid", "x", "y", "x2", "y2", "modelId", "deploymentVersion"};
        // Bounds come from the step icons of this deployment; steps without bounds get no map row.
        Map<String, Rectangle> boundsMap = Model.getStepBoundsMap(modelID, version);
        Table subProcTable = new Table(cols);
        Table t2 = null;

        try {
            BasicList bl = Model._pa.getImageMap(modelID, version);
            Debug.logDebugPlus(4, 107, 119, bl);
            // Rows are filtered on SUBPROCESSKEY with the user's modelFilter setting before they
            // are copied.
            bl.filter("SUBPROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

            if (bl != null && bl.getRowCount() > 0) {
                // t2 copies the rows under fixed column names so they can be read by name and
                // removed in place.
                String[] t2Cols = {"STEPID", "INLINESTEPID", "SUBPROCESSKEY", "TYPE", "PROCESSKEY", "DEPLOYMENTVERSION"};
                t2 = new Table(t2Cols);

                while (bl.next()) {
                    t2.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 68, 119);
                }

                // With nodeID null, inline step rows are removed. With nodeID set, a row is kept
                // when nodeID is "0", equals its INLINESTEPID, or the row has a subprocess key.
                // Removing row i decrements i so the row shifted into place is not skipped.
                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    String inlineId = (String) v.get("INLINESTEPID");
                    String subkey = (String) v.get("SUBPROCESSKEY");
                    
                    if (nodeID == null) {
                        if (inlineId != null) {
                            t2.deleteRow(i); //got this when the key picked was an inline node, never show inlines on the parent tree
                            i--;
                        }
                    }
                    else {
                        if (nodeID.equals("0") || nodeID.equals(inlineId) || subkey != null) {
                        }
                        else {
                            t2.deleteRow(i); //keep the inline steps we want to show
                            //and if the top level requires the inlines, show them
                            i--;
                        }
                    }
                }

                String key = modelID;
                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    Debug.logDebugPlus(4, 69, 119, v.toString());

                    String stepid = (String) v.get("STEPID");
                    String subKey = (String) v.get("SUBPROCESSKEY");
                    int type = ((Integer) v.get("TYPE")).intValue();
                    String modelId = (String) v.get("PROCESSKEY");
                    String deploymentVersion = (String) v.get("DEPLOYMENTVERSION");

                    // A row with a subprocess key links to that key, translated by processKeyMatch
                    // when TYPE is 7; other rows link to the model itself.
                    if (subKey != null) {
                        key = subKey;
                        if (type == 7) {
                            String keyMatch = Model._pa.processKeyMatch(subKey);
                            key = keyMatch;
                        }
                    }
                    else {
                        key = modelID;
                    }

                    if (boundsMap.containsKey(stepid)) {
                        Rectangle r = (Rectangle) boundsMap.get(stepid);
                        String x = Integer.toString(r.x);
                        String y = Integer.toString(r.y);
                        // Rectangles become corner pairs, e.g. x 10, y 20, width 30, height 40
                        // give 10, 20, 40, 60.
                        String x2 = Integer.toString(r.x + r.width);
                        String y2 = Integer.toString(r.y + r.height);

                        // For subprocess links the stepid written is "0".
                        if (subKey != null)
                            stepid = "0";
                        String row[] = {key, stepid, x, y, x2, y2, modelId, deploymentVersion};
                        subProcTable.addRow(row);
                    }
                }

            }

        } catch (Exception e) {
            // Errors are logged and the rows gathered so far are returned; once initialization
            // succeeds this method does not throw.
            Debug.logError(17, 119, e.toString());
            Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
        }

        return subProcTable;
        
    }

    public static final Map<String, StepTransDefContainer> getStepTransDefinitionsForSpecificVersion(String modelID, int version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        
        HashMap<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();
        
        try {
            // Same grouping by source step as getStepTransDefinitions(String), using the query for
            // the given deployment version.
            BasicList bl = Model._pa.getStepTransitionDefinitionsForSpecificVersion(modelID, version);
            Debug.logDebugPlus(4, 121, 119, modelID, bl);
            
            while (bl.next()) {
                Object row[] = bl.getRow();
                String sourceid = (String) row[bl.getIndex("SOURCESTEPID")];
                String targetid = (String) row[bl.getIndex("TARGETSTEPID")];
                int level = ((Integer) row[bl.getIndex("LEVELCHANGE")]).intValue();
                
                StepTransDefinition sd = new StepTransDefinition(sourceid, targetid, level);
                StepTransDefContainer c = defMap.get(sourceid);
                
                if (c == null) {
                    c = new StepTransDefContainer(sourceid);
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                defMap.put(sourceid, c);
            }
            
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }

        return defMap;
        
    }
    
    public static final StepDefContainer getStepDefinitionsForSpecificVersion(String modelID, String version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        StepDefContainer container = new StepDefContainer();
        
        try {
            // version here is a model version string, passed unchanged to the query.
            BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(modelID, version);
            Debug.logDebugPlus(4, 122, 119, modelID, bl);

            while (bl.next()) {
                Object row[] = bl.getRow();
                String stepid = (String) row[bl.getIndex("STEPID")];
                int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String inlineStepid = (String) row[bl.getIndex("INLINESTEPID")];
                String refStepid = (String) row[bl.getIndex("REFSTEPID")];
                
                StepDefinition sd = new StepDefinition(stepid, type, inlineStepid, refStepid);
                container.addDefinition(sd);
                
            }
            
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }

        return container;
    }

    public static Map<String, Rectangle> getStepBoundsMapForSpecificVersion(String processKey, String version) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            // Uses the model version string; the deployment-version lookups are the
            // getStepBoundsMap overloads below.
            BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(processKey, version);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    // ICON columns are Long values narrowed to int; a later row with the same
                    // STEPID replaces the earlier rectangle.
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            // Query errors are logged and an empty or partly filled map is returned instead of an
            // exception.
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

    public static Map<String, Rectangle> getStepBoundsMap(String processKey) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            // Same mapping as the other bounds methods, using the lookup by key alone.
            BasicList bl = Model._pa.getStepsInProcessNoIcon(processKey);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

    public static Map<String, Rectangle> getStepBoundsMap(String processKey, int deployVersion) throws MonitorException {
        Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
        Model.initialize();

        try {
            // Same mapping, using the lookup by key and deployment version, which createImageMap
            // relies on.
            BasicList bl = Model._pa.getStepsInProcessNoIcon(processKey, deployVersion);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()) {
                    Object[] stepDef = bl.getRow();
                    String stepKey = (String) stepDef[bl.getIndex("STEPID")];
                    int stepX = ((Long) stepDef[bl.getIndex("ICON_X")]).intValue();
                    int stepY = ((Long) stepDef[bl.getIndex("ICON_Y")]).intValue();
                    int stepWidth = ((Long) stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
                    int stepHeight = ((Long) stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();

                    boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
                }
            }
        } catch (Exception e) {
            Debug.logError(38, 119);
            Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
        }
        Debug.logDebugPlus(4, 77, 119, boundsMap.toString());
        return boundsMap;
    }

	/**
	 * Gets all the steps in a process, like getStepBoundsMap, but it
	 * uses processKey and model version instead of processKey and
	 * deploymentversion, and maps each step id to its inline step id.
	 *
	 * @param processKey the process key
	 * @param version model version
	 * @return map of step id to inline step id
	 * @throws MonitorException if initialization fails
	 */
	public static Map<String,String> getStepIdtoInlineStepId(String processKey, String version) throws MonitorException {
		Map<String,String> stepIdToInlineStepId = new HashMap<String,String>();
		Model.initialize();

		try {
			BasicList bl = Model._pa.getStepsInProcessNoIconForSpecificVersion(processKey, version);

			if (bl != null && bl.getRowCount() != 0) {
				while (bl.next()) {
					Object[] stepDef = bl.getRow();
					String stepKey = (String) stepDef[bl.getIndex("STEPID")];
					String inLineStepId = (String) stepDef[bl.getIndex("INLINESTEPID")];
					// Steps without an inline step id are stored with a null value.
					stepIdToInlineStepId.put(stepKey,inLineStepId);
				}
			}
		} catch (Exception e) {
			Debug.logError(38, 119);
			Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
		}
		Debug.logDebugPlus(4, 77, 119, stepIdToInlineStepId.toString());
		return stepIdToInlineStepId;
	}
    
    public static final Table getCustomFields(String modelID, int version) throws MonitorException {
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        String cols[] = {"fieldName", "fieldType"};
        Table customFields = new Table(cols);
        
        try {
            BasicList bl = null;

            // A positive version selects that deployment version; otherwise the lookup by id alone
            // is used.
            if (version > 0) {
                bl = Model._pa.getCustomData(modelID, version);
            } else {
                bl = Model._pa.getCustomData(modelID);
            }
            
            // No rows give an empty Table with the two columns, not null.
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object custom[] = bl.getRow();
                    Object row[] = new Object[2];

                    String docName = (String) custom[bl.getIndex("DOCUMENTNAME")];
                    String fieldName = (String) custom[bl.getIndex("FIELDNAME")];
                    // Field names are qualified by document, e.g. document "Order" and field
                    // "total" give "Order.total".
                    row[0] = docName + "." + fieldName;
                    String fieldType = (String) custom[bl.getIndex("FIELDTYPE")];
                    row[1] = fieldType;

                    customFields.addRow(row);
                    Debug.logDebugPlus(4, 60, 119, docName + "." + fieldName, fieldType);
                }
            }

            return customFields;
         
            
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }
    }
    
    public static final Table getCustomFieldDefinitions(String modelID, int version) throws MonitorException {
        Table customFields = null;
        
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
            BasicList bl = null;

            if (version > 0) {
                bl = Model._pa.getCustomData(modelID, version);
            } else {
                bl = Model._pa.getCustomData(modelID);
            }

            // No rows return null; otherwise every column of the query is kept under the list's
            // field names.
            if (bl != null && bl.getRowCount() > 0) {
                customFields = new Table(bl.getFields());
                while (bl.next()) {
                    customFields.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }

        return customFields;
    }

    public static final Table getWSCustomFieldDefinitions(String modelID) throws MonitorException {
        Table customFields = null;
        try {
            Model.initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
            BasicList bl = Model._pa.getWSCustomDataFields(modelID);

            if (bl != null && bl.getRowCount() > 0) {
                // The two names label the returned rows by position, and no rows leave the result
                // null.
                String cols[] = {"fieldAlias", "fieldType"};
                customFields = new Table(cols);
                while (bl.next()) {
                    customFields.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(8, 119, e.toString());

            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }

        return customFields;
    }

    public static boolean nameConflictWithAnalysisExists(String modelId, String deployVersion) throws MonitorException {
        // Only _pa is checked, since this method uses only the database access object.
        if (Model._pa == null)
            Model.initialize();
        boolean modelNameConflictExists = false;
        BasicList bl = null;

        try {
            // deployVersion is parsed here, and a non-numeric value throws NumberFormatException,
            // which the SQLException catch does not handle.
            bl = Model._pa.getProcessModelDetails(modelId, Integer.parseInt(deployVersion));
            String name = null;

            // The label of the given deployment is used to find every definition sharing that
            // name; if there is no row the name stays null and is passed on as is.
            if (bl != null && bl.getRowCount() > 0 && bl.next()) {
                Object row[] = bl.getRow();
                name = (String) row[bl.getIndex("PROCESSLABEL")];
            }

            bl = Model._pa.getModelDefsByName(name, null);

            String baseId = null;
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object row[] = bl.getRow();
                    String id = (String) row[bl.getIndex("PROCESSKEY")];

                    // The first non-null id becomes baseId. A later id sets the conflict flag when
                    // it equals modelId ignoring case but differs from baseId ignoring case, e.g.
                    // ids "p/one" then "p/two" with modelId "p/two".
                    if ((baseId == null) && id != null) {
                        baseId = id;
                    } else if (id != null && !"".equals(id.trim()) && id.equalsIgnoreCase(modelId) && !baseId.equalsIgnoreCase(id)) {
                        modelNameConflictExists = true;
                    }
                }
                // After a conflict the list is scanned again, and true is returned at the first
                // row whose id differs exactly from modelId and has TRACKINGENABLED 1.
                if (modelNameConflictExists) {
                    bl.beforeFirst();
                    while (bl.next()) {
                        Object row[] = bl.getRow();
                        String id = (String) row[bl.getIndex("PROCESSKEY")];
                        boolean analysisEnabled = ((Integer) row[bl.getIndex("TRACKINGENABLED")]).intValue() == 1 ? true : false;
                        if (!(modelId.equals(id)) && analysisEnabled) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            Debug.logError(30, 119, e.toString());
            throw new MonitorException(e, PkgUtil.msg(30, e.toString()));
        }
    }

    public static boolean getRunningProcessInstances(String modelId, int deploymentVersion) {
        String modelVersion;
        boolean hasRunningProcessInstances = false;
        BasicList bl = null;
        try {
            // Any failure gives false: SQL errors are printed and a MonitorException from the
            // version lookup is ignored.
            modelVersion = getProcessModelVersion(modelId, deploymentVersion);

            bl = Model._pa.getRunningProcessInstances(modelId, modelVersion);

            // One or more rows for the model version counts as having running instances.
            if (bl.getRowCount() > 0) {
                hasRunningProcessInstances = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (MonitorException e) {
        }

        return hasRunningProcessInstances;
    }
    
    

    public static void UpdateProcessModelThreshold(String modelId, int deploymentVersion, int thresholdNumber) throws MonitorException {
    	
    		// Runs without initialize(), against MonitorDbUtil's data source.
    		StringQuery q = new StringQuery("UPDATE WMPROCESSDEFINITION SET THRESHOLD_NUMBER = ? WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?");
    		
        	Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
            PreparedStatement ps = null;
            int i;
    		try 
    		{
    			
    			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
    			ps.setInt(1,thresholdNumber);
    			ps.setString(2,modelId);
    			ps.setInt(3,deploymentVersion);
    			// Auto-commit is turned off so the update is committed only when exactly one row
    			// changed; zero or several changed rows are rolled back.
    			ps.getConnection().setAutoCommit(false);
    			i = ps.executeUpdate();
    			if(i == 1)
    			{
    				 if(ps.getConnection() != null)
    				 {
    					  ps.getConnection().commit(); 
    				 }
    			}
    			else
    			{
    				ps.getConnection().rollback();
    			}
    			Debug.logDebugPlus(4, 0, 120, "Update Count = " + i);
    		} 
    		catch (SQLException e) 
    		{
    			Debug.logError(910, 119, e.toString());
                Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
                throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
    		}
    		finally 
    		{
    			try 
    			{
    				if (ps != null)
    				{
    					ps.close();
    				}
    			} 
    			catch (SQLException e) 
    			{
    				Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
    			}
    		}
    }
    
    
    private static String getTaskOrCaseId(String comp) {
    	String taskID  = null;
  	    // Strips a "TASKID||" or "CASEID||" prefix, e.g. "TASKID||abc" gives "abc"; any other
  	    // value gives null.
  	    if(comp.startsWith("TASKID||")){
  	    	
		   taskID = comp.substring("TASKID||".length());
  	    }
  	    else if(comp.startsWith("CASEID||")){
		   
		   taskID = comp.substring("CASEID||".length());
  	    }
  	    return taskID;
    }
    
    /**
     * Maps each process key to the task or case ids of its steps. A process that has no component
     * on a row is given an empty list when it has none yet.
     */
    public static Map<String,List<String>>	getProcessModelTasksByProcess() throws MonitorException{
    	HashMap<String,List<String>> processMap = new HashMap<String,List<String>>();
    	// The query returns task and case steps, subprocess call steps without a component, and
    	// every step of a process that is itself used as a subprocess.
    	StringQuery q = new StringQuery("SELECT PROCESSKEY,COMPONENT,SUBPROCESSKEY FROM WMSTEPDEFINITION WHERE (COMPONENT IS NOT NULL AND (COMPONENT LIKE 'TASKID%' OR COMPONENT LIKE 'CASEID%')) OR (COMPONENT IS NULL AND SUBPROCESSKEY IS NOT NULL) OR (PROCESSKEY  in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION )) GROUP BY PROCESSKEY,COMPONENT,SUBPROCESSKEY");
    	Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
        PreparedStatement ps = null;
        ResultSet rs = null;
    	try 
		{
    		
    		ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
    		rs = MonitorDbUtil.getResultSet(ps);
    		while(rs.next()){
    			
    			String processKey = rs.getString("PROCESSKEY");
    			String comp = rs.getString("COMPONENT");
    			// A component without either prefix still adds a null entry to that process's
    			// list.
    			if(comp != null){

    	  	    	String taskID = getTaskOrCaseId(comp);
    				if(processMap.containsKey(processKey)){
    					List<String> list = processMap.get(processKey);
    					list.add(taskID);
    				}else{
    					List<String> l = new ArrayList<String>();
    					l.add(taskID);
    					processMap.put(processKey, l);
    				}	
    			}else if(!processMap.containsKey(processKey)){
    					List<String> l = new ArrayList<String>();
    					processMap.put(processKey, l);
    			}
    		}	
		}
		catch (SQLException e) 
		{
			Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
		}
		finally 
		{
			try 
			{
				if (ps != null)
				{
					ps.close();
				}
			} 
			catch (SQLException e) 
			{
				Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
			}
		}
    	return processMap;
    	
    }
    
    
    public static HashMap<String,ProcessTaskModel> getProcessModelTasksByProcess(int startIndex,int endIndex) throws MonitorException{
    	return getProcessModelTasksByProcess(startIndex, endIndex, null);
    }

    public static HashMap<String, ProcessTaskModel> getProcessModelTasksByProcess(int startIndex, int endIndex, String keyword)
            throws MonitorException {
		
    	// Results are keyed by process key, one ProcessTaskModel per key in the requested range.
    	HashMap<String, ProcessTaskModel> processMap = new HashMap();
        StringQuery q = null;
	
		// Database type 5 at version 5 numbers rows with a session variable; other databases use
		// DENSE_RANK over PROCESSKEY, so there startIndex and endIndex count processes rather than
		// rows, e.g. 1 to 10 returns every row of the first ten keys.
		if(MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
		{
        // Without a keyword the query covers steps of enabled, latest-deployment models that have
        // no component, plus every step of a process used as a subprocess. With a keyword it keeps
        // only TASKID steps of models whose key contains the keyword.
        q = new StringQuery(keyword == null? 
        	"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY,(@rownum := 0) " +
        	" FROM" + 
        	" (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY, " +
        	" (@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER" +
        	" FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT, T2.SUBPROCESSKEY" + 		
        	" FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" +
        	" WHERE T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " + 
        	" AND T1.PROCESSKEY=T2.PROCESSKEY AND ((T2.COMPONENT IS NULL AND " +
        	" T2.SUBPROCESSKEY IS " +
        	" NULL ) OR(T2.COMPONENT IS NULL AND T2.SUBPROCESSKEY IS NOT NULL) OR(T2.PROCESSKEY " +
        	" in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION ))) AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
        	"ORDER BY PROCESSKEY)TRUEDATA) MAIN " + 
        	" WHERE ROWNUMBER BETWEEN ? AND ?" +
        	" ORDER BY ROWNUMBER"
        	: "SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0) " + 
        	" FROM" +
        	" (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
        	"(@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER" +
        	" FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT" + 		
        	" FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" + 	
        	" WHERE T1.PROCESSKEY LIKE ? AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
        	" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY) ORDER BY PROCESSKEY )"+
        	"TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		q = new StringQuery(keyword == null? 
        	"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY " +
        " FROM " + 
        "(SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,SUBPROCESSKEY," + 
        " DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER" +
        " FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT, T2.SUBPROCESSKEY" +
        " FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" + 
        " WHERE T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
        " AND T1.PROCESSKEY=T2.PROCESSKEY AND ((T2.COMPONENT IS NULL AND " +
        " T2.SUBPROCESSKEY IS " +
        " NULL ) OR(T2.COMPONENT IS NULL AND T2.SUBPROCESSKEY IS NOT NULL) OR(T2.PROCESSKEY " +
        " in (SELECT SUBPROCESSKEY FROM WMSTEPDEFINITION ))) AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY))"+
        "TRUEDATA)" + 
        " MAIN" + 
        " WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER"
        : "SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION " + 
        " FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," + 
        "DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER" + 
        " FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT" + 
        " FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2" +
        " WHERE T1.PROCESSKEY LIKE ? AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " + 
        " AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
        ")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
        Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());

            if (keyword == null) {
                ps.setInt(1, startIndex);
                ps.setInt(2, endIndex);
            } else {
                // The keyword is wrapped in % wildcards and bound as parameter 1, moving the range
                // to parameters 2 and 3, e.g. "order" becomes "%order%".
                ps.setString(1, "%" + keyword + "%");
                ps.setInt(2, startIndex);
                ps.setInt(3, endIndex);
            }

            rs = MonitorDbUtil.getResultSet(ps);
            while (rs.next()) {
                String processKey = rs.getString("PROCESSKEY");
                String comp = rs.getString("COMPONENT");
                String modelVersion = rs.getString("MODELVERSION");
                String description = rs.getString("DESCRIPTION");
                // Rows with a null component add no task id.
                String taskID= comp == null ? null :getTaskOrCaseId(comp);
                // Only the query without a keyword selects SUBPROCESSKEY.
                String referenceProcessKey= keyword == null ? rs.getString("SUBPROCESSKEY") : null;
                // processName is the text after the first "/", or the whole key when it has none,
                // e.g. "proj/order" gives "order".
                String processName = processKey.substring(processKey.indexOf('/') + 1);

                // Model version and description come from the first row seen for a key; later rows
                // only add task ids and reference keys.
                if (processMap.containsKey(processKey)) {
					ProcessTaskModel model = processMap.get(processKey);
                    if(taskID != null)
					   model.addTaskTypeID(taskID);
                    
				    if(referenceProcessKey != null)
						model.addReferenceProcessKey(referenceProcessKey);
                    
                } else {
					ProcessTaskModel model = new ProcessTaskModel();
                    if(taskID != null)
					   model.addTaskTypeID(taskID);
					if(referenceProcessKey != null)
						model.addReferenceProcessKey(referenceProcessKey);
					model.setProcessKey(processKey);
                    model.setProcessName(processName);
					model.setModelVersion(modelVersion);
                    model.setDescription(description);
                    processMap.put(processKey, model);
                }
            }

        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil
                    .msg(910, e.toString()));
        } finally {
            try {
                ps.close();
            } catch (SQLException e) {
                Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
            }
        }

        return processMap;
    }
	
    public static HashMap<String, ProcessTaskModel> getProcessModelTasksByProcessPinned(String[] pinnedProcessKeys, boolean include, int startIndex, int endIndex) throws MonitorException {
    	
	    HashMap<String, ProcessTaskModel> processMap = new HashMap();
		
        // One "?" is built per pinned key, e.g. three keys give "?,?,?".
        int parameterCount = pinnedProcessKeys.length;
        StringBuilder parameterMask = new StringBuilder();
        for (int i = 0; i < parameterCount; i++) {
            parameterMask.append("?");
            if (i + 1 < parameterCount) {
                parameterMask.append(",");
            }
        }
		
		StringQuery q=null;
        if(MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
		{
		
		// include chooses IN or NOT IN over the pinned keys; either way only TASKID steps of
		// enabled, latest-deployment models are returned.
		if(include)
		{
		q = new StringQuery(
		" SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0)  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		" (@rownum := ifnull(@rownum, 0) + 1) AS " + 
		" ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1," +
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY IN (" + parameterMask +" ) AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " +  
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
		"ORDER BY PROCESSKEY"
		+ ")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		q = new StringQuery(
		"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,(@rownum := 0)   FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		"(@rownum := ifnull(@rownum, 0) + 1) AS ROWNUMBER " +
		"FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1,WMSTEPDEFINITION T2 " +
		"WHERE T1.PROCESSKEY NOT IN (" + parameterMask +") AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
		"ORDER BY PROCESSKEY" +
		")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		}
		else
		{
		
		// Other databases use DENSE_RANK here as well, so the range counts process keys rather
		// than rows.
		if(include)
		{
		q = new StringQuery(
		" SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION,"+
		"DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1,"+
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY IN (" + parameterMask +" ) AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION " +  
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)" +
		")TRUEDATA)"+
		" MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		else
		{
		q = new StringQuery(
		"SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION  FROM (SELECT PROCESSKEY,MODELVERSION,COMPONENT,DESCRIPTION," +
		"DENSE_RANK() OVER (ORDER BY PROCESSKEY) ROWNUMBER FROM (SELECT DISTINCT T1.PROCESSKEY,T2.MODELVERSION,T1.DESCRIPTION,T2.COMPONENT FROM WMPROCESSDEFINITION T1," +
		"WMSTEPDEFINITION T2 WHERE T1.PROCESSKEY NOT IN (" + parameterMask +") AND T1.ENABLED=1 AND T1.MODELVERSION=T2.MODELVERSION "+
		" AND T1.PROCESSKEY=T2.PROCESSKEY AND T2.COMPONENT IS NOT NULL AND T2.COMPONENT LIKE 'TASKID%' AND T1.DEPLOYMENTVERSION=(SELECT MAX(T3.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T3 WHERE T1.PROCESSKEY=T3.PROCESSKEY)"+
		")TRUEDATA) MAIN WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER");
		}
		}
		
		Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");


        // try-with-resources closes the statement, and the inner one the result set, once reading
        // ends.
        try (PreparedStatement ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString())) {
            for (int i = 0; i < parameterCount; i++) {
                ps.setString(i + 1, pinnedProcessKeys[i]);
            }

			// The range follows the key placeholders, e.g. with three keys startIndex is parameter
			// 4 and endIndex parameter 5.
			ps.setInt(parameterCount + 1, startIndex);
            ps.setInt(parameterCount + 2, endIndex);

            try (ResultSet rs = MonitorDbUtil.getResultSet(ps)) {
				while (rs.next()) {
					String processKey = rs.getString("PROCESSKEY");
					String comp = rs.getString("COMPONENT");
					String modelVersion = rs.getString("MODELVERSION");
					String description = rs.getString("DESCRIPTION");
					// The query keeps only non-null TASKID components, so comp is non-null here.
					String taskID= getTaskOrCaseId(comp);
					String processName = processKey.substring(processKey.indexOf('/') + 1);

					if (processMap.containsKey(processKey)) {
						ProcessTaskModel model = processMap.get(processKey);
						model.addTaskTypeID(taskID);
					} 
					else {
						ProcessTaskModel model = new ProcessTaskModel();
						model.addTaskTypeID(taskID);
						model.setProcessKey(processKey);
						model.setModelVersion(modelVersion);
						model.setProcessName(processName);
						model.setDescription(description);
						processMap.put(processKey, model);
					}
				}
			}
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil
                    .msg(910, e.toString()));
        } 

        return processMap;
    }

    public static final void publishStageDefinitionChangeEvent(String modelId,
            String modelName, String modelVersion) throws ServiceException {
        try {
            IData doc = createStageDefinitionChangeDoc(modelId, modelName,
                    modelVersion);

            // The change document becomes the event body with evt:Type in the header, and is sent
            // through pub.event.routing send together with the document type name.
            String eventTypeName = "{http://namespaces.softwareag.com/EDA/WebM/Process/1.0}ProcessStageDefinitionsChange";
            String documentTypeName = "EventTypes.WebM._1_0:ProcessStageDefinitionsChange";

            IData headerIData = IDataFactory.create();
            IDataCursor cursor = headerIData.getCursor();
            IDataUtil.put(cursor, "evt:Type", eventTypeName);
            cursor.destroy();

            IData eventIData = IDataFactory.create();
            cursor = eventIData.getCursor();
            IDataUtil.put(cursor, "evt:Header", headerIData);
            IDataUtil.put(cursor, "evt:Body", doc);
            cursor.destroy();

            IData data = IDataFactory.create();
            cursor = data.getCursor();
            IDataUtil.put(cursor, "documentTypeName", documentTypeName);
            IDataUtil.put(cursor, "event", eventIData);
            cursor.destroy();

            com.wm.app.b2b.server.Service.doInvoke("pub.event.routing", "send", data);

        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug
                    .stackTraceToString(e));
            // Failures are logged and passed to MonitorUtil.rethrow with the class and method
            // names.
            MonitorUtil.rethrow(e, "Model", "publishStageDefinitionChangeEvent");
        }
    }

    public static final void publishStageDefinitionChangeEvent(IData pipeline)
            throws ServiceException {
        try {

            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            String modelVersion = ValuesEmulator.getString(pipeline,
                    "modelVersion");
            int deploymentVersion = ValuesEmulator.getInt(pipeline,
                    "deploymentVersion");

            // The display name is read from the container for the given deployment version before
            // publishing.
            String modelName = getProcessModelName(modelId, deploymentVersion);
            publishStageDefinitionChangeEvent(modelId, modelName, modelVersion);

        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug
                    .stackTraceToString(e));
            MonitorUtil.rethrow(e, "Model", "publishStageDefinitionChangeEvent");
        }
    }

    private static IData createStageDefinitionChangeDoc(String mid,
            String modelLabel, String modelVersion) {
        IData data = IDataFactory.create();
        IDataCursor dataCur = data.getCursor();
        // Nesting is ProcessStageDefinitionsChange, then ProcessModel, then ID, DisplayName and
        // Version.
        IDataUtil.put(dataCur, "ns:ID", mid);

        // DisplayName is left out when the label is null; ID and Version are always put.
        if (modelLabel != null) {
            IDataUtil.put(dataCur, "ns:DisplayName", modelLabel);
        }

        IDataUtil.put(dataCur, "ns:Version", modelVersion);
        dataCur.destroy();
        IData processModelIData = IDataFactory.create();
        dataCur = processModelIData.getCursor();
        IDataUtil.put(dataCur, "ns:ProcessModel", data);
        dataCur.destroy();

        IData changeIData = IDataFactory.create();
        dataCur = changeIData.getCursor();
        IDataUtil.put(dataCur, "ns:ProcessStageDefinitionsChange",
                processModelIData);

        return changeIData;
    }

	public static IData[] getStepDefFromDB(String modelId, String modelVersion, String deployVersion)
                    throws MonitorException
	{
		try {
        	// Delegates to com.wm.imonitor.app.Model, a different class with the same simple name,
        	// and returns its rows as an IData array, or null when it gives no Table.
        	Table list = com.wm.imonitor.app.Model.getStepDefFromDB(modelId,modelVersion, deployVersion);
			if (list == null) {
				return null;
			}
			return list.getItems();
		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119,
					Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil
					.msg(910, e.toString()));
		}
	}
}
