// Stand-in for the JCEF request, whose served class cannot be extended outside its package.
package org.cef.network;

import java.util.Map;

/**
 * Unlike JCEF, no static create is offered, so instances come only from subclasses.
 */
public abstract class CefRequest {
    protected CefRequest() {}

    public abstract void dispose();
    public abstract long getIdentifier();
    public abstract boolean isReadOnly();
    public abstract String getURL();
    public abstract void setURL(String url);
    public abstract String getMethod();
    public abstract void setMethod(String method);
    public abstract void setReferrer(String url, ReferrerPolicy policy);
    public abstract String getReferrerURL();
    public abstract ReferrerPolicy getReferrerPolicy();
    public abstract CefPostData getPostData();
    public abstract void setPostData(CefPostData postData);
    public abstract String getHeaderByName(String name);
    public abstract void setHeaderByName(String name, String value, boolean overwrite);
    public abstract void getHeaderMap(Map<String, String> headerMap);
    public abstract void setHeaderMap(Map<String, String> headerMap);
    public abstract void set(String url, String method, CefPostData postData, Map<String, String> headerMap);
    public abstract int getFlags();
    public abstract void setFlags(int flags);
    public abstract String getFirstPartyForCookies();
    public abstract void setFirstPartyForCookies(String url);
    public abstract ResourceType getResourceType();
    public abstract TransitionType getTransitionType();

    /**
     * Only the default policy exists here, while JCEF's enum lists every referrer policy.
     */
    public enum ReferrerPolicy { REFERRER_POLICY_DEFAULT }

    /**
     * Only the main-frame type exists here, while JCEF's enum has a value for each kind of
     * resource.
     */
    public enum ResourceType { RT_MAIN_FRAME }

    /** The source of a navigation (low byte) and its qualifier flags. */
    public enum TransitionType {
        TT_LINK(0),
        TT_EXPLICIT(1),
        TT_AUTO_SUBFRAME(3),
        TT_MANUAL_SUBFRAME(4),
        TT_FORM_SUBMIT(7),
        TT_RELOAD(8);

        private int value;

        TransitionType(int source) {
            value = source;
        }

        public int getValue() {
            return value;
        }

        public int getSource() {
            return value & 0xFF;
        }

        public void addQualifiers(int flags) {
            value |= flags & 0xFFFFFF00;
        }

        public void removeQualifier(TransitionFlags flag) {
            value &= ~flag.getValue();
        }
    }

    public enum TransitionFlags {
        TT_BLOCKED_FLAG(0x00800000),
        TT_FORWARD_BACK_FLAG(0x01000000),
        TT_CHAIN_START_FLAG(0x10000000),
        TT_CHAIN_END_FLAG(0x20000000),
        TT_CLIENT_REDIRECT_FLAG(0x40000000),
        TT_SERVER_REDIRECT_FLAG(0x80000000);

        private final int flag;

        TransitionFlags(int flag) {
            this.flag = flag;
        }

        public int getValue() {
            return flag;
        }
    }
}
