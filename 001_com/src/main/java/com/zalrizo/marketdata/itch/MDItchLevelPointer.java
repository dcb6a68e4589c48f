/*
 * Mutable side-and-level address whose fluent setters return this, so one instance can be refilled
 * for each event instead of allocating a new one. Equality and hash depend on the mutable fields,
 * so changing an instance while it is a hash key breaks lookups.
 */
package com.zalrizo.marketdata.itch;

public class MDItchLevelPointer implements IMDItchMBLLevelPointer {
    private byte side;
    private int level;

    @Override
    public byte getSide() {
        return side;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public MDItchLevelPointer withSide(byte side) {
        this.side = side;
        return this;
    }

    public MDItchLevelPointer withLevel(int level) {
        this.level = level;
        return this;
    }

    @Override
    public int hashCode() {
        // Returns the XOR of the two fields; side 1 and level 3 give 2.
        return getSide() ^ getLevel();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IMDItchMBLLevelPointer) {
            final IMDItchMBLLevelPointer lvl = (IMDItchMBLLevelPointer) o;
            return getSide() == lvl.getSide() && getLevel() == lvl.getLevel();
        }
        return false;
    }

    @Override
    public String toString() {
        return "side=" + getSide() + " level=" + getLevel();
    }
}
