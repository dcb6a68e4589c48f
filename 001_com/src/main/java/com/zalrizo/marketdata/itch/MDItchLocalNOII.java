/*
 * Holds one mutable imbalance record, filled field by field through fluent setters or copied whole
 * from any IMDItchNOII. The two per-side best entries are allocated once in the constructor and
 * never replaced. withBest and copyFrom copy values into them, so references returned by getBest
 * keep pointing at live data that later updates overwrite. Sides index a two-slot array, so only 0
 * and 1 are valid.
 */
package com.zalrizo.marketdata.itch;

import java.util.Arrays;
import java.util.Objects;

public class MDItchLocalNOII implements IMDItchNOII {
    private final MDItchPriceSize[] bests = new MDItchPriceSize[2];

    private long time;
    private long pairedQuantity;
    private long imbalanceQuantity;
    private char imbalanceDirection;
    private long equilibriumPrice;
    private char crossType;
    private char extension;

    /**
     * Allocating both entries up front lets withBest copy into them without null checks.
     */
    public MDItchLocalNOII() {
        for (byte i = 0; i < 2; i++) {
            bests[i] = new MDItchPriceSize();
        }
    }

    /**
     * @return a deep copy of the src with the type MDItchLocalNOII.
     *         Return null if src is null.
     */
    public static MDItchLocalNOII copyOf(IMDItchNOII src) {
        // Allocates a fresh record with its own best entries before copying.
        return src != null ? new MDItchLocalNOII().copyFrom(src) : null;
    }

    /**
     * Copies all fields, including both best sides, from the src.
     * @return this.
     */
    public MDItchLocalNOII copyFrom(IMDItchNOII src) {
        // Best sides are copied before the scalar fields. Every setter returns this, so the scalar
        // chain ends by returning the filled record.
        for (byte i = 0; i < 2; i++) {
            this.withBest(i, src.getBest(i));
        }
        return
                this.withTime(src.getTime())
                        .withPairedQuantity(src.getPairedQuantity())
                        .withImbalanceQuantity(src.getImbalanceQuantity())
                        .withImbalanceDirection(src.getImbalanceDirection())
                        .withEquilibriumPrice(src.getEquilibriumPrice())
                        .withCrossType(src.getCrossType())
                        .withExtension(src.getExtension());
    }

    @Override
    public long getTime() {
        return time;
    }

    public MDItchLocalNOII withTime(long time) {
        this.time = time;
        return this;
    }

    @Override
    public long getPairedQuantity() {
        return pairedQuantity;
    }

    public MDItchLocalNOII withPairedQuantity(long pairedQuantity) {
        this.pairedQuantity = pairedQuantity;
        return this;
    }

    @Override
    public long getImbalanceQuantity() {
        return imbalanceQuantity;
    }

    public MDItchLocalNOII withImbalanceQuantity(long imbalanceQuantity) {
        this.imbalanceQuantity = imbalanceQuantity;
        return this;
    }

    @Override
    public char getImbalanceDirection() {
        return imbalanceDirection;
    }

    /**
     * Direction, cross type and extension are stored as the given chars, and no value is checked.
     */
    public MDItchLocalNOII withImbalanceDirection(char imbalanceDirection) {
        this.imbalanceDirection = imbalanceDirection;
        return this;
    }

    @Override
    public long getEquilibriumPrice() {
        return equilibriumPrice;
    }

    public MDItchLocalNOII withEquilibriumPrice(long equilibriumPrice) {
        this.equilibriumPrice = equilibriumPrice;
        return this;
    }

    @Override
    public char getCrossType() {
        return crossType;
    }

    public MDItchLocalNOII withCrossType(char crossType) {
        this.crossType = crossType;
        return this;
    }

    @Override
    public IMDItchPriceSize getBest(byte side) {
        return bests[side];
    }

    public MDItchLocalNOII withBest(byte side, IMDItchPriceSize best) {
        // Copies into the held entry instead of keeping the caller's object, so later changes to
        // best are not seen here.
        bests[side].copyFrom(best);
        return this;
    }

    @Override
    public char getExtension() {
        return extension;
    }

    public MDItchLocalNOII withExtension(char extension) {
        this.extension = extension;
        return this;
    }

    @Override
    public int hashCode() {
        // Only the time feeds the hash, and equals also checks the time, so two equal records hash
        // alike. Objects.hashCode boxes the long, which gives the same value as Long.hashCode.
        return Objects.hashCode(getTime());
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any IMDItchNOII implementation, compares every scalar field first and then each
        // side's best through its own equals.
        if (o instanceof IMDItchNOII) {
            final IMDItchNOII that = (IMDItchNOII) o;
            // A scalar mismatch returns before any best entry is compared.
            if (this.getTime() != that.getTime()) {
                return false;
            }
            if (this.getPairedQuantity() != that.getPairedQuantity()) {
                return false;
            }
            if (this.getImbalanceQuantity() != that.getImbalanceQuantity()) {
                return false;
            }
            if (this.getImbalanceDirection() != that.getImbalanceDirection()) {
                return false;
            }
            if (this.getEquilibriumPrice() != that.getEquilibriumPrice()) {
                return false;
            }
            if (this.getCrossType() != that.getCrossType()) {
                return false;
            }
            if (this.getExtension() != that.getExtension()) {
                return false;
            }
            for (byte side = 0; side < 2; side++) {
                if (!Objects.equals(this.getBest(side), that.getBest(side))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Lists both best entries through Arrays.toString, which relies on their own toString.
        return
                " Time=" + this.getTime() +
                " PairedQuantity=" + this.getPairedQuantity() +
                " ImbalanceQuantity=" + this.getImbalanceQuantity() +
                " ImbalanceDirection=" + this.getImbalanceDirection() +
                " EquilibriumPrice=" + this.getEquilibriumPrice() +
                " CrossType=" + this.getCrossType() +
                " Bests=" + Arrays.toString(bests) +
                " Extension=" + this.getExtension()
                ;
    }
}
