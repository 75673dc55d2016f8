// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class x91 {

    public static final class a {

        public final int a;
        public final byte[] b;
        public final int c;
        public final int d;

        public a(int mode, byte[] key, int encryptedBlocks, int clearBlocks) {
            this.a = mode;
            this.b = key;
            this.c = encryptedBlocks;
            this.d = clearBlocks;
        }
    }
}
