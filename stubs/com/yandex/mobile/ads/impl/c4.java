// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import android.content.Context;

/**
 * There is no ad server to report to, so the load events go nowhere.
 */
public final class c4 {

    public c4(Context context, a4 adConfiguration) {
    }

    public void b(k5 adRequestInfo) {
    }

    public void a() {
    }

    public void a(String reason) {
    }

    public void a(e00 adSize) {
    }
}
