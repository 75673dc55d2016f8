// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.a4;
import com.yandex.mobile.ads.impl.n2;

/**
 * The loader b reports the request and its failure to the event adapter a (see b00.b(n2)).
 */
public class BannerAdView extends View {

    private final e a;
    private final k b;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        a4 adConfiguration = new a4();
        a = new e(context, adConfiguration);
        b = new k(context, new h(), adConfiguration) {};
        b.a(a);
    }

    /**
     * The id is dropped here; the SDK's view keeps it and needs it to load an ad.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(BannerAdSize adSize) {
        a.a(adSize);
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        a.a(listener);
    }

    public void loadAd(AdRequest adRequest) {
        b.b(new n2(adRequest));
    }
}
