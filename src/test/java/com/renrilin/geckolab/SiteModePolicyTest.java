/*
 * Checks SiteModePolicy: siteKey turns a URL into a host key, desktopFor looks that key up in a
 * settings map, and initialOverrides seeds that map from a default URL and a desktop flag.
 */
package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class SiteModePolicyTest {
    @Test
    public void siteKeyNormalizesHostsAndRejectsOtherUrls() {
        // Case and a trailing host dot are dropped, and the path and query are not kept.
        assertEquals("example.org", SiteModePolicy.siteKey("HTTPS://Example.ORG./path"));
        assertEquals("www.example.org", SiteModePolicy.siteKey("http://www.example.org/"));
        assertEquals("youtube.com", SiteModePolicy.siteKey("https://m.youtube.com/watch?v=1"));
        assertEquals("youtube.com", SiteModePolicy.siteKey("https://www.youtube.com."));
        assertEquals("music.youtube.com", SiteModePolicy.siteKey("https://music.youtube.com/"));
        assertEquals("spotify.com", SiteModePolicy.siteKey("https://open.spotify.com/track"));
        assertEquals("notspotify.com", SiteModePolicy.siteKey("https://notspotify.com/"));
        // Other schemes, user info, no host or a space in the host give the empty key.
        assertEquals("", SiteModePolicy.siteKey("ftp://example.org/"));
        assertEquals("", SiteModePolicy.siteKey("https://user@example.org/"));
        assertEquals("", SiteModePolicy.siteKey("about:blank"));
        assertEquals("", SiteModePolicy.siteKey("https://exa mple.org/"));
    }

    @Test
    public void desktopOnlyForAnExplicitTrue() {
        // The string "true" stored for youtube.com still means mobile.
        Map<String, Object> settings = Map.of("example.org", true, "youtube.com", "true", "spotify.com", false);
        assertTrue(SiteModePolicy.desktopFor("https://example.org/a", settings));
        assertFalse(SiteModePolicy.desktopFor("https://m.youtube.com/", settings));
        assertFalse(SiteModePolicy.desktopFor("https://open.spotify.com/", settings));
        assertFalse(SiteModePolicy.desktopFor("https://other.org/", settings));
        assertFalse(SiteModePolicy.desktopFor("about:blank", Map.of("", true)));
    }

    @Test
    public void initialOverridesSeedSpotifyMobileAndTheDefaultSiteOnlyWhenDesktop() {
        // spotify.com is always seeded as mobile; the default site is added as desktop only when
        // the flag is set and its key is neither empty nor spotify.com.
        assertEquals(Map.of("spotify.com", false), SiteModePolicy.initialOverrides("https://m.youtube.com/", false));
        assertEquals(Map.of("spotify.com", false, "youtube.com", true),
            SiteModePolicy.initialOverrides("https://m.youtube.com/", true));
        assertEquals(Map.of("spotify.com", false), SiteModePolicy.initialOverrides("https://open.spotify.com/", true));
        assertEquals(Map.of("spotify.com", false), SiteModePolicy.initialOverrides("about:blank", true));
    }
}
