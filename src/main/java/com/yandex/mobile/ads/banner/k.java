/*
 * Keeps a single delayed refresh task for a banner loader on handler a_4. Visibility changes, n(),
 * received intents and errors other than codes 5 and 2 all call u(), which cancels any pending
 * task and reposts it after the response's g() delay when a response exists with L() true, w is
 * still set, l() is false and x.b() is true; c() stops this for good by clearing w.
 */
package com.yandex.mobile.ads.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.yandex.mobile.ads.base.AdResponse;
import com.yandex.mobile.ads.impl.a4;
import com.yandex.mobile.ads.impl.b00;
import com.yandex.mobile.ads.impl.sj1;
import com.yandex.mobile.ads.impl.w2;
import com.yandex.mobile.ads.impl.y6;

abstract class k extends b00 implements sj1 {

    private final Runnable z = () -> b(f());

    private final c x;

    private final h y;
    private boolean w = true;

    @SuppressLint("VisibleForTests")
    k(Context context,
      h visibilityTracker,
      a4 adConfiguration) {
        super(context, y6.BANNER, adConfiguration);
        x = new c(visibilityTracker);
        this.y = visibilityTracker;
        visibilityTracker.addVisibilityChangeListener(this);
    }

    /**
     * Cancelling first keeps at most one task queued, even when several triggers arrive together.
     */
    private void u() {
        a_4.removeCallbacks(z);
        final AdResponse<String> adResponse = g();
        if (adResponse == null || !adResponse.L()) {
            return;
        }

        if (w && !l() && x.b()) {
            a_4.postDelayed(z, adResponse.g());
        }
    }

    @Override
    public void a(int visibility) {
        u();
    }

    @Override
    public void b(w2 error) {
        super.b(error);
        // Errors with codes 5 and 2 do not reschedule the refresh.
        if (5 != error.a() && 2 != error.a()) {
            u();
        }
    }

    @Override
    public void c() {
        super.c();
        y.removeVisibilityChangeListener(this);
        w = false;
        a_4.removeCallbacks(z);
    }

    @Override
    protected final void n() {
        super.n();
        u();
    }

    @Override
    public void a(Intent intent) {
        intent.getAction();
        u();
    }
}
