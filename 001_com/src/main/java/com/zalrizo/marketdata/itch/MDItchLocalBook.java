/*
 * Keeps a local copy of a level book by applying a snapshot and then incremental insert, remove
 * and change events, and exposes the result through the snapshot interface. Levels sit in two
 * lists indexed directly by the side byte, so a side other than 0 or 1 fails in List.get. Stored
 * levels are mutable MDItchPriceLevel objects. The snapshot and insert paths copy incoming data,
 * while the change and remove paths refill existing objects, so an instance obtained from
 * getPriceLevel can change later.
 */
package com.zalrizo.marketdata.itch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MDItchLocalBook implements IMDItchMBLHandler, IMDItchMBLSnapshot {
    private int maxDepth;
    private final List<List<MDItchPriceLevel>> priceLevels =
            Arrays.asList(
                new ArrayList<>(), new ArrayList<>()
            );

    @Override
    public int getMaxDepth() {
        return maxDepth;
    }

    @Override
    public int getDepth(byte side) {
        return priceLevels.get(side).size();
    }

    @Override
    public IMDItchMBLLevelInfo getPriceLevel(byte side, int level) {
        return priceLevels.get(side).get(level);
    }

    public MDItchLocalBook withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    public MDItchLocalBook addPriceLevel(byte side, MDItchPriceLevel level) {
        priceLevels.get(side).add(level);
        return this;
    }

    @Override
    public void onSnapshot(IMDItchMBLSnapshot snapshot) {
        // The snapshot replaces the whole book and copies every level, so later changes to the
        // source objects do not reach this book.
        maxDepth = snapshot.getMaxDepth();
        for (byte side = 0; side < 2; side++) {
            final int depth = snapshot.getDepth(side);
            final List<MDItchPriceLevel> l = priceLevels.get(side);
            l.clear();
            for (int i = 0; i < depth; i++) {
                l.add(MDItchPriceLevel.copyOf(snapshot.getPriceLevel(side, i)));
            }
        }
    }

    @Override
    public void onInsertLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
        final List<MDItchPriceLevel> l = priceLevels.get(location.getSide());
        l.add(location.getLevel(), MDItchPriceLevel.copyOf(level));
        int s = l.size();
        // Trims from the tail after the insert. With maxDepth 3 and three levels, an insert at
        // index 1 pushes the old third level to index 3, which is then removed. While maxDepth is
        // still 0, every inserted level is dropped.
        while (s > maxDepth) {
            l.remove(--s);
        }
    }

    @Override
    public void onRemoveLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
        final List<MDItchPriceLevel> l = priceLevels.get(location.getSide());
        final MDItchPriceLevel ll = l.remove(location.getLevel());
        // a non-null level refills the removed entry and appends it at the end of the book
        if (level != null) {
            l.add(ll.copyFrom(level));
        }
    }

    @Override
    public void onChangeLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
        final List<MDItchPriceLevel> l = priceLevels.get(location.getSide());
        // Overwrites the stored level in place, so the index must already exist.
        l.get(location.getLevel()).copyFrom(level);
    }

    @Override
    public int hashCode() {
        // Level hashes leave out time, so two equal MDItchLocalBook objects also hash alike.
        return maxDepth ^ priceLevels.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IMDItchMBLSnapshot) {
            final IMDItchMBLSnapshot that = (IMDItchMBLSnapshot) o;
            if (this.getMaxDepth() != that.getMaxDepth()) {
                return false;
            }
            for (byte side = 0; side < 2; side++) {
                int depth = this.getDepth(side);
                if (depth != that.getDepth(side)) {
                    return false;
                }
                for (int i = 0; i < depth; i++) {
                    if (!this.getPriceLevel(side, i).equals(that.getPriceLevel(side, i))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "maxDepth=" + getMaxDepth() + " levels=" + priceLevels;
    }
}
