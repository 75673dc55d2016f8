// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

import android.content.Context;

import com.yandex.mobile.ads.impl.e00;

public final class BannerAdSize extends e00 {

    private final int width;

    private BannerAdSize(int width) {
        this.width = width;
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width);
    }
}
