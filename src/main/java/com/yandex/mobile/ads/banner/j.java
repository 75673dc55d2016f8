/*
 * Picks the attach and detach behaviour for a banner view: in an editor preview it returns b,
 * which only makes the view visible with a 50 dp minimum height, and otherwise a, which calls q()
 * on attach and r() on detach of the f it wraps unless g7.a returns true for it.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.yandex.mobile.ads.impl.g7;
import com.yandex.mobile.ads.impl.rj1;

final class j {

    static i a(final View view, final f listener) {
        if (view.isInEditMode()) {
            return new b();
        }
        return new a(listener);
    }

    static final class b implements i {
        @Override
        public void a(Context context, View view) {
            view.setVisibility(View.VISIBLE);
            // Reading the field makes sure rj1 is initialized.
            int unused = rj1.b;
            // At a display density of 2, 50 dp rounds to 100 pixels.
            view.setMinimumHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,
                    context.getResources().getDisplayMetrics())));
        }

        @Override
        public void onAttachedToWindow() {
        }

        @Override
        public void onDetachedFromWindow() {
        }
    }

    static final class a implements i {
        private final f a;

        a(f owner) {
            this.a = owner;
        }

        @Override
        public void onAttachedToWindow() {
            if (!g7.a(a)) {
                a.q();
            }
        }

        @Override
        public void a(Context context, View view) {
        }

        @Override
        public void onDetachedFromWindow() {
            if (!g7.a(a)) {
                a.r();
            }
        }
    }
}
