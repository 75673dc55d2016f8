// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class g7 {

    public static boolean a(Object object) {
        return object == null;
    }
}
