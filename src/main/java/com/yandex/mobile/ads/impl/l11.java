/*
 * Stores sample bytes in a singly linked chain of fixed-size allocation nodes, each covering a
 * half-open range of absolute write positions, and reads samples back out of it. Writers append at
 * node f and position g, taking allocations lazily; readers start at node e and decode an optional
 * encryption header and size-prefixed supplemental data into a vn holder. a(long) frees nodes from
 * head d once their data is no longer needed, b() resets everything to a single empty node, and
 * c() rewinds reading to the head.
 */
package com.yandex.mobile.ads.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

final class l11 {

    private final h9 a;
    private final int b;
    private final pr0 c;

    private a d;
    private a e;
    /**
     * Node receiving the next write; it can lack an allocation until a write needs one.
     */
    private a f;
    /**
     * Absolute position of the next byte to write since the last reset.
     */
    private long g;

    public l11(h9 allocator) {
        this.a = allocator;
        b = ((eo) allocator).b();
        c = new pr0(32);
        a firstNode = new a(b, 0);
        d = firstNode;
        e = firstNode;
        f = firstNode;
    }

    public void a(vn holder, m11.a entryInfo) {
        a(e, holder, entryInfo, c);
    }

    /**
     * Hands the head to the allocator, clears its allocation and link, then reinitialises it at
     * position 0 so all three node pointers and g restart from zero.
     */
    public void b() {
        a head = d;
        if (head.c != null) {
            ((eo) a).a(head);
            head.c = null;
            head.d = null;
        }
        d.a(b, 0);
        e = d;
        f = d;
        g = 0;
        ((eo) a).e();
    }

    public void c() {
        e = d;
    }

    /**
     * Frees every node that ends at or before the given position; with allocation length 100 and
     * position 250, nodes [0,100) and [100,200) go and d becomes [200,300). A position of -1
     * discards nothing.
     */
    public void a(long storeSampleBytes) {
        if (storeSampleBytes == -1) {
            return;
        }
        while (storeSampleBytes >= d.b) {
            ((eo) a).a(d.c);
            d.c = null;
            a next = d.d;
            d.d = null;
            d = next;
        }
        // If we discarded the node on which the read position is contained, reset it to point to
        // the start of the next node.
        if (e.a < d.a) {
            e = d;
        }
    }

    public long a() {
        return g;
    }

    /**
     * Copies only up to the end of the write node, so it can return fewer than length; e.g. node
     * [0,100) with g at 70 and length 50 reads 30. End of stream returns -1 only when allowed,
     * otherwise it throws EOFException.
     */
    public int a(dn inputStream, int length, boolean allowEndOfStream)
            throws IOException {
        if (f.c == null) {
            g9 allocation = ((eo) a).a();
            a nextNode = new a(b, f.b);
            f.c = allocation;
            f.d = nextNode;
        }
        int bytesRead = Math.min(length, (int) (f.b - g));
        a node = f;
        // The destination index is g's offset inside the node plus the allocation's own offset
        // into its shared array.
        int bytesRemaining = inputStream.read(node.c.a,
                (int) (g - node.a) + node.c.b, bytesRead);
        if (bytesRemaining == -1) {
            if (allowEndOfStream) {
                return -1;
            }
            throw new EOFException();
        }
        g += bytesRemaining;
        // A full node moves writing on to the successor linked when its allocation was taken.
        if (g == f.b) {
            f = f.d;
        }
        return bytesRemaining;
    }

    /**
     * Like the peek variant, but leaves e at the node where this sample ended.
     */
    public void b(vn holder, m11.a entryInfo) {
        e = a(e, holder, entryInfo, c);
    }

    /**
     * Unlike the stream variant, loops across nodes until all length bytes are copied.
     */
    public void a(int length, pr0 scratch) {
        while (length > 0) {
            if (f.c == null) {
                g9 allocation = ((eo) a).a();
                a nextNode = new a(b, f.b);
                f.c = allocation;
                f.d = nextNode;
            }
            int bytesRead = Math.min(length, (int) (f.b - g));
            a node = f;
            scratch.a(
                    node.c.a, (int) (g - node.a) + node.c.b, bytesRead);
            length -= bytesRead;
            g += bytesRead;
            if (g == f.b) {
                f = f.d;
            }
        }
    }

    /**
     * Reads the sample at entryInfo.b of size entryInfo.a into the holder and returns the node
     * where reading stopped.
     */
    private static a a(a node, vn holder,
                       m11.a entryInfo, pr0 scratch) {
        // Read encryption data if the sample is encrypted.
        if (holder.i()) {
            long offset = entryInfo.b;

            // Read the signal byte.
            scratch.c(1);
            node = a(node, offset, scratch.c(), 1);
            offset++;
            byte signalByte = scratch.c()[0];
            // E.g. signal byte 0x88 means subsample encryption with an 8-byte vector.
            boolean subsampleEncryption = (signalByte & 0x80) != 0;
            int ivSize = signalByte & 0x7F;

            // Read the initialization vector.
            um cryptoInfo = holder.b;
            byte[] initializationVector = cryptoInfo.a_4;
            // The vector is zeroed or newly made at 16 bytes, so a shorter one leaves trailing
            // zeros.
            if (initializationVector == null) {
                cryptoInfo.a_4 = new byte[16];
            } else {
                Arrays.fill(initializationVector, (byte) 0);
            }
            node = a(node, offset, cryptoInfo.a_4, ivSize);
            offset += ivSize;

            // Read the subsample count.
            int subsampleCount;
            if (subsampleEncryption) {
                scratch.c(2);
                node = a(node, offset, scratch.c(), 2);
                offset += 2;
                subsampleCount = scratch.z();
            } else {
                subsampleCount = 1;
            }

            // Write the clear and encrypted subsample sizes.
            int[] clearDataSizes = cryptoInfo.d;
            if (clearDataSizes == null || clearDataSizes.length < subsampleCount) {
                clearDataSizes = new int[subsampleCount];
            }
            int[] encryptedDataSizes = cryptoInfo.e;
            if (encryptedDataSizes == null || encryptedDataSizes.length < subsampleCount) {
                encryptedDataSizes = new int[subsampleCount];
            }

            if (subsampleEncryption) {
                // Each entry is a 2-byte clear size followed by a 4-byte encrypted size; 3
                // subsamples need 18 bytes.
                int clearDataSizesSize = 6 * subsampleCount;
                scratch.c(clearDataSizesSize);
                node = a(node, offset, scratch.c(), clearDataSizesSize);
                offset += clearDataSizesSize;
                scratch.e(0);
                for (int i = 0; i < subsampleCount; i++) {
                    clearDataSizes[i] = scratch.z();
                    encryptedDataSizes[i] = scratch.x();
                }
            } else {
                clearDataSizes[0] = 0;
                // The whole rest of the sample is one encrypted block; e.g. size 1000 with a
                // 1-byte signal and an 8-byte vector leaves 991.
                encryptedDataSizes[0] = entryInfo.a - (int) (offset - entryInfo.b);
            }

            // Populate the cryptoInfo.
            x91.a cryptoData = entryInfo.c;
            int unused = pc1.a;
            cryptoInfo.a(subsampleCount, clearDataSizes, encryptedDataSizes, cryptoData.b,
                    cryptoInfo.a_4, cryptoData.a, cryptoData.c, cryptoData.d);

            // Adjust the offset and size to take into account the bytes read.
            int bytesRead = (int) (offset - entryInfo.b);
            entryInfo.b += bytesRead;
            entryInfo.a -= bytesRead;
        }

        // Data is a 4-byte length, that many main bytes, then supplemental bytes; e.g. size 500
        // with length 300 leaves 196 supplemental bytes.
        if (holder.d()) {
            // Read the size of the sample data.
            scratch.c(4);
            node = a(node, entryInfo.b, scratch.c(), 4);
            int length = scratch.x();
            entryInfo.b += 4;
            entryInfo.a -= 4;

            // Read the sample data into the holder.
            holder.e(length);
            node = a(node, entryInfo.b, holder.c, length);
            entryInfo.b += length;
            entryInfo.a -= length;

            // Write the remaining data into the supplemental buffer.
            Buffer supplementalData = holder.f;
            // An existing buffer is reused only if it can hold all the remaining bytes.
            if (supplementalData != null && supplementalData.capacity() >= entryInfo.a) {
                ((Buffer) holder.f).clear();
            } else {
                holder.f = ByteBuffer.allocate(entryInfo.a);
            }
            node = a(node, entryInfo.b, holder.f, entryInfo.a);
        } else {
            // Write the sample data into the holder.
            holder.e(entryInfo.a);
            node = a(node, entryInfo.b, holder.c, entryInfo.a);
        }

        return node;
    }

    /**
     * The start node must not begin after absolutePosition, since the walk only moves forward;
     * copying 12 bytes from 95 in a node ending at 100 takes 5 here and 7 from the next node.
     */
    private static a a(a node, long absolutePosition,
                       ByteBuffer target, int length) {
        // Move to the node that contains absolutePosition.
        while (absolutePosition >= node.b) {
            node = node.d;
        }
        int remaining = length;
        while (remaining > 0) {
            int bytesRead = Math.min(remaining, (int) (node.b - absolutePosition));
            g9 allocation = node.c;
            target.put(allocation.a,
                    (int) (absolutePosition - node.a) + allocation.b, bytesRead);
            remaining -= bytesRead;
            absolutePosition += bytesRead;
            if (absolutePosition == node.b) {
                node = node.d;
            }
        }
        return node;
    }

    private static a a(a node, long absolutePosition,
                       byte[] target, int length) {
        // Move to the node that contains absolutePosition.
        while (absolutePosition >= node.b) {
            node = node.d;
        }
        int remaining = length;
        while (remaining > 0) {
            int bytesRead = Math.min(remaining, (int) (node.b - absolutePosition));
            g9 allocation = node.c;
            System.arraycopy(allocation.a, (int) (absolutePosition - node.a) + allocation.b,
                    target, length - remaining, bytesRead);
            remaining -= bytesRead;
            absolutePosition += bytesRead;
            if (absolutePosition == node.b) {
                node = node.d;
            }
        }
        return node;
    }

    /**
     * Chain node covering positions a up to b, holding allocation c and link d.
     */
    private static final class a implements h9.a {

        public g9 c;
        public long a;
        public long b;

        public a d;

        public a(int allocationLength, long startPosition) {
            a(allocationLength, startPosition);
        }

        public void a(int allocationLength, long startPosition) {
            db.b(this.c == null);
            this.a = startPosition;
            b = startPosition + allocationLength;
        }

        @Override
        public h9.a next() {
            // Returns null at a successor without an allocation, so iteration ends there.
            return d == null || d.c == null ? null : d;
        }

        @Override
        public g9 a() {
            return Objects.requireNonNull(c);
        }
    }

}
