package com.calrolia.util.network;

/**
 * Base class of CLSNetUtils. Nothing in the library calls any member of it, so it has none.
 */
public class TrustingSSLEnabler
{
    public TrustingSSLEnabler()
    {
    }
}
