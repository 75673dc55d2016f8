// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.base;

public abstract class AdResponse<T> {

    public abstract boolean L();

    public abstract long g();
}
