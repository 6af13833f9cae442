/*
 * Stand-in for GeckoView (not served by any registry reachable here): an installed extension, its
 * toolbar action and the delegates through which the engine reports them.
 */
package org.mozilla.geckoview;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WebExtension {
    public final String id;
    public final String location;
    public final MetaData metaData;
    private ActionDelegate actionDelegate;
    private TabDelegate tabDelegate;

    public WebExtension(String location, String id, boolean enabled) {
        this.id = id;
        this.location = location;
        // The UUID is derived from the id, so the same id always gets the same base URL; in
        // Firefox the moz-extension UUID is random per install.
        String baseUrl = "moz-extension://"
            + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)) + "/";
        // Always set here; in GeckoView optionsPageUrl is null for an extension without an options
        // page.
        metaData = new MetaData(baseUrl, baseUrl + "options.html", enabled);
    }

    public void setActionDelegate(ActionDelegate delegate) {
        actionDelegate = delegate;
    }

    public ActionDelegate getActionDelegate() {
        return actionDelegate;
    }

    public void setTabDelegate(TabDelegate delegate) {
        tabDelegate = delegate;
    }

    public TabDelegate getTabDelegate() {
        return tabDelegate;
    }

    public static class MetaData {
        public final String baseUrl;
        public final String optionsPageUrl;
        public final boolean enabled;

        MetaData(String baseUrl, String optionsPageUrl, boolean enabled) {
            this.baseUrl = baseUrl;
            this.optionsPageUrl = optionsPageUrl;
            this.enabled = enabled;
        }
    }

    /** The extension's toolbar button; clicking it toggles the extension's popup. */
    public static class Action {
        private final WebExtension extension;

        public Action(WebExtension extension) {
            this.extension = extension;
        }

        public void click() {
            ActionDelegate delegate = extension.actionDelegate;
            if (delegate != null) delegate.onTogglePopup(extension, this);
        }
    }

    public interface ActionDelegate {
        default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {
        }

        default GeckoResult<GeckoSession> onOpenPopup(WebExtension extension, Action action) {
            return null;
        }

        default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) {
            return null;
        }
    }

    public static class CreateTabDetails {
        public final String url;

        public CreateTabDetails(String url) {
            this.url = url;
        }
    }

    public interface TabDelegate {
        default GeckoResult<GeckoSession> onNewTab(WebExtension extension, CreateTabDetails details) {
            return null;
        }

        default void onOpenOptionsPage(WebExtension extension) {
        }
    }

    /** One session's extension delegates. */
    public static class SessionController {
        private final Map<String, ActionDelegate> actionDelegates = new HashMap<>();

        public void setActionDelegate(WebExtension extension, ActionDelegate delegate) {
            actionDelegates.put(extension.id, delegate);
        }

        public ActionDelegate getActionDelegate(WebExtension extension) {
            return actionDelegates.get(extension.id);
        }
    }
}
