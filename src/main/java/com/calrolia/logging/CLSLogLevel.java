package com.calrolia.logging;

/**
 * Definitions for various log level flags supported by the LOG class
 * 
 */
public enum CLSLogLevel {

    /** exception messages */
    EXCEPT     ("Exception", "EXP", CLSLog.LSLOG_EXCEPT),

    /** error messages */
    ERROR      ("Error", "ERR", CLSLog.LSLOG_ERROR),

    /** warnings */
    WARN       ("Warning", "WRN", CLSLog.LSLOG_WARN),

    /** informationals */
    INFO       ("Info", "INF", CLSLog.LSLOG_INFO),

    /** general tracing */
    TRACE      ("Trace", "TRC", CLSLog.LSLOG_TRACE),

    /** generate diagnostic messages */
    DIAG       ("Diagnostic", "DIG", CLSLog.LSLOG_DIAG),

    /** message dumps */
    DUMP       ("Dump", "DMP", CLSLog.LSLOG_DUMP),

    /** standard output */
    STDOUT     ("Standard Output", "OUT", CLSLog.LSLOG_STDOUT);

    /** textual name for this level **/ 
    private final String displayName;

    /** text prefix for this level **/
    private final String prefixText;

    /** bitflag for this level **/
    private final long bitFlag;

    /**
     * Each flag is the matching LSLOG_* bit, so enableLogging and disableLogging change exactly
     * one bit. STDOUT switches the stdout echo rather than a severity.
     */
    private CLSLogLevel(final String name, final String text, final long flag) {
        this.displayName = name;
        this.prefixText  = text;
        this.bitFlag     = flag;
    }

    /**
     * Returns the name of this level, suitable for display
     * 
     * @return Short name for this level
     */
    public String getName() {
        return this.displayName;
    }

    /**
     * Returns the textual log-line prefix for this trace level
     * 
     * @return Prefix text to log for this level
     */
    public String getPrefix() {
        // formatMessage writes this after the timestamp, as in "ERR: ".
        return this.prefixText;
    }

    /**
     * Returns the bit flag for this level
     * 
     * @return Bitflag representing this level
     */
    public long getFlag() {
        // Same value as toBitFlag().
        return this.bitFlag;
    }

    /**
     * Returns the bit flag representation of this log level
     * 
     * @return Flag value for this level
     */
    public long toBitFlag() {
        return this.bitFlag;
    }

    /**
     * Resolves a loglevel from a trace level flag
     * 
     * @param flag Flag to resolve
     * @return Loglevel or null in nothing matches
     */
    public static CLSLogLevel getByFlag(int flag) {
        // The int argument is widened to long and must equal one flag exactly. A combined mask or
        // an unknown bit returns null.
        CLSLogLevel[] levels = CLSLogLevel.values();
        for(int i = 0; i < levels.length; i++) {
            if (levels[i].toBitFlag() == flag) {
                return levels[i];
            }
        }
        return null;
    }
}
