package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.process.model.container.ProcessContainer;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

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
        // The checks are not synchronized. Two threads that both find a field null can each create
        // an instance, and the last assignment wins.
        if (_pa == null) {
            _pa = new ProcessAccess();
        }
        // _pc is only assigned if addDataSource and loadProcess throw nothing. A failed load
        // leaves _pc null, so the next call retries the whole setup.
        if (_pc == null) {
            try {
                // The audit data source must be registered before loadProcess. Any exception here
                // is logged and rethrown as MonitorException.
                _pc = new ProcessContainer();
                _pc.getDataSourceManager().addDataSource("audit_meta", new ISDataSource("ProcessAudit"));
                _pc.loadProcess();
            } catch (Exception e) {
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
        // initialize() also creates _pa if it is still null. A caller that uses _pa after getCOM()
        // can rely on it being set.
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
            // Every public entry point calls initialize() first, because _pa and _pc are static
            // and start out null. Only the exception's text is carried into the MonitorException,
            // not its cause.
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
            // A version of 0 or below means no specific version, so the version-less query is
            // used. The same rule holds wherever version is tested in this class.
            if (version > 0) {
                bl = _pa.getModelStats(modelID, version, locale);
            } else {
                bl = _pa.getModelStats(modelID, locale);
            }
            Debug.logDebugPlus(4, 117, 119, modelID, bl);
            // Stats rows exist only when the model has instances. When there are none, the else
            // branch still fills in the model details, just without counts.
            if ((bl != null) && (bl.getRowCount() > 0)) {
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    // STATUS is matched against single values. Any status code not listed here is
                    // skipped without an error, so its count never appears in the result.
                    int status = ((Integer) row[bl.getIndex("STATUS")]).intValue();
                    // Counts are stored as strings, which is why toString() is called. A null
                    // COUNT_COLUMN value would throw here and end in the catch below.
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
                // If stats exist but no detail row is found, the result holds only the counts, and
                // no "message" is set. This differs from the branch without stats.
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
                    // ENABLED and INSTANCELOGGING are converted to strings. The other columns are
                    // stored as the raw objects returned by the query.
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
                    message = PkgUtil.lbl("pm.cannotFindProcessModel", modelID);
                    ValuesEmulator.put(model, "message", message);
                }
            }
            return model;
        } catch (Exception e) {
            // The "message" put below only changes the local model. That IData is never returned
            // on this path, and the message reaches the caller only inside the exception.
            Debug.logError(20, 119, e.toString());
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
                // An image map is built only for a positive version and only for users with
                // viewSubprocess. Otherwise imageMap stays null and is passed on as null.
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
                // Users without viewSVG are served type 1 images through the type-filtered query.
                // Users with viewSVG get whatever type is stored.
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

                // Only the first row is used. If there is no row, imageData is returned without
                // any keys.
                if ((bl != null) && bl.next()) {
                    Object[] row = bl.getRow();
                    byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();

                    // Stored type 2 is saved as SVG with the image map. Any other type is saved as
                    // a JPG first.
                    if (type == 2) {
                        svgURL = ImageUtil.saveSVGModelImage(imageStream, imageMap);
                        ValuesEmulator.put(imageData, "imageURL", svgURL);
                        ValuesEmulator.put(imageData, "type", type);
                        Debug.logDebugPlus(4, 66, 119, svgURL);
                    } else {
                        // saveJPGImage(imageStream) —>  imageURL
                        jpgURL = ImageUtil.saveJPGImage(imageStream);
                        // Only a JPG result carries the image map as a separate "imageMap" entry,
                        // and then "type" is 1. For viewSVG users the JPG is wrapped by
                        // saveJPGModelImage and reported as type 2.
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
                    ValuesEmulator.put(imageData, "height", height);
                    ValuesEmulator.put(imageData, "width", width);
                }
            } // model image
            else {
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
                // An empty string, null or "0" as nodeID all select the whole model.
                // generateModelImage treats an empty nodeID as a node ID.
                Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                // get model image
                if (requestedType != -1) {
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

                // bl is not null-checked here. A null result from ProcessAccess throws a
                // NullPointerException, which the catch below reports as an image error.
                if (bl.next()) {
                    Object[] row = bl.getRow();
                    imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
                    type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                    width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
                    height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
                    // DEPLOYMENTVERSION must be present in the row. If no row is found,
                    // deployVersion keeps its default of 1, while width, height and type stay -1.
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
            // All keys are always set. Callers detect a missing image by a null imageStream, or by
            // type, width and height being -1.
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

    /**
     * modelVersion is passed as a string and deployVersion as an int, both straight to the query
     * with no check of their own.
     */
    public static IData getModelVersionImage(String modelId, String modelVersion, int deployVersion, int imgType) throws MonitorException {
        // initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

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
            // Only the first matching row is read. With no row, the -1 defaults and a null stream
            // are returned.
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
            BasicList bl = _pa.getProcessModelLabel();
            // This keeps only the PROCESSKEY values allowed by the user's modelFilter setting. The
            // filter runs on the list before the Table is built, so filtered-out rows never reach
            // the caller.
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

            Debug.logDebugPlus(4, 118, 119, bl);

            // The Table copies the list's column layout, so callers index rows by the same fields
            // as the query.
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
            // Here the filtering is done by the query itself using userName and criteriaFilter,
            // not by BasicList.filter.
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
            // When filter is false, every model ID is returned no matter which entity is named.
            if (filter) {
                bl.filter("PROCESSKEY", Permissions.getFilterAllowance(entityType, entityName, "modelFilter"));
            }
            Vector<String> v = new Vector<String>();
            while (bl.next()) {
                // The model ID is taken from the first column of each row.
                v.add((String) bl.getRow()[0]);
            }
            return v;
        } catch (SQLException e) {
            Debug.logCritical(252, 119, e.toString());
            throw new MonitorException(e, PkgUtil.msg(252, e.toString()));
        }
    }
}
