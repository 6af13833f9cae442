/* Stand-in for GeckoView (not served by any registry reachable here): why a load failed. */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;

    public WebRequestError(int code) {
        super("Load error " + code);
        this.code = code;
    }
}
