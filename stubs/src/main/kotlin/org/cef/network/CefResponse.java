// Stand-in for the JCEF response, whose served class cannot be extended outside its package.
package org.cef.network;

import java.util.Map;
import org.cef.handler.CefLoadHandler;

/**
 * Unlike JCEF, no static create is offered, so instances come only from subclasses.
 */
public abstract class CefResponse {
    protected CefResponse() {}

    public abstract void dispose();
    public abstract boolean isReadOnly();
    public abstract CefLoadHandler.ErrorCode getError();
    public abstract void setError(CefLoadHandler.ErrorCode errorCode);
    public abstract int getStatus();
    public abstract void setStatus(int status);
    public abstract String getStatusText();
    public abstract void setStatusText(String statusText);
    public abstract String getMimeType();
    public abstract void setMimeType(String mimeType);
    public abstract String getHeaderByName(String name);
    public abstract void setHeaderByName(String name, String value, boolean overwrite);
    public abstract void getHeaderMap(Map<String, String> headerMap);
    public abstract void setHeaderMap(Map<String, String> headerMap);
}
