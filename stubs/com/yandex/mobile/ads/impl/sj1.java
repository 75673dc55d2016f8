// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import android.content.Intent;

public interface sj1 {

    void a(int visibility);

    void a(Intent intent);
}
