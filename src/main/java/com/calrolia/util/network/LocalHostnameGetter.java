package com.calrolia.util.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * Synchronized access to information about the local host.
 */
public class LocalHostnameGetter {

    // Returns the local host address, or null if it
    // can't be resolved.
    public synchronized InetAddress getLocalHost() {
        // A resolution failure returns null instead of throwing, so every caller must check for
        // null.
        try {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException uhex) {
            return null;
        }
    }

    // Gets the canonical local host name.
    public synchronized String getCanonicalHostName() {
        // Re-enters the same lock through the synchronized getLocalHost.
        InetAddress a = getLocalHost();
        if (a != null) {
            return a.getCanonicalHostName();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the local host's textual IP address, or null if it can't be resolved.
     */
    public synchronized String getHostAddress() {
        InetAddress a = getLocalHost();
        if (a != null) {
            return a.getHostAddress();
        }
        else {
            return null;
        }
    }
}
