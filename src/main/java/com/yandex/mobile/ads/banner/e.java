/*
 * Relays banner ad lifecycle events to a BannerAdEventListener on the main thread, and forwards
 * request, size and failure details to a c4 built from the context and ad configuration. Each
 * event method posts a task to a main-looper Handler, and the task reads the listener field only
 * when it runs, so a listener set or cleared after posting still decides who is notified; with no
 * listener the event is dropped.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.impl.a4;
import com.yandex.mobile.ads.impl.c4;
import com.yandex.mobile.ads.impl.e00;
import com.yandex.mobile.ads.impl.k5;
import com.yandex.mobile.ads.impl.n2;
import com.yandex.mobile.ads.impl.t2;
import com.yandex.mobile.ads.impl.w2;

public final class e implements t2 {

    private final Handler a;

    private final c4 b;

    private BannerAdEventListener c;

    public e(Context context, a4 adConfiguration) {
        a = new Handler(Looper.getMainLooper());
        b = new c4(context, adConfiguration);
    }

    public void a(n2 adRequest) {
        k5 adRequestInfo = new k5(adRequest);
        b.b(adRequestInfo);
    }

    public void b(final ImpressionData impressionData) {
        a.post(() -> {
            final BannerAdEventListener bannerAdEventListener = c;
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onImpression(impressionData);
            }
        });
    }

    /**
     * b.a() runs immediately on the calling thread, before the listener hears of the load.
     */
    public void d() {
        b.a();

        a.post(() -> {
            final BannerAdEventListener bannerAdEventListener = c;
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onAdLoaded();
            }
        });
    }

    /**
     * One click yields two callbacks in a fixed order within the same main-thread task.
     */
    public void e() {
        a.post(() -> {
            final BannerAdEventListener bannerAdEventListener = c;
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onAdClicked();
                bannerAdEventListener.onLeftApplication();
            }
        });
    }

    public void f() {
        a.post(() -> {
            final BannerAdEventListener bannerAdEventListener = c;
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onReturnedToApplication();
            }
        });
    }

    public void a(e00 adSize) {
        b.a(adSize);
    }

    public void a(final w2 error) {
        final String reason = error.b();
        b.a(reason);

        // Built before posting, so the listener receives the values taken from error at failure
        // time.
        final AdRequestError adRequestError =
                new AdRequestError(error.a(), error.c());

        a.post(() -> {
            final BannerAdEventListener bannerAdEventListener = c;
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onAdFailedToLoad(adRequestError);
            }
        });
    }

    void a(BannerAdEventListener listener) {
        this.c = listener;
    }
}
