/*
 * Mutable value for one book level, holding price, size, ordNum and time. copyOf always builds a
 * new instance. copyFrom overwrites all four fields of an existing instance and returns it, which
 * lets the book refill entries in place.
 */
package com.zalrizo.marketdata.itch;

public class MDItchPriceLevel implements IMDItchMBLLevelInfo {
    private long price;
    private long size;
    private long ordNum;
    private long time;

    public static MDItchPriceLevel copyOf(IMDItchMBLLevelInfo src) {
        return new MDItchPriceLevel().copyFrom(src);
    }

    public MDItchPriceLevel copyFrom(IMDItchMBLLevelInfo src) {
        return
                this.withPrice(src.getPrice())
                        .withSize(src.getSize())
                        .withOrdNum(src.getOrdNum())
                        .withTime(src.getTime());
    }

    @Override
    public long getPrice() {
        return price;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getOrdNum() {
        return ordNum;
    }

    @Override
    public long getTime() {
        return time;
    }

    public MDItchPriceLevel withPrice(long price) {
        this.price = price;
        return this;
    }
    public MDItchPriceLevel withSize(long size) {
        this.size = size;
        return this;
    }
    public MDItchPriceLevel withOrdNum(long ordNum) {
        this.ordNum = ordNum;
        return this;
    }
    public MDItchPriceLevel withTime(long time) {
        this.time = time;
        return this;
    }

    @Override
    public int hashCode() {
        // Time is left out of the hash. Price 100, size 5 and ordNum 2 give 100^5=97 and 97^2=99,
        // so the hash is 99. Levels that differ only in time collide, but equals still tells them
        // apart.
        return Long.hashCode(getPrice() ^ getSize() ^ getOrdNum());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IMDItchMBLLevelInfo) {
            final IMDItchMBLLevelInfo that = (IMDItchMBLLevelInfo) o;
            // Compares against any IMDItchMBLLevelInfo, including its time.
            return this.getPrice() == that.getPrice() && this.getSize() == that.getSize() && this.getOrdNum() == that.getOrdNum()
                    && this.getTime() == that.getTime();
        }
        return false;
    }

    @Override
    public String toString() {
        return "(price=" + getPrice() + " size=" + getSize() + " ordnum=" + getOrdNum() + " time=" + getTime() + ")";
    }
}
