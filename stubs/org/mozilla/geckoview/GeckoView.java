/* Stand-in for GeckoView (not served by any registry reachable here): the view that shows a session. */
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
        setFocusable(true);
    }

    public void setSession(GeckoSession value) {
        session = value;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }
}
