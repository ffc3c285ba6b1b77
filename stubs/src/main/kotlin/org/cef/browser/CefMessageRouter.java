// Stand-in for the JCEF message router, whose served class cannot be extended outside its package.
package org.cef.browser;

import org.cef.handler.CefMessageRouterHandler;

public abstract class CefMessageRouter {
    private final CefMessageRouterConfig config;

    protected CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public final CefMessageRouterConfig getMessageRouterConfig() {
        return config;
    }

    public abstract void dispose();
    public abstract boolean addHandler(CefMessageRouterHandler handler, boolean first);
    public abstract boolean removeHandler(CefMessageRouterHandler handler);
    public abstract void cancelPending(CefBrowser browser, CefMessageRouterHandler handler);

    /** The names of the page's query and cancel functions. */
    public static class CefMessageRouterConfig {
        public String jsQueryFunction;
        public String jsCancelFunction;

        /**
         * Unlike JCEF's, this config has no constructor without arguments for the default names.
         */
        public CefMessageRouterConfig(String queryFunction, String cancelFunction) {
            jsQueryFunction = queryFunction;
            jsCancelFunction = cancelFunction;
        }
    }
}
