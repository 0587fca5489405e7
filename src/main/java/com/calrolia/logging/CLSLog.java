package com.calrolia.logging;

import com.calrolia.CLSDefines;
import com.calrolia.CLSProcess;
import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.CLSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

/**
* Calrolia logging class
*
*/
public class CLSLog {

    public static final long LSLOG_ENABLED      = CLSUtils.setBit(0); // logging is enabled

    public static final long LSLOG_ERROR        = CLSUtils.setBit(1); // log errors
    public static final long LSLOG_WARN         = CLSUtils.setBit(2); // log warnings
    public static final long LSLOG_EXCEPT       = CLSUtils.setBit(3); // log exceptions
    public static final long LSLOG_INFO         = CLSUtils.setBit(4); // log informationals
    public static final long LSLOG_TRACE        = CLSUtils.setBit(5); // log tracing
    public static final long LSLOG_DIAG         = CLSUtils.setBit(6); // log diagnostic messages
    public static final long LSLOG_DUMP         = CLSUtils.setBit(7); // log arbitrary dump messages

    /**
     * These flags shape line format and output, not which levels are written.
     */
    public static final long LSLOG_SHOW_PID     = CLSUtils.setBit(8); // show process ID in log message
    public static final long LSLOG_SHOW_TID     = CLSUtils.setBit(9); // show thread ID in log message
    public static final long LSLOG_STDOUT       = CLSUtils.setBit(10); // also print log messages to stdout
    public static final long LSLOG_THREAD_NAMES = CLSUtils.setBit(11); // show thread name in log message

    public static final long LSLOG_DISABLED = ~LSLOG_ENABLED;

    /**
     * EXCEPT and DUMP are off by default. setTraceLevel adds ENABLED and SHOW_TID on top of this
     * value.
     */
    public static final long LSLOG_DEFAULT = LSLOG_ENABLED | LSLOG_ERROR | LSLOG_WARN | LSLOG_INFO |
                                             LSLOG_TRACE | LSLOG_DIAG;

    public static final String DEFAULT_FILENAME = "calrolia.log";

    // maximum number of chars per log line
    public static final int MAX_LOG_LINE_LENGTH = 1024;

    // if the log gets bigger than this, archive it
    public static final long MAX_LOG_FILE_SIZE = 10 * CLSDefines.BYTES_PER_MEGABYTE; // 10 MB

    // jvm current process ID
    protected static final long JVM_PROCESS_ID = getJvmPID();

    // local lock
    protected final Object localLock = new Object();

    /** trace level flags */
    protected long traceLevel;

    // timestamp format specifier
    protected final DateFormat timestampFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");

    private boolean bOpen;

    /** when 'true', the log is in suspended, buffer-only mode */
    private boolean suspended = false;

    /** stores buffered log entries while the log is suspended */
    private final LinkedList<LogEntry> bufferedEntries = new LinkedList<LogEntry>();

    // path to filename;
    private String logFilename;

    // reference to the open log file
    private File logFile;

    // reference to the open log file stream
    private FileOutputStream fileOutput;
    private FileChannel fileChannel;

    // if the log file is bigger than this many bytes this file will be rotated to a archive
    private long maxFileSizeInBytes = MAX_LOG_FILE_SIZE;

    // when true the log is currently being rotated
    private boolean bRotatingLog = false;

    // chmod(1) formatted file permissions
    private String permissions = null;

    /**
     * Enumeration of available time zones for log messages.
     */
    public enum LogTimeZone {
        /**
         * toString gives display names; name() still returns "SYSTEM" or "UTC".
         */
        SYSTEM { @Override public String toString() { return "System"; }},
        UTC { @Override public String toString() { return "UTC"; }};
    }
    
    /**
     * The current time zone.
     */
    private LogTimeZone timeZone = LogTimeZone.SYSTEM;

    /**
    *
    *  Creates a new instance of log
    *
    */

    public CLSLog(final String filename, final long traceLevelFlags) throws IllegalArgumentException {
        setLogFilename(filename);
        setTraceLevel(traceLevelFlags);
    }

    /**
     *  Sets the log filename; it is used the next time the log is opened.
     *
     *  @param  filename
     *
     */
    public final void setLogFilename(final String filename) {
        // The new name is used at the next open(); an open log keeps writing to its current file.
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("filename is null or empty");
        }

        // save filename
        logFilename = filename;
    }

    /**
     * Set the maximum size for our log file. The log will be rotated if it grows larger
     * than this value
     *
     * @param  value
     */
    public void setMaxFileSize(final long value) {
        // The limit is compared with '>'. A value of 0 rotates whenever the file is non-empty, and
        // a negative value rotates before every write.
        maxFileSizeInBytes = value;
    }
    
    /**
     * Set the POSIX/UNIX file permissions to apply to the log file.
     * 
     * @param value file permission mask; must be a value chmod(1) can interpret
     */
    public void setPermissions(final String value) {
        // Applied with chmod only when the file is opened. Null or empty skips chmod.
        permissions = value;
    }
    
    public void setTimeZone(final LogTimeZone value) {
        timeZone = value;
        timestampFormatter.setTimeZone(value == LogTimeZone.UTC ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
    }
    
    public LogTimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Moves the current log to the next free numbered archive file and reopens the log
     *
     */
    protected boolean rotateLogFile() {
        // logInfo and logDiag below go through logMessage, which still sees the oversized file and
        // calls back in here. This flag makes that nested call return at once, so those two lines
        // are written at the end of the file being archived.
        if (bRotatingLog) {
            return true;
        }

        // flag rotating process, to avoid re-entering it
        bRotatingLog = true;

        // This stays true only when the rename and the reopen both succeed. A nested call during
        // rotation returns true without doing anything.
        boolean result = false;

        // serialize
        logInfo("Rotating log out");

        try {
            // our pivot and starting point to the log path
            final String logPath = logFile.getPath();

            // default to one
            int nextArchiveNumber = 1;

            // find the next free archive index
            File archiveFile = null;
            // This picks the lowest unused numeric suffix. With app.log.1 and app.log.3 present,
            // the archive becomes app.log.2.
            while ((archiveFile = new File(logPath + "." + nextArchiveNumber)).exists()) {
                ++nextArchiveNumber;
            }
            logDiag("New log archive: " + archiveFile.getAbsolutePath());

            // close the current log file
            if (close()) {
                // close() has already cleared bOpen, so open() below builds a fresh file at the
                // original path instead of reusing the old stream.
                try {
                    // replace with archive file
                    if (logFile.renameTo(archiveFile)) {
                        bRotatingLog = false;

                        // re-initialize log
                        result = open();

                        if (! result) {
                            System.err.println("Failed to re-open log after rotation");
                        }
                    } else {
                        // If the rename fails, the log stays closed, and later log calls return at
                        // their isOpen check until open() succeeds.
                        System.err.println("Failed to rename log while archiving");
                    }
                } catch (final Exception ex) {
                    logError(ex, "Failed to rotate log to archive: " + archiveFile);
                }
            }
        } catch (final Exception ex) {
            logError(ex, "Failed to rotate log");
        }

        // The flag is cleared on every path, including after exceptions, so a failed rotation is
        // tried again on the next oversized write.
        bRotatingLog = false;

        return result;
    }

    /**
    *  Returns true if logging for this instance is enabled (LSLOG_ENABLED flag set).
    *
    *  @return      True, if logging is enabled for this instance.
    *
    */
    public boolean isEnabled() {
        // setTraceLevel always ORs in LSLOG_ENABLED and no CLSLogLevel flag clears it, so within
        // this class this returns true.
        return isTraceLevelSet(LSLOG_ENABLED);
    }

    /**
     * Returns the currently bound trace level
     *
     * @return  Trace level flags currently in action
     */
    public long getTraceLevel() {
        return traceLevel;
    }

    /**
    *  Returns true if specified trace level is set for this instance.
    *
    *  @param  flag    Trace level flag (LSLOG_*)
    *
    *  @return         True, if logging is enabled for this instance.
    *
    */
    public boolean isTraceLevelSet(final long flag) {
        // Every bit of flag must be set; a combined mask passes only if all its bits are on.
        return (traceLevel & flag) == flag;
    }

    /**
     * Sets trace level for this instance. Please note that the
     * LSLOG_ENABLED and LSLOG_SHOW_TID flags are always ORed into this value.
     *
     * @param  traceLevelFlags  New trace level to set (LSLOG_*)
     */
    public final void setTraceLevel(final long traceLevelFlags) {
        // set internal trace level
        traceLevel = traceLevelFlags;

        // make sure thread ID is set
        if (! isTraceLevelSet(LSLOG_SHOW_TID)) {
            // SHOW_TID and ENABLED are forced on whatever flags are passed, including
            // LSLOG_DISABLED.
            traceLevel |= LSLOG_SHOW_TID;
        }

        // make sure logging is enabled
        if (! isTraceLevelSet(LSLOG_ENABLED)) {
            traceLevel |= LSLOG_ENABLED;
        }
    }

    /**
    *  Enables logging for specified log level
    *  @param  level   Log level to enable (ERROR,INFO,...)
    *
    */
    public void enableLogging(final CLSLogLevel level) {
        // add bitflag for requested level
        traceLevel |= level.toBitFlag();
    }

    /**
    *  Disables logging for specified log level
    *  @param  level   Log level to disable (ERROR,INFO,...)
    *
    */
    public void disableLogging(final CLSLogLevel level) {
        // remove bitflag for requested level
        traceLevel &= ~level.toBitFlag();
    }

    /**
     *  Flushes all buffered characters to disk
     */
    public void flush() {
        // The channel is null while the log is closed, as during a rotation on another thread.
        final FileChannel channel = this.fileChannel;
        if (channel == null) {
            return;
        }
        synchronized(this.localLock) {
            
            try {
                // This takes the same localLock and file lock as the write path, for the same
                // reason: two overlapping lock() calls from this JVM throw.
                FileLock lock = channel.lock();
                
                // force(false) writes file content to the device without forcing metadata.
                // IOException is ignored, so flush never reports failure.
                try {
                    channel.force(false);
                } finally {
                    lock.release();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     *  Formats the log message
     *
     * @param level             Severity level of this message
     * @param cause             Throwable causing this message
     * @param msg               Message to format and log
     * @param currentThread     Thread where this message originated
     * @param timestamp         Time at which this message was issued
     */
    protected String formatMessage(final CLSLogLevel level, final Throwable cause,
            final String msg, final Thread currentThread, final long timestamp) {

        final StringWriter strMessage = new StringWriter();
        final StringWriter strPidTid = new StringWriter();

        // whether we logged pid
        boolean loggedPid = false;

        // set here when pid used to set field length
        int padLength = 0;

        // add process ID if needed
        if (this.isTraceLevelSet(LSLOG_SHOW_PID) && JVM_PROCESS_ID != 0) {
            strPidTid.append(Long.toString(JVM_PROCESS_ID));
            loggedPid = true;

            // width of PID field
            padLength += 4;
        }

        // add thread Id if needed
        if (currentThread != null) {
            if (loggedPid) {
                // add field separator
                ++padLength;
                strPidTid.append("-");
            }
            
            // setTraceLevel always sets LSLOG_SHOW_TID and no CLSLogLevel flag maps to it, so
            // within this class this branch runs whenever a thread is given. The PID text is
            // written only from here or from the else branch below.
            if (this.isTraceLevelSet(LSLOG_SHOW_TID)) {
                padLength += 6;

                strPidTid.append(Long.toHexString(currentThread.getId()));
                strMessage.append(CLSStringUtils.padRight(strPidTid.toString(), padLength, ' '));
            }
            // The name goes in brackets after the ID field and only when it is non-empty.
            if (this.isTraceLevelSet(LSLOG_THREAD_NAMES) && !CLSStringUtils.isStringNullOrEmpty(currentThread.getName())) {
                strMessage.append('[');
                strMessage.append(currentThread.getName());
                strMessage.append("] ");
            }
        } else if (loggedPid) {
            // pid logged and no TID separator
            strMessage.append(CLSStringUtils.padRight(strPidTid.toString(), padLength, ' '));
        }

        
        // add timestamp; the formatter is shared by every thread that logs
        synchronized (this.timestampFormatter) {
            strMessage.append(this.timestampFormatter.format(new Date(timestamp)));
        }
        strMessage.append(' ');
        strMessage.append(level.getPrefix());
        strMessage.append(": ");

        // When there is a cause, its stack trace follows the text, on a line of its own unless
        // the text is null or empty, as with the EXCEPT entry of logError(cause, ...).
        final boolean hasText = !CLSStringUtils.isStringNullOrEmpty(msg);
        if (cause == null || hasText) {
            strMessage.append(msg);
        }
        if (cause != null) {
            if (hasText) {
                strMessage.append(CLSDefines.LINE_SEPARATOR);
            }
            PrintWriter pw = new PrintWriter(strMessage);
            cause.printStackTrace(pw);
            pw.flush();
        }

        String message = strMessage.toString();

        // The message is never empty here because the timestamp is always appended. A separator is
        // added only when the text doesn't already end in CR or LF; a printed stack trace already
        // ends in one.
        if (message.length() > 0) {
            char lastChar = message.charAt(message.length()-1);
            if (lastChar != '\r' && lastChar != '\n') {
                message += CLSDefines.LINE_SEPARATOR;
            }
        }

        return message;
    }

    /**
     * Returns the currently set filename for the log
     *
     * @return      The currently set logfile name
     */
    public String getLogFilename() {
        return this.logFilename;
    }
    
    /**
     * Returns a <code>java.io.File</code> reference to the logfile
     * 
     * @return      The logfile itself
     */
    public File getLogFile() {
        return this.logFile;
    }

    /**
     * Opens the log and returns 'true' if open was successful
     *
     * @param  productName   Name of product for opening part message
     * @param  versionName   Name of version for opening part message
     *
     * @return  True if open was successful
     */
    public boolean open(final String productName, final String versionName) {
        final boolean result = open();
        if (result) {
            logInfo("----- Starting " + productName + " version(" + versionName + ") -----");
        }
        return result;
    }

    /**
    *    Opens the log file, makes sure all logging prerequisites are met
    *    (e.g directories available)
    *
    */
    public boolean open() {
        // skip if log is not enabled
        if (! isEnabled()) {
            return false;
        }

        // only (re)open if we're not already open and ready to accept log calls
        if (!this.bOpen || (null == this.fileOutput)) {
            // mark us as closed until we're truly open
            this.bOpen = false;

            // attempt to open the log
            logFile = new File(this.logFilename);

            // if we didn't get an absolute path, assume the log is located in the app's install directory
            if (!logFile.isAbsolute()) {
                // Relative names resolve against CLSDefines.INSTALLATION_DIRECTORY, not the
                // working directory.
                logFile = new File(CLSDefines.INSTALLATION_DIRECTORY, this.logFilename);
            }

            // create any 'parent' directories needed
            try {
                File parentFile = logFile.getParentFile();
                if (parentFile != null) {
                    // The mkdirs result is ignored. If the directories can't be made, openFile
                    // fails and reports it.
                    parentFile.mkdirs();
                }
            } catch (SecurityException se) {
                System.err.println("Failed to create log path (" + this.logFile + "): " + se.getMessage());
                return false;
            }

            // start output by opening the file
            this.bOpen = openFile();

            if (!this.bOpen) {
                System.err.println("Failed to open log(" + this.logFile + ")");
                return false;
            }
        }

        // A "CalroliaLogStdOut" system property equal to "true", ignoring case, turns on stdout
        // echo at every successful open. open never turns it off.
        if (this.bOpen && (System.getProperty("CalroliaLogStdOut", "") // $NON-NLS-1$ // $NON-NLS-2$
        .equalsIgnoreCase("true"))) // $NON-NLS-1$
        {
            // enable stdout
            enableLogging(CLSLogLevel.STDOUT);
        }

        return this.bOpen;
    }

    /**
     * Opens our file output stream.
     * 
     * @return true if the open was successful; false otherwise
     */
    protected boolean openFile() {
        // get the permissions to apply to the log file
        if (! CLSStringUtils.isStringNullOrEmpty(this.permissions)) {
            // create the file if it doesn't exist
            if (!logFile.exists()){
                // chmod needs an existing file, so the file is created first when permissions are
                // set. A creation failure is only reported; the chmod and the open below still
                // run.
                try {
                    logFile.createNewFile();
                } catch (IOException ex) {
                    System.err.println("Failed to create log file ("+ this.logFile + "): " + ex.getMessage());
                }
            }
            // set permissions
            CLSProcess.tryExecAndWait(new String[]{"chmod", permissions, logFile.getAbsolutePath()}, null);
        }

        // open or create the log file
        try {
            // Append mode keeps earlier content, so a restart continues the same file.
            this.fileOutput = new FileOutputStream(this.logFile, true);
            this.fileChannel = fileOutput.getChannel();
            
            return true;
        } catch (final FileNotFoundException fnfe) {
            System.err.println("Unable to open log(" + this.logFile + "): " + fnfe.getMessage());
            // close() resets the stream and channel fields so a later open() starts from a clean
            // state.
            close();
            return false;
        } catch (final SecurityException se) {
            // please make sure the application has access to underlying file system
            System.err.println("IO error openning log(" + this.logFile + "): " + se.getMessage());

            // close out the open log
            close();
            return false;
        }
    }

    /**
    *  Closes the log file, disabling any attempts to write to the log
    * 
    *  @return  True, if the log was closed succesfully
    */
    public boolean close() {
        // if not open we have nothing to do
        if (null == this.logFile) {
            // just mark us as closed and return success
            this.bOpen = false;
            // A null logFile means open() never built the path. The fields are reset anyway so
            // isOpen() reports false.
            this.fileOutput = null;
            
            if (this.fileChannel != null) {
                try {
                    this.fileChannel.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            this.fileChannel = null;

            return true;
        }

        // mark us as closed
        this.bOpen = false;

        // bOpen is cleared before flushing, so log calls from other threads return early. Pending
        // data is forced to disk before the channel closes.
        try {
            // close out the output stream if it's open
            if (this.fileChannel != null) {
                flush();
                
                if (this.fileChannel != null) {
                    try {
                        this.fileChannel.close();
                    } catch (IOException e) {
                        // ignored
                    }
                    this.fileChannel = null;
                }
            }
            
            // An IOException from closing the stream makes close() return false.
            if (this.fileOutput != null) {
              this.fileOutput.close();
              this.fileOutput = null;
            }

            // no errors encountered
            return true;
        } catch (final IOException ioe) {
            System.err.println("Error closing logging file: " + ioe.getMessage());
        }

        // errors encountered
        return false;
    }

    /**
     * Returns whether or not the log is currently open and capable of receiving input.
     * 
     * @return   true if the log is open and ready to receive log events
     */
    public boolean isOpen() {
        return this.bOpen;
    }

    /**
     * Returns whether or not this logger is in suspended mode. When in this mode,
     * log messages are buffered for later logging.
     *
     * @return True when the log is in suspended mode and all log entries are buffered.
     */
    public synchronized boolean isSuspended() {
        return suspended;
    }

    /**
     * Suspends this logger so that all further log events are buffered until the logger
     * resumes. Once in suspended mode, no additional actions apply.
     */
    public synchronized void suspend() {
        if (suspended) {
            return;
        }

        suspended = true;
    }

    /**
     * Resumes this log from a suspended state. All buffered log entries are
     * written to output and the logger resumes normal operation.
     */
    public synchronized void resume() {
        // don't try to access buffered entries if log is not open
        if (! isOpen()) {
            // On a closed log, resume leaves the logger suspended with its buffer intact.
            return;
        }

        // if we're already resumed, do nothing
        if (! suspended) {
            return;
        }

        // suspended is cleared before the replay so that logMessage writes the entries instead of
        // buffering them again.
        suspended = false;

        // if no buffered log entries, we have nothing to do here
        if (bufferedEntries.isEmpty()) {
            return;
        }

        // flush all buffered entries to log
        while (! bufferedEntries.isEmpty()) {
            // Entries replay in the order they were logged. Level flags are not checked again, so
            // everything captured while suspended is written.
            final LogEntry entry = bufferedEntries.removeFirst();
            logMessage(entry.level, entry.cause, entry.message, entry.currentThread, entry.timestamp);
        }

        // make sure we flush to disk
        flush();
    }

    /**
     * Logs specified message to log, using the specified level.
     * Note that if this function is in suspended mode, no actual writing to
     * the log will take place. Instead, all entries are stored in a temporal
     * buffer, and written to disk on demand, when this logger is
     * resumed (via resume() function).
     *
     * @param level    Log level in which to store the specified message (goes into message prefix)
     * @param cause    Optional causing <code>Throwable</code>
     * @param format   Message format to log (not null)
     * @param args     Message arguments
     */
    public void logMessage(final CLSLogLevel level, final Throwable cause, final String format, final Object... args) {
        // The formatter prints in UTC when the time zone is set to UTC, else in the default zone.
        final long timeStamp = System.currentTimeMillis();
        // With no args, the format is logged verbatim and never passed to String.format, so "100%
        // done" is fine alone. With args, each literal '%' must be written as "%%".
        final String msg = ((args == null) || (args.length == 0)) ? format : String.format(format, args);
        logMessage(level, cause, msg, Thread.currentThread(), timeStamp);
    }

    /**
     * Core log writer that writes formatted messages to the log output stream.
     * 
     * @param level              Severity level of this message
     * @param cause              Optional causing <code>Throwable</code>
     * @param msg                The formatted message to log
     * @param currentThread      The thread that originated this message
     * @param timestamp          The time the message was issued (nearest millisecond)
     */
    protected void logMessage(final CLSLogLevel level, final Throwable cause,
            final String msg, final Thread currentThread, final long timestamp) {
        // exit early if we're not opened
        if (! this.isOpen()) {
            return;
        }

        // re-open the log file if we need to
        if (!this.logFile.exists()) {
            this.bOpen = this.openFile();
            if (!this.bOpen) {
                System.err.println("Failed to open log(" + this.logFile + ")");
                return;
            }
        }

        // archive the log if it's grown too big
        if (logFile.length() > this.maxFileSizeInBytes) {
            rotateLogFile();
        }

        // if the logger is currently suspended, put it in a buffer for later output; the lock is
        // the one resume() drains the buffer under
        synchronized (this) {
            if (isSuspended()) {
                // queue the message for later logging
                bufferedEntries.addLast(new LogEntry(level, msg, cause, currentThread, timestamp));
            
                // and exit early
                return;
            }
        }

        // normal output mode, write to fs
        final String message = this.formatMessage(level, cause, msg, currentThread, timestamp);
        
        // A failed rotation, or one under way on another thread, leaves the channel null.
        final FileChannel channel = this.fileChannel;
        if (channel == null) {
            return;
        }
        synchronized(this.localLock) {
            try {
                // FileLock is held for the whole JVM, and calling lock() on a channel this JVM
                // already locks throws OverlappingFileLockException, which the IOException catch
                // does not handle. localLock keeps threads from locking the channel at the same
                // time. The file lock keeps other processes from interleaving their writes with
                // ours.
                FileLock lock = channel.lock();
                // getBytes uses the platform default charset. The lock is released even when the
                // write fails, or every later lock() would throw.
                try {
                    channel.write(ByteBuffer.wrap(message.getBytes()));
                } finally {
                    lock.release();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        
        // Every message is forced to disk before the call returns, so each write also costs a
        // sync.
        this.flush();
        
        // echo to stdout if requested
        if (this.isTraceLevelSet(LSLOG_STDOUT)) {
            System.out.print(message);
            System.out.flush();
        }
    }

    /**
    *   Logs a formatted error/alert message
    *
    *  @param  format    Formatted message to log
    *  @param args       Message arguments
    */
    public void logError(final String format, final Object... args) {
        // exit if the log isn't open or isn't logging errors
        if (!this.isOpen()) { return; }

        // isSuspended lets every level through while suspended, so the buffer captures messages
        // whose level flag is off.
        if (this.isTraceLevelSet(LSLOG_ERROR) || this.isSuspended()) {
            this.logMessage(CLSLogLevel.ERROR, format, args);
        }
    }

    /**
    *  Log an exception message with stack trace
    *  @param  cause    Error to log
    *  @param  format   Message to log
    *  @param args      Message arguments
    */
    public void logError(final Throwable cause, final String format, final Object... args) {
        // exit if the log isn't open
        if (this.isOpen()) {
            // log to error level if enabled or suspended
            if (this.isTraceLevelSet(LSLOG_ERROR) || this.isSuspended()) {
                // Text and trace are separate entries (ERROR, then EXCEPT with empty text), each
                // gated by its own flag. With LSLOG_EXCEPT off, only the text is logged.
                this.logMessage(CLSLogLevel.ERROR, format, args);
            }
            // log to exception level if enabled or suspended
            if (this.isTraceLevelSet(LSLOG_EXCEPT) || this.isSuspended()) {
                this.logMessage(CLSLogLevel.EXCEPT, cause, "");
            }
        }
    }

    /**
     * Logs a formatted log message to the log. Also, an exception pointer is provided
     * for logging chained exceptions.
     *
     * @param  cause   The <code>Throwable</code> to log
     * @param  format  Format of the message (as supported by String.format())
     * @param  args    Message arguments
     */
    public void logException(final Throwable cause, final String format, final Object... args) {
        // exit if the log isn't open
        if (  (!this.isOpen())
                ||
                  // we need to be logging exceptions unless we're suspended
              (!(this.isTraceLevelSet(LSLOG_EXCEPT) || this.isSuspended()))) { return; }

        // log the message out
        this.logMessage(CLSLogLevel.EXCEPT, cause, format, args);
    }

    /**
    *  Logs a formatted warning message
    *
    *  @param format    Formatted message to log
    *  @param args       Message arguments
    */
    public void logWarn(final String format, final Object... args) {
        // exit if the log isn't open or isn't capturing warnings
        if ((!this.isOpen()) || (!(this.isTraceLevelSet(LSLOG_WARN) || this.isSuspended()))) { return; }

        this.logMessage(CLSLogLevel.WARN, format, args);
    }

    /**
    *  Logs a formatted info message
    *
    *  @param format   Formatted message to log
    *  @param args      Message arguments
    */
    public void logInfo(final String format, final Object... args) {
        // exit if the log isn't open or isn't capturing info
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_INFO) || this.isSuspended()))) {
            return;
        }

        this.logMessage(CLSLogLevel.INFO, format, args);
    }

    /**
     * Logs the specified format and args, using the trace severity level.
     *
     * @param format   Text message to log (supports formatting)
     * @param args     Message arguments (optional)
     */
    public void logTrace(final String format, final Object... args)
    {
        // exit if the log isn't open or isn't capturing tracing
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_TRACE) || this.isSuspended()))
           ) {
            return;
        }

        this.logMessage(CLSLogLevel.TRACE, format, args);
    }

    /**
     * Logs the specified format and args with an optional causing exception
     *
     * @param cause    Throwable causing this log entry
     * @param format   Text message to log (supports formatting)
     * @param args     Message arguments (optional)
     */
    public void logTrace(final Throwable cause, final String format, final Object... args)
    {
        // exit if the log isn't open or isn't capturing tracing
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_TRACE) || this.isSuspended()))
           ) {
            return;
        }

        this.logMessage(CLSLogLevel.TRACE, cause, format, args);
    }

    /**
     * Logs a formatted diagnostic message to the log.
     *
     * @param format     Format of the diag message (supports formatting)
     * @param args       Message arguments
     */
    public void logDiag(final String format, final Object... args) {
        // exit if the log isn't open or isn't capturing diagnostics
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_DIAG) || this.isSuspended()))
           ) {
            return;
        }

        this.logMessage(CLSLogLevel.DIAG, format, args);
    }

    /**
     * Logs a formatted dump level message to the log
     *
     * @param msg  Dump data to log
     */
    public void logDump(final String msg) {
        // exit if the log isn't open or isn't capturing dump level
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_DUMP) || this.isSuspended()))
           ) {
            return;
        }

        this.logMessage(CLSLogLevel.DUMP, msg);
    }

    public void logDump(final String format, final Object... args) {
        // exit if the log isn't open or isn't capturing dump level
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_DUMP) || this.isSuspended()))
           ) {
            return;
        }

        this.logMessage(CLSLogLevel.DUMP, format, args);
    }

    /**
     * Returns the calling method name to the logTrace [enter|exit] logging
     *
     * @return  String in the format: ClassName.methodName
     */
    public String getCallingMethodName() {
        try {
            // The frames are [0] getStackTrace, [1] this method, [2] startTrace or exitTrace and
            // [3] the traced method. Any other call path picks a different frame.
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            // grab information for the enclosing function
            final StackTraceElement ste = stack[3];

            String cn = ste.getClassName();

            final int dot = cn.lastIndexOf('.');

            // strip the package name, keeping the '.' separator before the method name
            if (dot > 0) {
                // "com.example.Foo" becomes "Foo.", and the method name is appended: "Foo.run".
                cn = cn.substring(dot + 1) + ".";
            } else {
                // otherwise we're a class that doesn't belong to a package
                // and did not need to be '.'-delimited -- add the . to maintain the format
                //    EnclosingClass.MethodName
                cn += ".";
            }

            return cn + ste.getMethodName();

        } catch (final Exception e) {
            // A stack that is too short throws ArrayIndexOutOfBoundsException, which comes back as
            // "<unknown:java.lang.ArrayIndexOutOfBoundsException>" instead of failing the trace
            // call.
            return "<unknown:" + e.getClass().getName() + ">";
        }
    }

    /**
     * Trace the 'entrance' of a function. If the logger is currently set to trace
     * function entry/exit (LSLOG_TRACE flag), or the logger is currently in
     * suspended mode, this function logs a trace message containing the
     * method name.
     *
     * This function should generally be called at the start of the host method,
     * to get an idea when a method has started...
     */
    public void startTrace()
    {
        // exit if the log isn't open or isn't capturing trace level
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_TRACE) || this.isSuspended()))
           ) {
            return;
        }

        final String callingMethodName = this.getCallingMethodName();

        this.logMessage(CLSLogLevel.TRACE, callingMethodName + ": enter");
    }

    /**
     * Trace the 'exit' of a function. If the logger is currently set to trace
     * function entry/exit (LSLOG_TRACE flag), or the logger is currently in
     * suspended mode, this function logs a trace message containing the
     * method name.
     *
     * This function should generally be called right before the host method
     * returns.
     *
     * See startTrace().
     */
    public void exitTrace()
    {
        // exit if the log isn't open or isn't capturing trace level
        if (  (! this.isOpen())
              ||
              (! (this.isTraceLevelSet(LSLOG_TRACE) || this.isSuspended()))
           ) {
            return;
        }

        final String callingMethodName = this.getCallingMethodName();

        this.logMessage(CLSLogLevel.TRACE, callingMethodName + ": exit");
    }

    /**
     * Logs the specified format and args with the specified severity level.
     *
     * @param level    Severity level of the entry (ERROR, WARN, ...)
     * @param format   Text message to log (supports formatting)
     * @param args     Message arguments (optional)
     */
    public void logMessage(final CLSLogLevel level, final String format, final Object... args) {
        // jump into our full featured call
        logMessage(level, null, format, args);
    }

    /*-----------------------------------------------------------------------------
    -- Class: LogEntry
    -----------------------------------------------------------------------------*/

    private static class LogEntry
    {
        // loglevel of this entry
        public final CLSLogLevel level;

        // timestamp of occurrence
        public final long timestamp;

        // logged message
        public final String message;

        // causing throwable
        public final Throwable cause;

        // ID of the thread that originated this message
        public final long threadID;

        /** thread that originated this message **/
        public final Thread currentThread;

        /**
         * Builds a new log entry with the provided properties. Thread ID is taken
         * from the given thread, or 0 if there is none.
         *
         * @param level    Severity level of this entry (ERROR, WARN, ...)
         * @param message  Text portion of the log entry
         * @param cause    <code>Throwable</code> that is linked to this log entry
         * @param currentThread Thread that originated this entry
         * @param timestamp Entry timestamp
         */
        public LogEntry(final CLSLogLevel level, final String message,
                final Throwable cause, final Thread currentThread, final long timestamp)
        {
            this.level = level;
            this.message = message;
            this.cause = cause;
            this.timestamp = timestamp;
            this.currentThread = currentThread;
            // threadID is 0 when no thread is given.
            this.threadID = (currentThread == null) ? 0 : currentThread.getId();
        }
    }

    /**
     * Returns the PID of the current JVM.
     * 
     * @return the current JVM's process identifier; 0L if the process ID cannot be determined
     */
    private static long getJvmPID() {
        // get our process ID
        String strPID = ManagementFactory.getRuntimeMXBean().getName();
        
        try {
            // The RuntimeMXBean name is commonly "pid@host", e.g. "4321@host" gives 4321. A name
            // without '@' is parsed whole, and non-numeric text gives 0.
            return Long.parseLong(strPID.split("@")[0]);
        } catch (NumberFormatException e) {
            // this happens if the PID is in a format we were not expecting
            return 0;
        }
    }
}
