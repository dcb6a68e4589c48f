/*
 * Hash table of strings built from byte ranges, keyed by content: get hashes the bytes, walks the
 * bucket's chain comparing characters with bytes directly, and creates a String only on a miss.
 * Chains are stored as indexes: buckets holds each chain's head slot, next links slots, strings
 * holds the values, and -1 ends a chain. When the table is full, a random non-empty bucket loses
 * its head entry and the freed slot takes the new string.
 */
package com.zalrizo.util.cache;

import com.zalrizo.bytes.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This is a very specific cache to deduplicate string instances. It is very
 * similar to {@link java.util.HashMap} with a notable difference that it can
 * compare a byte array with String.
 */
public class ByteArray2StringCache {
    /**
     * The bucket count is the capacity times 4/3, so 300 slots give 400 buckets.
     */
    private static final double BUCKET_RATIO = 4.0/3;

    private int[] buckets;
    private int[] next;
    private int nextSlot;
    private String[] strings;
    private int size;

    public ByteArray2StringCache(int initialCapacity) {
        buckets = new int[(int) (initialCapacity * BUCKET_RATIO)];
        Arrays.fill(buckets, -1);
        next = new int[initialCapacity];
        nextSlot = 0;
        strings = new String[initialCapacity];
    }

    public final String get(byte[] bytes, int off, int len) {
        final int idx = bucketIndex(bytes, off, len);
        for (int i = buckets[idx]; i != -1; i= next[i]) {
            final String s = strings[i];
            if (matches(s, bytes, off, len)) {
                return s;
            }
        }
        String newString = ByteUtils.createString(bytes, off, len);
        if (size == next.length) {
            evictRandom();
        }
        // After an eviction nextSlot points at the freed slot, so the new string lands there; the
        // entry becomes the head of its bucket's chain.
        int slot = nextSlot++;
        next[slot] = buckets[idx];
        buckets[idx] = slot;
        strings[slot] = newString;
        ++size;
        return newString;
    }

    private static boolean matches(String s, byte[] b, int off, int len) {
        if (s.length() != len) {
            return false;
        } else {
            for (int i = 0; i < len; ++i) {
                if (s.charAt(i) != b[i + off]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 31-multiplier polynomial over signed byte values, masked non-negative so the modulo in
     * bucketIndex yields a valid index.
     */
    private static int hashBytes(byte[] bytes, int off, int len) {
        int hash = 0;
        for (int i = 0; i < len; ++i) {
            hash = 31 * hash + bytes[i + off];
        }
        return hash & 0x7FFFFFFF;
    }

    private int bucketIndex(byte[] bytes, int off, int len) {
        return hashBytes(bytes, off, len) % buckets.length;
    }

    private void evictRandom() {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        int randomBucket;
        // try again until a non-empty bucket is found
        do {
            randomBucket = random.nextInt(buckets.length);
        } while (buckets[randomBucket] == -1);
        nextSlot = buckets[randomBucket];
        buckets[randomBucket] = next[nextSlot];
        --size;
    }
}
