// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.common;

public interface InitializationListener {

    void onInitializationCompleted();
}
