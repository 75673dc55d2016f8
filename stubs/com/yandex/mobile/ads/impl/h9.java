// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public interface h9 {

    interface a {

        a next();

        g9 a();
    }
}
