/*
 * Turns page URLs into normalized site keys and decides from a per-site map whether a page uses
 * desktop mode.
 */
package com.renrilin.geckolab;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SiteModePolicy {
    private SiteModePolicy() {
    }

    static String siteKey(String url) {
        try {
            URI location = new URI(url);
            String scheme = location.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return "";
            }
            String host = location.getHost();
            if (host == null || host.isEmpty() || location.getUserInfo() != null) {
                return "";
            }
            String key = host.toLowerCase(Locale.ROOT);
            if (key.endsWith(".")) {
                key = key.substring(0, key.length() - 1);
            }
            if (key.equals("youtube.com") || key.equals("www.youtube.com") || key.equals("m.youtube.com")) {
                return "youtube.com";
            }
            return (key.equals("spotify.com") || key.endsWith(".spotify.com")) ? "spotify.com" : key;
        } catch (Exception ex) {
            return "";
        }
    }

    static boolean desktopFor(String url, Map<String, ?> settings) {
        String key = siteKey(url);
        // Only an explicit TRUE enables desktop mode. Missing keys and URLs without a key give
        // false.
        return !key.isEmpty() && Boolean.TRUE.equals(settings.get(key));
    }

    static Map<String, Boolean> initialOverrides(String defaultUrl, boolean defaultDesktop) {
        Map<String, Boolean> overrides = new HashMap<>();
        // This key is always seeded false. The default site is added as true only when desktop
        // mode is requested, its key is non-empty and it differs from this key.
        overrides.put("spotify.com", false);
        String defaultKey = siteKey(defaultUrl);
        if (defaultDesktop && !defaultKey.isEmpty() && !defaultKey.equals("spotify.com")) {
            overrides.put(defaultKey, true);
        }
        return overrides;
    }
}
