// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class w2 {

    private final int a;
    private final String b;
    private final String c;

    public w2(int code, String reason, String description) {
        a = code;
        b = reason;
        c = description;
    }

    public int a() {
        return a;
    }

    public String b() {
        return b;
    }

    public String c() {
        return c;
    }
}
