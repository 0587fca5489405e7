package com.calrolia.util;

/**
 * Interface used to implement a Filter for Processes.
 */
public interface ILSProcessFilter 
{
    /**
     * Returns true to keep the given process.
     */
    public boolean accept( CLSProcessInfo process );
}
