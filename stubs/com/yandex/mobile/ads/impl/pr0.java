// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

/**
 * A byte array read from position b; multi-byte values are big-endian.
 */
public final class pr0 {

    private byte[] a;
    private int b;

    public pr0(int length) {
        a = new byte[length];
    }

    public void c(int length) {
        if (a.length < length) {
            a = new byte[length];
        }
        b = 0;
    }

    public byte[] c() {
        return a;
    }

    public void e(int position) {
        b = position;
    }

    public void a(byte[] buffer, int offset, int length) {
        System.arraycopy(a, b, buffer, offset, length);
        b += length;
    }

    public int z() {
        return (a[b++] & 0xFF) << 8 | (a[b++] & 0xFF);
    }

    public int x() {
        return (a[b++] & 0xFF) << 24 | (a[b++] & 0xFF) << 16 | (a[b++] & 0xFF) << 8 | (a[b++] & 0xFF);
    }
}
