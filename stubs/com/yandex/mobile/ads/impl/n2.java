// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import com.yandex.mobile.ads.common.AdRequest;

public final class n2 {

    private final AdRequest adRequest;

    public n2(AdRequest adRequest) {
        this.adRequest = adRequest;
    }
}
