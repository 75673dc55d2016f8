// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class g9 {

    public final byte[] a;
    public final int b;

    public g9(byte[] data, int offset) {
        a = data;
        b = offset;
    }
}
