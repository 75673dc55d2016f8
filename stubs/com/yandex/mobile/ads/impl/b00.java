// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.base.AdResponse;

/**
 * The ad loader. There is no ad server here, so every request is reported to the listener and
 * then fails at once.
 */
public class b00 {

    protected final Handler a_4 = new Handler(Looper.getMainLooper());

    private t2 a;
    private n2 b;
    private boolean c;

    public b00(Context context, y6 adType, a4 adConfiguration) {
    }

    public void a(t2 listener) {
        a = listener;
    }

    public void b(n2 adRequest) {
        b = adRequest;
        a.a(adRequest);
        b(new w2(2, "No ad server", "No ad server is reachable here"));
    }

    public void b(w2 error) {
        a.a(error);
    }

    public n2 f() {
        return b;
    }

    public AdResponse<String> g() {
        return null;
    }

    public void c() {
        c = true;
    }

    public boolean l() {
        return c;
    }

    protected void n() {
    }
}
