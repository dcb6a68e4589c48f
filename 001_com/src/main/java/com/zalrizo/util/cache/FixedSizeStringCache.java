/*
 * Bounded least-recently-used string cache that returns one canonical copy per distinct value.
 * Each Entry sits in two structures at once: a singly linked chain per hash bucket for lookup, and
 * a doubly linked list from oldest to newest for eviction order. get moves a hit to the newest
 * end; a miss stores a fresh copy and, once maxSize entries exist, recycles the oldest Entry
 * object in place. clear drops everything, and the next get rebuilds the bucket array.
 */
package com.zalrizo.util.cache;

import com.zalrizo.util.GlobalSystem;

public final class FixedSizeStringCache implements ICache<String> {
    private static final float LOAD_FACTOR = 0.75f;

    private int maxSize;
    /**
     * Ends of the recency list; oldest is the next eviction victim.
     */
    private Entry oldest, newest;
    private int size = 0;
    private Entry[] buckets;
    private int bucketMask;

    public FixedSizeStringCache(int initialSize) {
        if (initialSize < 1) {
            throw new IllegalArgumentException("Illegal params");
        }
        this.maxSize = initialSize;
        buckets = createBuckets();
    }

    /**
     * Null is a legal key with hash 0, and a cached null counts as a hit.
     */
    public String get(String string) {
        if (buckets == null) {
            buckets = createBuckets();
        }
        final int stringHashCode;
        if (string != null) {
            stringHashCode = string.hashCode();
        } else {
            stringHashCode = 0;
        }
        int bucketIndex = stringHashCode & bucketMask;
        for (Entry e = buckets[bucketIndex]; e != null; e = e.nextInBucket_) {
            if (e.hash_ == stringHashCode) {
               if (e.value_ == string
                       || (string != null && string.equals(e.value_))) {
                  // move existing to the end
                  if (e != newest) {
                      // Since e is not newest, e.next_ is non-null, so the unlink below can always
                      // set its prev_.
                      if (e == oldest) {
                          oldest = e.next_;
                      }
                      if (e.prev_ != null) {
                          e.prev_.next_ = e.next_;
                      }
                      e.next_.prev_ = e.prev_;
                      e.prev_ = newest;
                      e.next_ = null;
                      newest.next_ = e;
                      newest = e;
                  }
                  return e.value_;
               }
            }
        }
        // The cache stores and returns its own copy, so callers get a canonical instance distinct
        // from the string first passed in.
        final String value = (string != null ? new String(string) : null);
        // When full, oldest is unlinked from its bucket chain first, so if it shares the target
        // bucket, buckets[bucketIndex] read below already excludes it.
        if (size == maxSize) {
           Entry eFound = null;
           int bucketIndex1 = oldest.hash_ & bucketMask;
           // Finds the entry just before oldest in its chain; eFound stays null when oldest heads
           // the chain.
           for (Entry e = buckets[bucketIndex1]; e != null && e != oldest; e = e.nextInBucket_) {
              eFound = e;
           }
           if (eFound != null) {
              eFound.nextInBucket_ = oldest.nextInBucket_;
           } else {
              buckets[bucketIndex1] = oldest.nextInBucket_;
           }
           Entry oldNewest = newest;
           newest = oldest;
           oldest = oldest.next_;
           // oldest becomes null only when maxSize is 1; the recycled entry is then the whole list
           // and gets no prev, so it cannot link to itself.
           if (oldest != null) {
              oldest.prev_ = null;
           } else {
              oldest = newest;
              oldNewest = null;
           }
           newest.initialize(stringHashCode, value, oldNewest, buckets[bucketIndex]);
        } else {
            newest = new Entry(stringHashCode, value, newest, buckets[bucketIndex]);
            if (oldest == null) {
               oldest = newest;
            }
            ++size;
        }
        buckets[bucketIndex] = newest;
        return value;
    }

    /**
     * Nulls the bucket array rather than emptying it; get recreates it on the next call.
     */
    public void clear() {
        GlobalSystem.getLogFacility().debug().write("Cleaning TMSFixedSizeStringCache: " + size + " entries out of " + maxSize + " have been filled");
        buckets = null;
        oldest = null;
        newest = null;
        size = 0;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (Entry e = oldest; e != null; e = e.next_) {
            sb.append(e.value_);
            if (e.next_ != null) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    public String toStringBuckets() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buckets.length; ++i) {
            for (Entry e = buckets[i]; e != null; e = e.nextInBucket_) {
                sb.append(e.value_);
                if (e.nextInBucket_ != null) {
                    sb.append(',');
                }
            }
            if (i < buckets.length - 1) {
                sb.append('|');
            }
        }
        return sb.toString();
    }

    private Entry[] createBuckets() {
        // Smallest power of two at or above maxSize/0.75: maxSize 10 gives round(13.33)=13, then
        // 16 buckets and mask 15, so hash & mask picks a bucket without modulo and negative hashes
        // still land in range.
        final int approxSize = Math.round(maxSize / LOAD_FACTOR);
        int realSize = 1;
        while (realSize < approxSize) {
            realSize <<= 1;
        }
        bucketMask = realSize - 1;
        return new Entry[realSize];
    }

    /**
     * Node shared by a bucket chain through nextInBucket_ and by the recency list through prev_
     * and next_; equality compares values, and hashCode returns the stored string hash.
     */
    static class Entry {
        Entry prev_, next_, nextInBucket_;
        String value_;
        int hash_;

        public Entry(int hash, String value, Entry prev, Entry nextInBucket) {
            initialize(hash, value, prev, nextInBucket);
        }

        /**
         * Appends this entry after prev_ by setting prev_.next_, and clears next_ so a recycled
         * entry drops its old successor.
         */
        void initialize(int hash_, String value_, Entry prev_, Entry nextInBucket_) {
            this.value_ = value_;
            this.hash_ = hash_;
            this.prev_ = prev_;
            this.next_ = null;
            if (this.prev_ != null) {
                this.prev_.next_ = this;
            }
            this.nextInBucket_ = nextInBucket_;
        }

        public final String get() {
            return value_;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }

            final String thatValue = ((Entry)o).get();
            return ((value_ == thatValue) || (value_ != null && value_.equals(thatValue)));
        }

        @Override
        public final int hashCode() {
            return hash_;
        }

        @Override
        public String toString() {
            return value_;
        }
    }
}
