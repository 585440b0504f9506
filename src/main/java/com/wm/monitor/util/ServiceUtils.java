package com.wm.monitor.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.monitor.common.util.MonitorUtil;

/**
 * 
 * This utility class is designed to provide a number of static methods to
 * assist in the development of pub flow services.
 * 
 *  
 */

public final class ServiceUtils {
    /**
     * Class name passed to MonitorUtil.rethrow to label where the error came from.
     */
    public static final String PATH = "com.wm.monitor.util.ServiceUtils";

    // no instances
    private ServiceUtils() {
    }

    //
    // Request/Response pipeline methods
    //

    /**
     * Extract a named parameter value from a pipeline that must be present,
     * as a String.
     * 
     * @param pipe
     *                     The pipeline to search.
     * @param key
     *                     The name of the element to retrieve.
     * @return The string form of the element which was found in the pipeline.
     * @exception com.wm.app.b2b.server.ServiceException
     *                                     if no element is found in the
     *                                     pipeline with the given name.
     */
    public static String getRequiredParam(IData pipe, String key)
            throws ServiceException {
        // Throws NullPointerException if rethrow returns instead of throwing, because
        // getRequiredObject then returns null.
        return getRequiredObject(pipe, key).toString();
    }

    /**
     * Extract a named value from a pipeline that must be present. An
     * exception is raised if the pipeline is null, the named object is not
     * found or its value is null.
     * 
     * @param pipe
     *                     The pipeline to search.
     * @param key
     *                     The name of the element to retrieve.
     * @return The object which was found in the pipeline.
     * @exception com.wm.app.b2b.server.ServiceException
     *                                     if no element is found in the
     *                                     pipeline with the given name or if
     *                                     the value stored is null.
     */
    public static Object getRequiredObject(IData pipe, String key)
            throws ServiceException {
        // A null pipeline and a missing or null value all lead to the same ServiceException.
        if (pipe != null) {
            IDataCursor pipeCursor = pipe.getCursor();
            Object obj = IDataUtil.get(pipeCursor, key);
            // The cursor is destroyed before the null check so it is released on both paths.
            pipeCursor.destroy();

            if (obj != null)
                return obj;
        }

        MonitorUtil.rethrow(new ServiceException(), ServiceUtils.PATH,
                "getRequiredObject");
        return null; // rethrow is expected to throw; this satisfies the compiler
    }

}
