// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import java.io.IOException;

public interface dn {

    int read(byte[] buffer, int offset, int length) throws IOException;
}
