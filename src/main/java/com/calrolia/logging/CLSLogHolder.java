package com.calrolia.logging;

import java.util.List;

/**
 * Generic class providing global log info
 * 
 */
public abstract class CLSLogHolder {

    /**
     * This field is static, so one log is shared by every holder in the JVM. It is separate from
     * GLog's log.
     */
    private static CLSLog log;

    /**
     * Associates the given log with all holders
     * 
     * @param log The <code>CLSLog</code>
     */
    public CLSLogHolder(CLSLog log) {
        // Constructing with a log replaces it for all holders; passing null silences them all.
        CLSLogHolder.log = log;
    }

    /**
     * Creates a holder without changing the associated log
     */
    public CLSLogHolder() {

    }

    /**
     * @return The associated <code>CLSLog</code>, or null if none is set
     */
    public CLSLog getLog() {
        // This returns the shared static log, the same for every holder instance.
        return log;
    }

    /**
     * @param l <code>CLSLog</code> instance to associate
     */
    public static void setLog(CLSLog l) {
        log = l;
    }

    /**
     * Logs a formatted diagnostic message to the log
     * 
     * @param fmt Format of the diag message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logDiag(final String fmt, final Object... args) {
        if (null != log) {
            log.logDiag(fmt, args);
        }
    }

    /**
     * Logs a formatted diagnostic message to the log for a string set
     * 
     * @param header Header for output message
     * @param text Multiline text for output
     */
    public final void logDiag(final String header, final List<String> text) {
        if (null != log) {
            log.logDiag(header);
            // text must not be null once a log is set. The header and each line are separate DIAG
            // entries with no args, so '%' is kept as is, and "---" closes the block.
            for (String line : text) {
                log.logDiag(line);
            }
            log.logDiag("---");
        }
    }

    /**
     * Logs a formatted information message to the log
     * 
     * @param fmt Format of the diag message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logInfo(final String fmt, final Object... args) {
        if (null != log) {
            log.logInfo(fmt, args);
        }
    }

    /**
     * Logs a formatted trace message to the log
     * 
     * @param fmt Format of the message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logTrace(final String fmt, final Object... args) {
        if (null != log) {
            log.logTrace(fmt, args);
        }
    }

    /**
     * Logs a formatted trace message to the log
     * 
     * @param cause Throwable that caused this trace message
     * @param fmt Format of the message (supports formatting)
     * @param args Optional formatting arguments
     */
    protected final void logTrace(final Throwable cause, final String fmt, final Object... args) {
        if (null != log) {
            log.logTrace(cause, fmt, args);
        }
    }

    /**
     * Logs a formatted dump message to the log
     * 
     * @param fmt Format of the dump message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logDump(final String fmt, final Object... args) {
        if (null != log) {
            log.logDump(fmt, args);
        }
    }

    /**
     * Logs a formatted warning message to the log
     * 
     * @param fmt Format of the warning message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logWarn(final String fmt, final Object... args) {
        if (null != log) {
            log.logWarn(fmt, args);
        }
    }

    /**
     * Logs a formatted error message to the log
     * 
     * @param fmt Format of the error message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logError(final String fmt, final Object... args) {
        if (null != log) {
            log.logError(fmt, args);
        }
    }

    /**
     * Logs a formatted error message to the log
     * 
     * @param cause Throwable that caused this log message
     * @param fmt Format of the error message (supports formatting)
     * @param args Optional formatting arguments
     */
    public final void logError(final Throwable cause, final String fmt, final Object... args) {
        if (null != log) {
            log.logError(cause, fmt, args);
        }
    }

    /**
     * Enables a logging level for the log stream
     * 
     * @param levels <code>CLSLogLevel</code> indicating the level to enable
     */
    protected void enableLogging(final CLSLogLevel levels) {
        if (null != log) {
            log.enableLogging(levels);
        }
    }

    /**
     * Disables a logging level for the log stream
     * 
     * @param levels <code>CLSLogLevel</code> indicating the level to disable
     */
    protected void disableLogging(final CLSLogLevel levels) {
        if (null != log) {
            log.disableLogging(levels);
        }
    }

    /**
     * Determines if the supplied tracelevel is set
     * 
     * @param traceLevel Trace level flag (CLSLog.LSLOG_*)
     * @return True, if the flag is set on the associated log
     */
    protected boolean isTraceLevelSet(final long traceLevel) {
        // Without a log, every flag reads as unset.
        return (null == log) ? false : log.isTraceLevelSet(traceLevel);
    }
}
