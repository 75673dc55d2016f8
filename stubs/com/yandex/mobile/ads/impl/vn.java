// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import java.nio.ByteBuffer;

public final class vn {

    public final um b = new um();
    public ByteBuffer c;
    public ByteBuffer f;

    private final boolean encrypted;
    private final boolean supplementalData;

    public vn(boolean encrypted, boolean supplementalData) {
        this.encrypted = encrypted;
        this.supplementalData = supplementalData;
    }

    public boolean i() {
        return encrypted;
    }

    public boolean d() {
        return supplementalData;
    }

    /**
     * Makes room in c for length more bytes, keeping what c already holds.
     */
    public void e(int length) {
        if (c == null) {
            c = ByteBuffer.allocate(length);
        } else if (c.remaining() < length) {
            ByteBuffer grown = ByteBuffer.allocate(c.position() + length);
            c.flip();
            grown.put(c);
            c = grown;
        }
    }
}
