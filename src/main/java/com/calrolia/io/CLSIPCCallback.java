/*
 * Handles IPC events dispatched by CLSIPCManager; its one working action is the exit request,
 * which logs a diagnostic and ends the process. The other handlers throw
 * UnsupportedOperationException when called.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

public class CLSIPCCallback extends CLSLogHolder implements CLSIPCManager.ILSIPCCallback {

    public CLSIPCCallback (CLSLog log) {
        super(log);
    }

    public void bringToFront () {
        throw new UnsupportedOperationException("bringToFront: not supported yet");
    }

    public void exitApplication () {
        // The log may be null, so the diagnostic is guarded.
        if (getLog() != null) getLog().logDiag("Exiting application via IPC event");
        // Runs on the listener thread that dispatched the message and ends the whole JVM with
        // status 0, so no later message on any connection is processed.
        System.exit(0);
    }

    public void updateSettings (byte[] data) {
        throw new UnsupportedOperationException("updateSettings: not implemented");
    }

    @Override
    public void lockSession(byte[] data) {
        throw new UnsupportedOperationException("lockDesktop: not implemented");
    }

    @Override
    public void unlockSession(byte[] data) {
        throw new UnsupportedOperationException("unlockDesktop: not implemented");
    }

    @Override
    public void logoffSession(byte[] data) {
        throw new UnsupportedOperationException("logoggSession: not supported");
    }

}
