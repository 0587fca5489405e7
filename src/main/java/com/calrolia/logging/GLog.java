package com.calrolia.logging;

import java.util.List;

/**
 * Generic class providing global log info
 * 
 */
public class GLog {

    /**
     * This log is separate from CLSLogHolder's; each must be set for its callers to log.
     */
    private static CLSLog log = null;

    /**
     * @return The associated <code>CLSLog</code>, or null if none is set
     */
    public static CLSLog getLog() {
        return log;
    }

    /**
     * @param l <code>CLSLog</code> instance to associate
     */
    public static void setLog(final CLSLog l) {
        // Passing null makes every GLog call return silently.
        log = l;
    }

    /**
     * Logs a formatted diagnostic message to the log
     * 
     * @param fmt Format of the diag message (supports formatting)
     * @param args Optional formatting arguments
     */
    public static void logDiag(final String fmt, final Object... args) {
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
    public static void logDiag(final String header, final List<String> text) {
        if (null != log) {
            log.logDiag(header);
            // text must not be null once a log is set. Each line is its own DIAG entry with no
            // args, so '%' is kept as is, and "---" ends the block.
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
    public static void logInfo(final String fmt, final Object... args) {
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
    public static void logTrace(final String fmt, final Object... args) {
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
    protected static void logTrace(final Throwable cause, final String fmt, final Object... args) {
        // Only subclasses and this package can reach this trace variant with a cause.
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
    public static void logDump(final String fmt, final Object... args) {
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
    public static void logWarn(final String fmt, final Object... args) {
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
    public static void logError(final String fmt, final Object... args) {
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
    public static void logError(final Throwable cause, final String fmt, final Object... args) {
        if (null != log) {
            log.logError(cause, fmt, args);
        }
    }

    /**
     * Enables a logging level for the log stream
     * 
     * @param levels <code>CLSLogLevel</code> indicating the level to enable
     */
    protected static void enableLogging(final CLSLogLevel levels) {
        if (null != log) {
            log.enableLogging(levels);
        }
    }

    /**
     * Disables a logging level for the log stream
     * 
     * @param levels <code>CLSLogLevel</code> indicating the level to disable
     */
    protected static void disableLogging(final CLSLogLevel levels) {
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
    protected static boolean isTraceLevelSet(final long traceLevel) {
        // Without a log, every flag reads as unset.
        return (null == log) ? false : log.isTraceLevelSet(traceLevel);
    }
}
