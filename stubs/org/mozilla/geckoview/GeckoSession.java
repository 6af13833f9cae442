/*
 * Stand-in for GeckoView (not served by any registry reachable here): one browser tab. It keeps
 * its settings and delegates; loadUri asks the navigation delegate and, when allowed, keeps a
 * history and reports the location and whether it can go back, as goBack and reload do too.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    public static final int PRIORITY_HIGH = 1;

    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private GeckoRuntime runtime;
    private NavigationDelegate navigationDelegate;
    private PermissionDelegate permissionDelegate;
    private ContentDelegate contentDelegate;
    private MediaSession.Delegate mediaSessionDelegate;

    public void open(GeckoRuntime value) {
        if (runtime != null) throw new IllegalStateException("Session is already open");
        runtime = value;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    /** The engine's scheduling hint; nothing is scheduled here. */
    public void setPriorityHint(int value) {
    }

    /** The page the session shows now, or null before the first load. */
    public String getCurrentUri() {
        return index < 0 ? null : history.get(index);
    }

    public void loadUri(String uri) {
        if (!isOpen()) return;
        GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? null
            : navigationDelegate.onLoadRequest(this,
                new NavigationDelegate.LoadRequest(uri, NavigationDelegate.TARGET_WINDOW_CURRENT));
        if (decision == null) decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
        // Here a settled decision changes the history and reports the location before loadUri
        // returns; in GeckoView the load runs asynchronously and the engine reports the location
        // later.
        decision.accept(answer -> {
            if (answer != AllowOrDeny.ALLOW || !isOpen()) return;
            history.subList(index + 1, history.size()).clear();
            history.add(uri);
            index++;
            reportLocation();
        }, null);
    }

    public void goBack() {
        if (!isOpen() || index <= 0) return;
        index--;
        reportLocation();
    }

    public void reload() {
        if (isOpen() && index >= 0) reportLocation();
    }

    /**
     * Here onFullScreen(false) is called at once from this method; in GeckoView the engine reports
     * it once the page has left full screen.
     */
    public void exitFullScreen() {
        if (contentDelegate != null) contentDelegate.onFullScreen(this, false);
    }

    private void reportLocation() {
        if (navigationDelegate == null) return;
        // Always passes an empty permission list and false; in GeckoView the engine passes the
        // page's own values.
        navigationDelegate.onLocationChange(this, history.get(index), new ArrayList<>(), false);
        navigationDelegate.onCanGoBack(this, index > 0);
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
        mediaSessionDelegate = delegate;
    }

    public MediaSession.Delegate getMediaSessionDelegate() {
        return mediaSessionDelegate;
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        class LoadRequest {
            public final String uri;
            public final int target;

            public LoadRequest(String uri, int target) {
                this.uri = uri;
                this.target = target;
            }
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> permissions, Boolean fullScreen) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;

            public ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session,
                ContentPermission permission) {
            return null;
        }
    }

    public interface ContentDelegate {
        default void onFullScreen(GeckoSession session, boolean fullScreen) {
        }

        default void onCrash(GeckoSession session) {
        }
    }
}
