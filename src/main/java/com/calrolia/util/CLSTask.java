package com.calrolia.util;

import com.calrolia.logging.CLSLog;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Represents a general purpose Runnable. Running on an EDT
 * is supported by setting 'bEDT' flag to true. If the caller
 * wishes to run the Runnable synchronously and block the 
 * caller until the EDT has finished processing, specify 
 * 'bBlocking' to true.
 * 
 */
public abstract class CLSTask implements Runnable
{
    /**
     * Shared by every task and read at failure time, so setInvocationLog also affects tasks
     * already built.
     */
    private static CLSLog log = null;
    
    private boolean bEDT = false;
    private boolean bBlocking = false;
    private boolean bMuted = false;

    /**
     * Constructs a new task. Default behavior is to execute on current thread 
     * 
     * @param bEDTOptions optional flags: run the task on an EDT?
     * [defaults to false], and wait for the task to complete before proceeding? [defaults to false]
     */
    public CLSTask(boolean ... bEDTOptions)
    {
        // The first flag selects EDT execution and the second selects waiting for it. Further
        // flags are ignored. bBlocking matters only when bEDT is set.
        if (bEDTOptions.length > 0)
            bEDT = bEDTOptions[0];
        
        if (bEDTOptions.length > 1)
            bBlocking = bEDTOptions[1];
    }
    
    /**
     * Returns true if exceptions thrown by this task are muted (not logged), false otherwise.
     */
    public boolean isMuted()
    {
        return bMuted;
    }
    
    /**
     * Call to leave errors thrown by this task unlogged.
     * 
     * @param bMuted true if errors should not be logged, false otherwise
     */
    public void setMuted(boolean bMuted)
    {
        this.bMuted = bMuted;
    }
    
    @Override
    public final void run()
    {
        if (bEDT)
        {
            // Already on the EDT, the task runs inline. invokeAndWait would throw an Error if
            // called from the EDT itself.
            if (SwingUtilities.isEventDispatchThread())
                runTaskImpl();
            else
            {
                // Without blocking, the call returns at once and any failure surfaces on the EDT,
                // not in the caller.
                if (bBlocking)
                {
                    try
                    {
                        // Posting this re-enters run() on the EDT, where the inline branch is
                        // taken.
                        SwingUtilities.invokeAndWait(this);
                    }
                    catch (InterruptedException ie)
                    {
                        // we were interrupted, so this task probably cannot
                        // be recovered, log and continue
                        if (isLoggingEnabled())
                            log.logError("Task was interrupted while invoking and waiting for itself to execute on the EDT: " + this);
                    }
                    catch (InvocationTargetException ite)
                    {
                        // an error occurred executing the task on the EDT
                        if (isLoggingEnabled())
                        {
                            Throwable cause = ite.getTargetException();
                            if (cause == null)
                                cause = ite;
                            
                            log.logError(cause, "Error invoking task: " + ite.getMessage());
                        }
                        else if (ite.getTargetException() instanceof RuntimeException)
                            throw (RuntimeException)ite.getTargetException();
                    }
                }
                else
                    SwingUtilities.invokeLater(this);
            }
        }
        else
        {
            runTaskImpl();
        }
    }
    
    private boolean isLoggingEnabled()
    {
        return log != null && !bMuted;
    }
    
    /**
     * Checks whether logging is enabled and wraps all exceptions and errors thrown by this task.
     */
    private void runTaskImpl()
    {
        // With logging on, every Throwable is logged and swallowed. With it off, RuntimeExceptions
        // propagate and any other Throwable, such as an Error, stops here.
        try
        {
            runTask();
        }
        catch (Throwable uncaughtException)
        {
            if (isLoggingEnabled())
            {
                log.logError(uncaughtException, "Uncaught exception while running task: " + this);
            }
            else
            {
                // Re-throw runtime exceptions from the subclass
                if (uncaughtException instanceof RuntimeException)
                    throw (RuntimeException)uncaughtException;
            }
        }
    }
    
    /**
     * Runs the task. Implement in the subclass. Any errors are caught and logged if logging is enabled.
     */
    public abstract void runTask();
    
    /**
     * Sets a logger to use to log unhandled Runnable exceptions
     * for all Runnables executed statically. This can be used to log
     * post-login tasks, etc.
     * 
     * @param invocationLog the new logger to use
     */
    public static void setInvocationLog(CLSLog invocationLog)
    {
        CLSTask.log = invocationLog;
    }
    
    /**
     * Runs the specified tasks. If logging is enabled for a task, its errors are logged;
     * otherwise runtime exceptions are re-thrown.
     * 
     * @param tasks the tasks to execute
     */
    public static void dispatch(CLSTask ... tasks)
    {
        // A runtime failure from a task without logging stops the loop, so later tasks do not run.
        // Logged failures let the loop continue. Tasks posted to the EDT without blocking report
        // nothing here.
        for (int i = 0; i < tasks.length; i++)
        {
            RuntimeException fatal = null;
            try
            {
                tasks[i].run();
            }
            catch (Throwable cause)
            {
                if (tasks[i].isLoggingEnabled())
                    log.logError(cause, "Error encountered while running post-login task #" + i + ": " + tasks[i]);
                else if (fatal == null && cause instanceof RuntimeException)
                    fatal = (RuntimeException)cause;
            }

            if (fatal != null)
                throw fatal;
        }
    }
}
