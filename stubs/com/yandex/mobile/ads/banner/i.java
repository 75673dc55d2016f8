// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

interface i {

    void a(Context context, View view);

    void onAttachedToWindow();

    void onDetachedFromWindow();
}
