/* Stand-in for GeckoView (not served by any registry reachable here): the engine's runtime. */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime() {
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        if (context == null || settings == null) throw new IllegalArgumentException("context and settings are required");
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
