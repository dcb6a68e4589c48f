/*
 * Splits a double into a signed whole part, a count of 1/divider units, and a leftover of a
 * quarter, a half or three quarters of one such unit. toFraction does all the computing when a
 * value is set, and the getters only format the stored fields as text.
 */
package com.zalrizo.util;

public class Fraction {

    public enum RemainderGranularity {
        None, PlainQuarters, AdvancedQuarters
    };

    /**
     * Holds one row per quarter leftover (a quarter, a half, three quarters), indexed by
     * restValueRef_. Column 0 serves PlainQuarters, and column 1 serves AdvancedQuarters with the
     * Unicode fraction characters.
     */
    private final static String[][] restSymbols = { { ".25", "\u00BC" }, { "+", "\u00BD" }, { ".75", "\u00BE" } };
    protected int wholeValue_;
    protected int fractionValue_;
    protected int dividerValue_;
    protected int sign_;
    /**
     * Row of restSymbols for the leftover, or -1 when there is none.
     */
    protected int restValueRef_;

    public boolean alwaysReturnSignMode = false;

    public Fraction() {}

    public Fraction(double value, int divider) {
        toFraction(value, divider);
    }

    public Fraction(double value, int divider, boolean alwaysReturnSignMode) {
        this(value, divider);
        this.alwaysReturnSignMode = alwaysReturnSignMode;
    }

    public final void setValue(double value, int divider) {
        toFraction(value, divider);
    }

    public final void setValue(double value, int divider, boolean alwaysReturnSignMode) {
        toFraction(value, divider);
        this.alwaysReturnSignMode = alwaysReturnSignMode;
    }

    protected final void toFraction(double value, int divider) {
        if (divider <= 0) {
            throw new IllegalArgumentException();
        }
        double roundedUnscaledValue;
        sign_ = value < 0 ? -1 : (value == 0 ? 0 : 1);

        // The cast truncates toward zero, so the whole part keeps the sign while the fraction is
        // counted from the absolute remainder: -2.5 with divider 2 gives whole -2 and fraction 1.
        wholeValue_ = (int) value;
        // The 1e-06 absorbs floating error. For 2.3 with divider 10, 2.3 - 2 is slightly under
        // 0.3, and times 10 it is just under 3, so truncation alone would give 2 instead of 3.
        fractionValue_ = (int) (Math.abs(value - wholeValue_) * divider + 1e-06);
        dividerValue_ = divider;

        if (fractionValue_ != 0) {
        }
        // With divider 1, any counted unit moves into the whole part, so the fraction is always 0
        // there.
        if (dividerValue_ == 1) {
            wholeValue_ += sign_ * fractionValue_;
            fractionValue_ = 0;
        }

        // remainder in quarters of one divider unit
        roundedUnscaledValue = UtilityFunctions.roundToPrecision(UtilityFunctions.roundToNearest((Math.abs(value - wholeValue_) - (double) fractionValue_ / (double) dividerValue_)
                * (double) dividerValue_, 0.25), 10);
        // The leftover selects the restSymbols row. For 2.375 with divider 4, the fraction is 1
        // and the leftover is (0.375 - 0.25) * 4 = 0.5, so restValueRef_ becomes 1.
        if (roundedUnscaledValue == 0.25) {
            restValueRef_ = 0;
        } else if (roundedUnscaledValue == 0.5) {
            restValueRef_ = 1;
        } else if (roundedUnscaledValue == 0.75) {
            restValueRef_ = 2;
        } else {
            restValueRef_ = -1;
            // A leftover rounded up to a whole unit is added to the fraction. A fraction that
            // reaches the divider carries into the whole part in the sign's direction: with
            // divider 4, a count of 4 becomes whole plus or minus 1 and fraction 0.
            if (roundedUnscaledValue == 1.0) {
                fractionValue_++;
                if (fractionValue_ == divider) {
                    wholeValue_ += sign_;
                    fractionValue_ = 0;
                }
            }
        }
    }

    public final String getFractionValue() {
        return (fractionValue_ == 0) ? "0" : Integer.toString(fractionValue_);
    }

    public final int getFractionIntValue() {
        return fractionValue_;
    }

    public final String getDividerValue() {
        // Empty only before any value is set, since toFraction rejects a divider of zero.
        return (dividerValue_ == 0) ? "" : Integer.toString(dividerValue_);
    }

    public final int getDividerIntValue() {
        return dividerValue_;
    }

    public final String getWholeValue() {
        if (alwaysReturnSignMode) {
            if (sign_ > 0) {
                return "+" + wholeValue_;
            } else if (wholeValue_ == 0 && sign_ < 0) {
                return "-0";
            }
        }
        String retValue = Integer.toString(wholeValue_);
        // A value such as -0.5 with divider 2 has whole 0 and fraction 1, so the minus is
        // prepended to keep the sign visible.
        if (fractionValue_ != 0 && sign_ < 0 && wholeValue_ == 0) {
            return "-" + retValue;
        }
        return retValue;
    }

    public final int getWholeIntValue() {
        return wholeValue_;
    }

    public final int getSign() {
        return sign_;
    }

    protected char getSignChar(int sign) {
        // Codes 32, 45 and 43 are space, minus and plus. A sign of 0 gives a space.
        int ch = 32;
        switch (sign) {
        case -1:
            ch = 45;
            break;
        case 1:
            ch = 43;
            break;
        }
        return (char) ch;
    }

    public char getSignChar() {
        return getSignChar(getSign());
    }

    public String getRestValue(RemainderGranularity gran) {
        if (restValueRef_ < 0 || gran == RemainderGranularity.None) {
            return "";
        }
        int granRef = (gran == RemainderGranularity.PlainQuarters ? 0 : 1);
        return restSymbols[restValueRef_][granRef];
    }

    /**
     * Finds the greatest common divisor by repeated subtraction: 12 and 8 become 4 and 8, then 4
     * and 4, returning 4. Both arguments must be positive, or the loop does not end.
     */
    protected final int MinCommonDivider(int l, int r) {
        while (l != r) {
            if (l < r) {
                r -= l;
            } else {
                l -= r;
            }
        }
        return l;
    }
}
