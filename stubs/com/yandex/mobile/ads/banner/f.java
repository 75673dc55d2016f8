// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.banner;

interface f {

    void q();

    void r();
}
