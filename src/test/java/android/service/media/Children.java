/*
 * Hands a MediaBrowserService's onLoadChildren a Result subclass that copies every item sent to it
 * into a list, so a test can read a node's children in one call. It lives in this package because
 * Result's constructor and onResultSent are package-private.
 */
package android.service.media;

import android.media.browse.MediaBrowser;

import java.util.ArrayList;
import java.util.List;

/** Collects what a MediaBrowserService sends from onLoadChildren (Result's constructor is package-private). */
public final class Children {
    public static List<MediaBrowser.MediaItem> load(MediaBrowserService service, String parent) {
        List<MediaBrowser.MediaItem> sent = new ArrayList<>();
        service.onLoadChildren(parent, service.new Result<List<MediaBrowser.MediaItem>>(parent) {
            // Each list sent is added in full, so `sent` is whatever the service delivered through
            // this Result.
            @Override void onResultSent(List<MediaBrowser.MediaItem> items, int flags) {
                sent.addAll(items);
            }
        });
        return sent;
    }
}
