/* Stand-in for GeckoView (not served by any registry reachable here): a load decision. */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
