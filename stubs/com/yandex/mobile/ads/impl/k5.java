// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class k5 {

    private final n2 adRequest;

    public k5(n2 adRequest) {
        this.adRequest = adRequest;
    }
}
