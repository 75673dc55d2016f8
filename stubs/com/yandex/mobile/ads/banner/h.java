// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.impl.sj1;

/**
 * Nothing here reports visibility changes, so listeners are not kept.
 */
final class h {

    void addVisibilityChangeListener(sj1 listener) {
    }

    void removeVisibilityChangeListener(sj1 listener) {
    }
}
