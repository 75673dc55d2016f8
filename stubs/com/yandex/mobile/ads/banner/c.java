// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

/**
 * The tracker reports no visibility, so the banner always counts as visible.
 */
final class c {

    c(h visibilityTracker) {
    }

    boolean b() {
        return true;
    }
}
