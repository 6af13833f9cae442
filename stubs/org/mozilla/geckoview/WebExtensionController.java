/*
 * Stand-in for GeckoView (not served by any registry reachable here): installs built-in extensions
 * and switches them on and off. Like the engine, it answers later on the main thread, and each
 * change answers with a new WebExtension object for the same extension.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class WebExtensionController {
    private final Map<String, WebExtension> installed = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private GeckoSession activeTab;

    public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
        return later(() -> installed.computeIfAbsent(id, key -> new WebExtension(location, key, true)));
    }

    public GeckoResult<WebExtension> enable(WebExtension extension, int source) {
        return later(() -> update(extension, true));
    }

    public GeckoResult<WebExtension> disable(WebExtension extension, int source) {
        return later(() -> update(extension, false));
    }

    public void setTabActive(GeckoSession session, boolean active) {
        if (active) activeTab = session;
        else if (activeTab == session) activeTab = null;
    }

    public GeckoSession getActiveTab() {
        return activeTab;
    }

    private WebExtension update(WebExtension extension, boolean enabled) {
        if (installed.get(extension.id) == null) {
            throw new IllegalStateException("Extension is not installed: " + extension.id);
        }
        WebExtension updated = new WebExtension(extension.location, extension.id, enabled);
        installed.put(extension.id, updated);
        return updated;
    }

    private <T> GeckoResult<T> later(Supplier<T> work) {
        GeckoResult<T> result = new GeckoResult<>();
        main.post(() -> {
            T value;
            try {
                value = work.get();
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
                return;
            }
            result.complete(value);
        });
        return result;
    }
}
