/* Stand-in for GeckoView (not served by any registry reachable here): an image the page offers. */
package org.mozilla.geckoview;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap source;

    public Image(Bitmap source) {
        this.source = source;
    }

    /** The image scaled so that its longer side is size pixels. */
    public GeckoResult<Bitmap> getBitmap(int size) {
        float scale = (float) size / Math.max(source.getWidth(), source.getHeight());
        return GeckoResult.fromValue(Bitmap.createScaledBitmap(source,
            Math.max(1, Math.round(source.getWidth() * scale)),
            Math.max(1, Math.round(source.getHeight() * scale)), true));
    }
}
