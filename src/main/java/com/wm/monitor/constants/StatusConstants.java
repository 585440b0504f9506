package com.wm.monitor.constants;

/**
 * Interface for holding the numeric process instance status codes
 * used in wm.monitor.
 * 
 */
public interface StatusConstants {
    /**
     * Codes form a contiguous range from 101 to 109.
     */
    public static final int RUNNING = 101;
    public static final int COMPLETED = 102;
    public static final int CANCELED = 103;
    public static final int TERMINATED = 104;
    public static final int SUSPENDED = 105;
    public static final int NEEDSATTENTION = 106;
    public static final int INTERRUPTED = 107;
    public static final int FAILED = 108;
	public static final int PAUSED = 109;
}
