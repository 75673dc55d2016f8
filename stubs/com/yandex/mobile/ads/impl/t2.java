// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public interface t2 {

    void a(n2 adRequest);

    void a(w2 error);
}
