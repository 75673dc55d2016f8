// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

public final class um {

    public byte[] a_4;
    public int[] d;
    public int[] e;

    public int numSubSamples;
    public byte[] key;
    public int mode;
    public int encryptedBlocks;
    public int clearBlocks;

    public void a(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData,
                  byte[] key, byte[] iv, int mode, int encryptedBlocks, int clearBlocks) {
        this.numSubSamples = numSubSamples;
        d = numBytesOfClearData;
        e = numBytesOfEncryptedData;
        this.key = key;
        a_4 = iv;
        this.mode = mode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
    }
}
