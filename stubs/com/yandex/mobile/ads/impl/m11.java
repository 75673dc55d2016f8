// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class m11 {

    public static final class a {

        public int a;
        public long b;
        public x91.a c;
    }
}
