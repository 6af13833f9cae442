/* Stand-in for GeckoView (not served by any registry reachable here): runtime settings. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    boolean remoteDebuggingEnabled;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
