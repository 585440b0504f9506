package com.wm.monitor.constants;

/**
 * The server ACLs that give access to the package, each with the access key the REST client
 * knows it by: the lower the key, the more the user may do.
 */
public enum AclConstants {
    /**
     * The keys run 1 to 3 in the order of the constants, most access first. A new ACL needs a key
     * that keeps that order.
     */
    ADMINISTRATORS("Administrators", 1),
    MONITOR_ADMINISTRATORS("MonitorAdministrators", 2),
    MONITOR_USERS("MonitorUsers", 3);

    private final String stringValue;
    private final int intValue;

    private AclConstants(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    /** The name of the ACL on the server. */
    public String getStringValue() {
        return stringValue;
    }

    /** The access key. */
    public int getIntValue() {
        return intValue;
    }
}
