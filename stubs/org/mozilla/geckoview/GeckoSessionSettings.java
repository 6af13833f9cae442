/* Stand-in for GeckoView (not served by any registry reachable here): a session's settings. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private boolean suspendMediaWhenInactive;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int viewportMode = VIEWPORT_MODE_MOBILE;

    public void setSuspendMediaWhenInactive(boolean value) {
        suspendMediaWhenInactive = value;
    }

    public boolean getSuspendMediaWhenInactive() {
        return suspendMediaWhenInactive;
    }

    /**
     * Only stored here; in GeckoView this mode changes the user agent the session sends.
     */
    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public void setViewportMode(int mode) {
        viewportMode = mode;
    }

    public int getViewportMode() {
        return viewportMode;
    }
}
