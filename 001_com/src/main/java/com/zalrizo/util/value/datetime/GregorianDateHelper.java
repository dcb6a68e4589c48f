/*
 * Converts between days since 1970-01-01 and a packed date int (year in the high 16 bits, month
 * and day as BCD bytes) for 1600-03-01 through 2400-02-28. Both directions count from 2000-03-01,
 * epoch day 11017, and split the offset into 400-year, 100-year, 4-year and single-year blocks of
 * March-based years, so a leap day can only close a block. Table_ and Month_ map between a day
 * within such a year and its month and day, and the accessors unpack the result.
 */
package com.zalrizo.util.value.datetime;

public class GregorianDateHelper {
    /**
     * Index 0 is March 1 and 364 is February 28; January and February entries carry year field 1,
     * which is added to the block's start year. February 29 has no entry.
     */
    static final int[] Table_ = new int[365];

    static {
        // March-01
        int offset365 = 0;
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 3, i);
        }

        // April-01
        for (int i = 1; i <= 30; ++i) {
            Table_[offset365++] = packDate(0, 4, i);
        }

        // May-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 5, i);
        }

        // June-01
        for (int i = 1; i <= 30; ++i) {
            Table_[offset365++] = packDate(0, 6, i);
        }

        // July-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 7, i);
        }

        // August-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 8, i);
        }

        // September-01
        for (int i = 1; i <= 30; ++i) {
            Table_[offset365++] = packDate(0, 9, i);
        }

        // October-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 10, i);
        }

        // November-01
        for (int i = 1; i <= 30; ++i) {
            Table_[offset365++] = packDate(0, 11, i);
        }

        // December-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(0, 12, i);
        }

        // January-01
        for (int i = 1; i <= 31; ++i) {
            Table_[offset365++] = packDate(1, 1, i);
        }

        // February-01
        for (int i = 1; i <= 28; ++i) {
            Table_[offset365++] = packDate(1, 2, i);
        }

        assert offset365 == Table_.length : offset365 + " " + Table_.length;
    }

    public static int destructDaysSinceEpoch(int daysSinceEpoch) {
        if (-135080 <= daysSinceEpoch && daysSinceEpoch <= 157112) {
            int base = 2000;
            daysSinceEpoch -= 11017;

            // Earlier dates move up one 400-year cycle, 146097 = 4 x 36524 + 1 days. Its extra
            // day, the last, is 2000-02-29 at offset -1; shifted to 146096 it would split into
            // four whole centuries and read as 2000-03-01, so it is returned here.
            if (daysSinceEpoch < 0) {
                if (daysSinceEpoch == -1) {
                    //noinspection ConstantConditions
                    return D_2000_02_29;
                }
                daysSinceEpoch += 146097;
                base -= 400;
            }

            int x = daysSinceEpoch / 36524;
            daysSinceEpoch %= 36524;
            base += x * 100;
            x = daysSinceEpoch / 1461;
            daysSinceEpoch %= 1461;
            base += x * 4;
            // Offset 1460 is the leap day closing a 4-year block, absent from Table_; the year
            // field 4 of D_add4_02_29 lands it in the right year, e.g. 2016-02-29 is 3 x 1461 +
            // 1460 from 2000-03-01, base 2012 plus 4.
            if (daysSinceEpoch == 1460) {
                //noinspection ConstantConditions
                return packYear(base) + D_add4_02_29;
            }
            base += daysSinceEpoch / 365;
            daysSinceEpoch %= 365;
            // Addition rather than OR lets the year field 1 from Table_ carry into the year.
            // Example: epoch day 17256 gives 6239, four blocks leave 395 at base 2016, one year
            // leaves 30 at base 2017, and Table_[30] is March 31.
            int d = Table_[daysSinceEpoch];
            //noinspection ConstantConditions
            return packYear(base) + d;
        } else {
            throw new IllegalArgumentException("days=" + daysSinceEpoch + "; date is to be between 1600-03-01 (-135080) and 2400-02-28 (157112) inclusive");
        }
    }

    private static int packYear(int year) {
        return (year & 0xffff) << 16;
    }

    private static int packBcd(int v) {
        return (v / 10) << 4 | v % 10;
    }

    private static int packDate(int year, int month, int dayOfMonth) {
        return packYear(year) | packBcd(month) << 8 | packBcd(dayOfMonth);
    }

    /**
     * The accessors take a packed date, whatever the parameter name says; month and dayom decode
     * the BCD nibbles, so 0x31 gives 3 x 10 + 1 = 31.
     */
    public static int year(int daysSinceEpoch) {
        return (daysSinceEpoch >>> 16) & 0xffff;
    }

    public static int month_hi(int daysSinceEpoch) {
        return (daysSinceEpoch >>> 12) & 0x0f;
    }

    public static int month_lo(int daysSinceEpoch) {
        return (daysSinceEpoch >>> 8) & 0x0f;
    }

    public static int month(int daysSinceEpoch) {
        return month_hi(daysSinceEpoch) * 10 + month_lo(daysSinceEpoch);
    }

    public static int dayom_hi(int daysSinceEpoch) {
        return (daysSinceEpoch >>> 4) & 0x0f;
    }

    public static int dayom_lo(int daysSinceEpoch) {
        return (daysSinceEpoch >>> 0) & 0x0f;
    }

    public static int dayom(int daysSinceEpoch) {
        return dayom_hi(daysSinceEpoch) * 10 + dayom_lo(daysSinceEpoch);
    }

    static final int D_2000_02_29 = packDate(2000, 2, 29);
    static final int D_add4_02_29 = packDate(4, 2, 29);

    /**
     * Checks only day 1..31 and month 1..12, not the length of the given month. Example:
     * 2017-03-31 gives 11017 + 30 + 4 x 1461 + 365 = 17256.
     */
    public static int evaluateDaysSinceEpoch(int year, int month, int dayOfMonth) {
        if (dayOfMonth < 1 || dayOfMonth > 31)
            throw new IllegalArgumentException("dayom=" + dayOfMonth + "; it is to be between 01 and 31 inclusive");
        dayOfMonth--;

        if (month < 1 || month > 12)
            throw new IllegalArgumentException("month=" + month + "; it is to be between 01 and 12 inclusive");
        // January and February become months 10 and 11 of the previous year, so the year check and
        // the arithmetic below use March-based years and 2400-02 still passes as year 2399.
        month -= 3;
        if (month < 0) {
            month += 12;
            year -= 1;
        }

        if (year < 1600 || year >= 2400) {
            throw new IllegalArgumentException("year-month is to be between 1600-03 and 2400-02 inclusive");
        }

        //  shard = [2000, 2400)
        //  x in 2000 + shard -> x - 2000 in shard

        int base = 11017; //  date of origin
        year -= 2000;
        // Earlier years move up 400 with base -135080, the epoch day of 1600-03-01; 2000-02-29
        // thus gives 337 + 28 + 3 x 36524 + 24 x 1461 + 3 x 365 = 146096, ending at 11016.
        if (year < 0) {
            year += 400;
            base -= 146097;
        }

        int d = Month_[month];
        d += dayOfMonth;
        d += (year / 100) * 36524;
        year %= 100;
        d += (year / 4) * 1461;
        year %= 4;
        d += year * 365;

        return base + d;
    }

    /**
     * First day of each March-based month: 0 for March through 337 for February.
     */
    static final short[] Month_ = new short[12];

    static {
        int x = 0;
        Month_[0] = (short) x;
        x += 31;
        Month_[1] = (short) x;
        x += 30;
        Month_[2] = (short) x;
        x += 31;
        Month_[3] = (short) x;
        x += 30;
        Month_[4] = (short) x;
        x += 31;
        Month_[5] = (short) x;
        x += 31;
        Month_[6] = (short) x;
        x += 30;
        Month_[7] = (short) x;
        x += 31;
        Month_[8] = (short) x;
        x += 30;
        Month_[9] = (short) x;
        x += 31;
        Month_[10] = (short) x;
        x += 31;
        Month_[11] = (short) x;
    }
}
