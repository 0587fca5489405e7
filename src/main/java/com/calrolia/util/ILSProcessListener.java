package com.calrolia.util;

/**
 * Listener interface for CLSProcess executions.
 */
public interface ILSProcessListener
{
    /**
     * Called when the process successfully starts.
     * @param proc Information about the executing process.
     */
    public void processStarted( CLSProcessInfo proc );
    
    /**
     * Called when the process stops/ finishes.
     * @param proc Information about the executed process.
     */
    public void processStopped( CLSProcessInfo proc );
    
    /**
     * Called each time a line is read from the output of the process.
     * @param proc Information about the executing process.
     * @param line The line read from the process output.
     */
    public void outputReceived( CLSProcessInfo proc, String line );
}
