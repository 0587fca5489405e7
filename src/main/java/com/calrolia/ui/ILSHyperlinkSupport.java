/*
 * Declares callbacks that open a URI, report a failed link with its reason and cause, log
 * messages, and report whether hyperlink support is enabled.
 */
package com.calrolia.ui;

import java.io.IOException;
import java.net.URI;

/**
 * Callbacks for visiting hyperlinks.
 */
public interface ILSHyperlinkSupport {
    public void visitHyperlink(URI uri) throws IOException ;
    public void hyperlinkFailed(URI uri,String reason,Throwable ie);
    public void hyperlinkLog(String message);
    public boolean isHyperlinkSupportEnabled() ;

}
