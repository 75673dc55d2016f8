// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.impl;

import java.util.ArrayList;

/**
 * Hands out byte arrays of one length and keeps the returned ones for reuse.
 */
public final class eo implements h9 {

    private final int a;
    private final ArrayList<g9> b = new ArrayList<>();

    public eo(int individualAllocationLength) {
        a = individualAllocationLength;
    }

    public int b() {
        return a;
    }

    public g9 a() {
        return b.isEmpty() ? new g9(new byte[a], 0) : b.remove(b.size() - 1);
    }

    public void a(g9 allocation) {
        b.add(allocation);
    }

    public void a(h9.a allocationNode) {
        for (h9.a node = allocationNode; node != null; node = node.next()) {
            a(node.a());
        }
    }

    public void e() {
        b.clear();
    }
}
