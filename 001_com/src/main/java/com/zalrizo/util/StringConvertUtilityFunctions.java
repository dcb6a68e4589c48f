/*
 * Turns numbers and calendar values into text and back without general-purpose formatters.
 * Integers, longs, doubles and floats are written digit by digit into an Appendable, a
 * StringBuilder or the char array of an SBuffer, and compact "ccyymmdd-hh:mm:ss[.SSS]" date and
 * time texts are read into and written from Calendar objects. The StringBuilder overloads call the
 * Appendable ones and absorb the checked IOException. Each parser fills the Calendar it is given
 * and returns it. It tries a fixed-layout fast path first, then lenient forms such as ODBC
 * escapes, dashed dates or epoch milliseconds. The last methods map between field values and their
 * descriptions through field metadata, falling back to case-insensitive matches.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds only static members; the lookup tables at the end (ZEROS, CHAR_FOR_DIGIT, POWERS_OF_TEN
 * and the prebuilt extreme-value char arrays) are shared by the formatting methods.
 */
public class StringConvertUtilityFunctions {

    /**
     * Chooses a branch by digit count and peels digits off by dividing by descending powers of
     * ten, so no intermediate String is built. Negatives get '-' and are negated first. Example
     * 4075: the under-10000 branch writes 4075/1000 = 4, then from 75 writes 75/100 = 0, 75/10 = 7
     * and 75%10 = 5, giving "4075".
     */
    public static void appendInt(Appendable buffer, int result) throws IOException {
        if (result < 0) {
            // MIN_VALUE is the one int whose negation overflows back to itself, so its text comes
            // from the constant before the sign handling.
            if (result == Integer.MIN_VALUE) {
                buffer.append(minIntString);
                return;
            }
            buffer.append('-');
            result = -result;
        }
        if (result < 10) {
            buffer.append(CHAR_FOR_DIGIT[result]);
        } else if (result < 100) {
            buffer.append(CHAR_FOR_DIGIT[result / 10]);
            buffer.append(CHAR_FOR_DIGIT[result % 10]);
        } else if (result < 1000) {
            buffer.append(CHAR_FOR_DIGIT[result / 100]);
            int temp = result % 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 10000) {
            buffer.append(CHAR_FOR_DIGIT[result / 1000]);
            int temp = result % 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 100000) {
            buffer.append(CHAR_FOR_DIGIT[result / 10000]);
            int temp = result % 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 1000000) {
            buffer.append(CHAR_FOR_DIGIT[result / 100000]);
            int temp = result % 100000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000]);
            temp %= 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 10000000) {
            buffer.append(CHAR_FOR_DIGIT[result / 1000000]);
            int temp = result % 1000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100000]);
            temp %= 100000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000]);
            temp %= 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 100000000) {
            buffer.append(CHAR_FOR_DIGIT[result / 10000000]);
            int temp = result % 10000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000000]);
            temp %= 1000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100000]);
            temp %= 100000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000]);
            temp %= 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else if (result < 1000000000) {
            buffer.append(CHAR_FOR_DIGIT[result / 100000000]);
            int temp = result % 100000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000000]);
            temp %= 10000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000000]);
            temp %= 1000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100000]);
            temp %= 100000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000]);
            temp %= 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        } else {
            buffer.append(CHAR_FOR_DIGIT[result / 1000000000]);
            int temp = result % 1000000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100000000]);
            temp %= 100000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000000]);
            temp %= 10000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000000]);
            temp %= 1000000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100000]);
            temp %= 100000;
            buffer.append(CHAR_FOR_DIGIT[temp / 10000]);
            temp %= 10000;
            buffer.append(CHAR_FOR_DIGIT[temp / 1000]);
            temp %= 1000;
            buffer.append(CHAR_FOR_DIGIT[temp / 100]);
            temp %= 100;
            buffer.append(CHAR_FOR_DIGIT[temp / 10]);
            buffer.append(CHAR_FOR_DIGIT[temp % 10]);
        }
    }

    /**
     * The cast selects the Appendable overload instead of recursing into this one;
     * StringBuilder.append declares no IOException, so the catch only satisfies the
     * checked-exception rule.
     */
    public static void appendInt(StringBuilder buffer, int value) {
        try {
            appendInt((Appendable) buffer, value);
        } catch (IOException ignore) {
        }
    }

    public static String intToString(int value) {
        // Eleven chars fit the longest int text, "-2147483648".
        StringBuilder buffer = new StringBuilder(11);
        appendInt(buffer, value);
        return buffer.toString();
    }

    public static String doubleToString(double value) {
        StringBuilder sb = new StringBuilder(27);
        appendDouble(sb, value);
        return sb.toString();
    }

    /**
     * Public Appendable entry that passes straight to appendDoubleText; an IOException from the
     * target propagates to the caller.
     */
    public static void appendDouble(Appendable buffer, double value) throws IOException {
        appendDoubleText(value, buffer);
    }

    /**
     * Same formatting for a StringBuilder, where no IOException can arise.
     */
    public static void appendDouble(StringBuilder buffer, double value) {
        try {
            appendDoubleText(value, buffer);
        } catch (IOException ignore) {
        }
    }

    /**
     * Writes a double in plain positional notation instead of scientific form. Special values and
     * zeros return early. Otherwise the magnitude band picks a multiplier that turns the value
     * into a long, the last two digits of that long are dropped with half-up rounding, and
     * appendFixedPoint places the point and drops trailing zeros. Magnitudes below 1e-14 print as
     * "0" and those of 1e15 or more go to Double.toString.
     */
    private static void appendDoubleText(double value, Appendable sb) throws IOException {
        if (value == Double.NEGATIVE_INFINITY) {
            sb.append(NEGATIVE_INFINITY_STRING);
            return;
        }
        if (value == Double.POSITIVE_INFINITY) {
            sb.append(POSITIVE_INFINITY_STRING);
            return;
        }
        // NaN is the only double not equal to itself, so this test catches every NaN bit pattern.
        if (value != value) {
            sb.append(NaN_STRING);
            return;
        }
        // 0.0 and -0.0 compare equal, so the sign bit is read from the raw bits to write "-0" for
        // negative zero.
        if (value == 0d) {
            if ((Double.doubleToLongBits(value) & DOUBLE_SIGN_MASK) != 0) {
                sb.append('-');
            }
            sb.append('0');
            return;
        }
        // From here value holds the magnitude and neg remembers the sign.
        boolean neg = false;
        if (value < 0) {
            value = -value;
            neg = true;
        }
        // Below 1e-14 the output is a bare "0"; the sign is only written in the else branch, so
        // tiny negatives also print as "0".
        if (value < 0.00000000000001) {
            sb.append('0');
        } else {
            if (neg) {
                sb.append('-');
            }
            // Every band below 0.1 uses the multiplier 1e16, so z is the count of zeros between
            // "0." and the first significant digit, and each lower band keeps one fewer digit:
            // [0.01,0.1) keeps 13 after rounding, this band only one. Example 3e-14: it scales to
            // about 300 and rounds to 3. It is written as "0." plus twelve zeros, then
            // appendFixedPoint(3, -13) adds "03", giving 0.00000000000003.
            if (value >= 0.00000000000001 && value < 0.00000000000010) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 12;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000000000010 && value < 0.00000000000100) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 11;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000000000100 && value < 0.00000000001000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 10;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000000001000 && value < 0.00000000010000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 9;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000000010000 && value < 0.00000000100000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 8;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000000100000 && value < 0.00000001000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 7;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000001000000 && value < 0.00000010000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 6;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000010000000 && value < 0.00000100000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 5;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00000100000000 && value < 0.00001000000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 4;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00001000000000 && value < 0.00010000000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 3;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00010000000000 && value < 0.00100000000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 2;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.00100000000000 && value < 0.01000000000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 1;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.01000000000000 && value < 0.10000000000000) {
                long tempLong = (long) (value * 10000000000000000d);
                long rawLong = tempLong;
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                int z = 0;
                if (tempLong / rawLong > 100)
                    z++;
                sb.append(ZERO_DOT).append(ZEROS[z]);
                appendFixedPoint(sb, tempLong, -z - 1);
            } else if (value >= 0.1 && value < 1.0) {
                long tempLong = (long) (value * 10000000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                if (tempLong >= 100000000000000L) {
                    appendFixedPoint(sb, tempLong, 1);
                } else {
                    sb.append(ZERO_DOT);
                    appendFixedPoint(sb, tempLong, -1);
                }
            } else if (value >= 1.0 && value < 10.0) {
                long tempLong = (long) (value * 10000000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 1);
            } else if (value >= 10.0 && value < 100.0) {
                long tempLong = (long) (value * 1000000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 2);
            } else if (value >= 100.0 && value < 1000.0) {
                long tempLong = (long) (value * 100000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 3);
            } else if (value >= 1000.0 && value < 10000.0) {
                long tempLong = (long) (value * 10000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 4);
            } else if (value >= 10000.0 && value < 100000.0) {
                long tempLong = (long) (value * 1000000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 5);
            } else if (value >= 100000.0 && value < 1000000.0) {
                long tempLong = (long) (value * 100000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 6);
            } else if (value >= 1000000.0 && value < 10000000.0) {
                long tempLong = (long) (value * 10000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 7);
            } else if (value >= 10000000.0 && value < 100000000.0) {
                long tempLong = (long) (value * 1000000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 8);
            } else if (value >= 100000000.0 && value < 1000000000.0) {
                long tempLong = (long) (value * 100000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 9);
            } else if (value >= 1000000000.0 && value < 10000000000.0) {
                long tempLong = (long) (value * 10000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 10);
            } else if (value >= 10000000000.0 && value < 100000000000.0) {
                long tempLong = (long) (value * 1000000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 11);
            } else if (value >= 100000000000.0 && value < 1000000000000.0) {
                long tempLong = (long) (value * 100000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 12);
            } else if (value >= 1000000000000.0 && value < 10000000000000.0) {
                long tempLong = (long) (value * 10000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 13);
            } else if (value >= 10000000000000.0 && value < 100000000000000.0) {
                long tempLong = (long) (value * 1000d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 14);
            } else if (value >= 100000000000000.0 && value < 1000000000000000d) {
                long tempLong = (long) (value * 100d);
                long tempLong2 = tempLong % 100;
                tempLong /= 100;
                if (tempLong2 >= 50)
                    tempLong++;
                appendFixedPoint(sb, tempLong, 15);
            } else {
                // use the standard implementation for the rest of double numbers
                sb.append(Double.toString(value));
            }
        }
    }

    /**
     * Appends the digits of {@code value}, putting the decimal point after {@code divider} integer digits
     * (a negative divider skips leading fraction digits) and dropping trailing zeros of the fraction.
     */
    private static void appendFixedPoint(Appendable sb, long value, int divider) throws IOException {
        // A 16-digit value means rounding carried into a new leading digit; for 9.999999999999998
        // the band code produces 1000000000000000. Moving the point one place right keeps the
        // magnitude, and the top position then holds the digit 10, which is written as "10" below,
        // so the result is "10".
        if (value >= 1000000000000000L && divider <= 15) {
            divider++;
        }
        // pendingZeros holds fraction zeros that are written only once a later non-zero digit
        // shows they are not trailing; j counts positions already written and is compared with
        // divider to find where the point goes.
        int pendingZeros = 0;
        int j = 0;
        // leadingZero becomes true after the first non-zero integer digit, after which zero
        // integer digits are printed instead of skipped.
        boolean leadingZero = false;
        // Index i stands for the digit worth POWERS_OF_TEN[i] = 10^(14-i) of a 15-digit value. A
        // negative divider starts the scan at index -divider, whose digit is the first one after
        // the "0." and zeros the caller already wrote.
        for (int i = divider > 0 ? 0 : -divider; i < 15; i++) {
            long digit = value / POWERS_OF_TEN[i];
            value -= digit * POWERS_OF_TEN[i];
            // Once j reaches divider, every further digit is a fraction digit.
            if (j >= divider) {
                if (digit != 0) {
                    // The point is written only before the first non-zero fraction digit, so a
                    // whole number ends without one; with a negative divider j never equals it,
                    // and no point is written here because the caller wrote "0.".
                    if (j == divider) {
                        sb.append('.');
                        j++;
                    }
                    if (pendingZeros > 0) {
                        sb.append(ZEROS[pendingZeros]);
                        j += pendingZeros;
                        pendingZeros = 0;
                    }
                    sb.append(CHAR_FOR_DIGIT[(int) digit]);
                    j++;
                } else {
                    pendingZeros++;
                }
                // A zero remainder means every later digit is zero too, so returning drops the
                // held zeros. Example 100.0: digits 1, 0 and 0 are written and the fourth position
                // returns, giving "100".
                if (digit == 0 && value == 0) {
                    return;
                }
            } else if (digit != 0) {
                // Only the carried case above yields 10 here; it prints as two characters and
                // advances j by two so the point position stays right.
                if (digit == 10) {
                    sb.append('1').append('0');
                    j += 2;
                } else {
                    sb.append(CHAR_FOR_DIGIT[(int) digit]);
                    j++;
                }
                leadingZero = true;
            } else if (leadingZero) {
                sb.append('0');
                j++;
            }
        }
    }

    /**
     * The three special texts match what appendDoubleText and Double.toString write, so formatted
     * output reads back; everything else goes to Double.parseDouble, which throws
     * NumberFormatException on bad text and NullPointerException on null.
     */
    public static double stringToDouble(String valueString) throws NumberFormatException {
        if (NEGATIVE_INFINITY_STRING.equals(valueString)) {
            return Double.NEGATIVE_INFINITY;
        } else if (POSITIVE_INFINITY_STRING.equals(valueString)) {
            return Double.POSITIVE_INFINITY;
        } else if (NaN_STRING.equals(valueString)) {
            return Double.NaN;
        } else {
            return Double.parseDouble(valueString);
        }
    }

    /**
     * Writes the compact "ccyymmdd-hh:mm:ss" layout, with ".SSS" when millis is set, which is the
     * layout the fast path of stringToDateTime reads back. The year is written unpadded by
     * appendMonthYear.
     */
    public static void appendDateTime(Appendable buffer, Calendar value, boolean millis) throws IOException {
        appendDate(buffer, value);
        buffer.append('-');
        appendTime(buffer, value, millis);
    }

    /**
     * StringBuilder variant; the empty catch covers an IOException that StringBuilder never
     * throws.
     */
    public static void appendDateTime(StringBuilder buffer, Calendar value, boolean millis) {
        try {
            appendDateTime((Appendable) buffer, value, millis);
        } catch (IOException ignore) {
        }
    }

    public static String dateTimeToString(Calendar calendar, boolean millis) {
        // 17 is the length of "ccyymmdd-hh:mm:ss", and millisSuffixLength adds four for ".SSS".
        StringBuilder buffer = new StringBuilder(17 + (millis ? millisSuffixLength : 0));
        appendDateTime(buffer, calendar, millis);
        return buffer.toString();
    }

    public static Calendar stringToDateTime(String dateTimeString) throws ParseException {
        // Parses into the calendar returned by Value.getPureCalendar(), keeping milliseconds.
        return stringToDateTime(dateTimeString, Value.getPureCalendar());
    }

    /**
     * Clears the calendar, then accepts three forms: an ODBC "{ts '...'}" escape, unwrapped to its
     * quoted text; a dashed "ccyy-mm-dd hh:mm:ss" text, rewritten to the compact form; and a bare
     * number taken as epoch milliseconds. Compact text is split into date and time and handed to
     * stringToDate and stringToTime.
     */
    private static Calendar parseDateTimeLenient(String dateTimeString, Calendar calendar, boolean ignoreMillis) throws ParseException {
        calendar.clear();
        String str = dateTimeString.trim();
        if (UtilityFunctions.isStringLike(str, "{ts '????-??-?? ??:??:*'}")) {
            str = str.substring(str.indexOf('\'') + 1, str.lastIndexOf('\''));
        }
        if (str.length() >= 10 && UtilityFunctions.isStringLike(str, "????-??-?? ??:??:*")) {
            // Removing every dash and turning the space into '-' changes "ccyy-mm-dd hh:mm:ss"
            // into "ccyymmdd-hh:mm:ss".
            str = str.replace("-", "").replace(" ", "-");
            if (str.length() == 8) {
                str = str + "-00:00:00";
            }
        }
        int length = str.length();
        // A '-' at index 8 marks the compact date-time form. The time is parsed into a clone
        // because stringToTime clears its calendar and sets it from a millisecond count, which
        // would lose the date already set here, so only the four time-of-day fields are copied
        // back.
        if (length > 8 && str.charAt(8) == '-') {
            // "ccyymmdd-hh:mm" (14 chars) is the shortest text accepted here; anything shorter
            // throws with its length as the error offset.
            if (length < 14) { // length < "ccyymmdd-hh:mm".length()
                throw new ParseException("Unparseable date: \"" + str + "\". Wrong date length", length);
            }
            stringToDate(str.substring(0, 8), calendar);
            Calendar time = (Calendar) calendar.clone();
            stringToTime(str.substring(9), time, ignoreMillis);
            calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
        } else {
            try {
                // Without the date-time layout the text must be an epoch millisecond count; a
                // NumberFormatException is turned into a ParseException at offset 0.
                calendar.setTimeInMillis(Long.parseLong(str));
            } catch (NumberFormatException e) {
                throw new ParseException("Unparseable date: \"" + str + "\".", 0);
            }
        }
        return calendar;
    }

    /**
     * Same as the three-argument form, keeping milliseconds.
     */
    public static Calendar stringToDateTime(String dateTimeString, Calendar pureCalendar) throws ParseException {
        return stringToDateTime(dateTimeString, pureCalendar, false);
    }

    /**
     * Fast path for exactly "ccyymmdd-hh:mm:ss" (17 chars), or that plus ".SSS" (21 chars), with
     * ASCII digits in every digit slot. The length test comes first and short-circuits, so
     * charAt(17..20) runs only on 21-char texts and charAt(0..16) only on 17- or 21-char texts.
     * Any other text, including one with surrounding spaces, goes to parseDateTimeLenient, which
     * trims it.
     */
    public static Calendar stringToDateTime(String dateTimeString, Calendar calendar, boolean ignoreMillis)
            throws ParseException {
        String str = dateTimeString;
        int length = str.length();
        if ((length != 17 && // length of "ccyymmdd-hh:mm:ss"
                (length != 21 || str.charAt(17) != '.' ||
                        str.charAt(18) < '0' || str.charAt(18) > '9' ||
                        str.charAt(19) < '0' || str.charAt(19) > '9' ||
                        str.charAt(20) < '0' || str.charAt(20) > '9'))
                || str.charAt(8) != '-' || str.charAt(11) != ':' || str.charAt(14) != ':' ||
                str.charAt(0) < '0' || str.charAt(0) > '9' ||
                str.charAt(1) < '0' || str.charAt(1) > '9' ||
                str.charAt(2) < '0' || str.charAt(2) > '9' ||
                str.charAt(3) < '0' || str.charAt(3) > '9' ||
                str.charAt(4) < '0' || str.charAt(4) > '9' ||
                str.charAt(5) < '0' || str.charAt(5) > '9' ||
                str.charAt(6) < '0' || str.charAt(6) > '9' ||
                str.charAt(7) < '0' || str.charAt(7) > '9' ||
                str.charAt(9) < '0' || str.charAt(9) > '9' ||
                str.charAt(10) < '0' || str.charAt(10) > '9' ||
                str.charAt(12) < '0' || str.charAt(12) > '9' ||
                str.charAt(13) < '0' || str.charAt(13) > '9' ||
                str.charAt(15) < '0' || str.charAt(15) > '9' ||
                str.charAt(16) < '0' || str.charAt(16) > '9') {
            // The lenient path clears the calendar before filling it, unlike the fast path below.
            calendar = parseDateTimeLenient(str, calendar, ignoreMillis);
        } else {
            // Each slot is turned into its number by subtracting '0'; the check above has already
            // made every slot a digit from '0' to '9'.
            int year = (str.charAt(0) - '0') * 1000 + (str.charAt(1) - '0') * 100
                    + (str.charAt(2) - '0') * 10 + (str.charAt(3) - '0');
            int month = (str.charAt(4) - '0') * 10 + (str.charAt(5) - '0');
            int day = (str.charAt(6) - '0') * 10 + (str.charAt(7) - '0');
            int hour = (str.charAt(9) - '0') * 10 + (str.charAt(10) - '0');
            int minute = (str.charAt(12) - '0') * 10 + (str.charAt(13) - '0');
            int second = (str.charAt(15) - '0') * 10 + (str.charAt(16) - '0');
            int milliseconds;
            // The 17-char form carries no milliseconds.
            if (length == 17) {
                // length of "ccyymmdd-hh:mm:ss"
                milliseconds = 0;
            } else {
                milliseconds = (str.charAt(18) - '0') * 100 + (str.charAt(19) - '0') * 10 + (str.charAt(20) - '0');
            }

            // This path does not clear the calendar, so the era is set explicitly and MILLISECOND
            // separately, since set(year, month, ...) leaves both untouched; fields not set here
            // stay as the caller left them.
            calendar.set(Calendar.ERA, GregorianCalendar.AD);
            // Calendar months are zero-based, hence month - 1; whether an out-of-range field such
            // as month 13 rolls over or fails later depends on the calendar's leniency.
            calendar.set(year, month - 1, day, hour, minute, second);
            calendar.set(Calendar.MILLISECOND, milliseconds);
        }
        return calendar;
    }

    /**
     * SimpleDateFormat keeps mutable state while formatting, so each thread gets its own instance
     * from initialValue; these formats use the JVM's default time zone and locale.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        }
    };

    /**
     * Wraps the date in the ODBC date escape "{d 'yyyy-MM-dd'}".
     */
    public static String dateToOdbcDateString(Date value) {
        return "{d '" + dateFormat.get().format(value) + "'}";
    }

    /**
     * Wraps the instant in the ODBC timestamp escape "{ts 'yyyy-MM-dd HH:mm:ss.SSS'}", the form
     * parseDateTimeLenient unwraps.
     */
    public static String dateToOdbcDateTimeString(Date value) {
        return "{ts '" + dateTimeFormat.get().format(value) + "'}";
    }

    /**
     * Wraps the time in the ODBC time escape "{t 'HH:mm:ss.SSS'}".
     */
    public static String dateToOdbcTimeString(Date value) {
        return "{t '" + timeFormat.get().format(value) + "'}";
    }

    /**
     * Formatted form, with ':' separators.
     */
    public static void appendTime(Appendable buffer, Calendar value, boolean millis) throws IOException {
        appendTime(buffer, value, millis, true);
    }

    /**
     * Writes hours, minutes and seconds, each padded to two digits, with ':' between them when
     * formatted, then '.' and three-digit milliseconds when millis is set. Example 7:08:09 with 45
     * ms gives "07:08:09.045" formatted and "070809.045" unformatted; the '.' is written in both
     * cases.
     */
    public static void appendTime(Appendable buffer, Calendar value, boolean millis, boolean formatted)
            throws IOException {
        // Append hour
        int field = value.get(Calendar.HOUR_OF_DAY);
        if (field < 10) {
            buffer.append('0');
        }
        appendInt(buffer, field);
        if (formatted) {
            buffer.append(':');
        }

        // Append minutes
        field = value.get(Calendar.MINUTE);
        if (field < 10) {
            buffer.append('0');
        }
        appendInt(buffer, field);
        if (formatted) {
            buffer.append(':');
        }

        // Append seconds
        field = value.get(Calendar.SECOND);
        if (field < 10) {
            buffer.append('0');
        }
        appendInt(buffer, field);

        if (millis) {
            buffer.append('.');
            // millis
            field = value.get(Calendar.MILLISECOND);
            // Pads to three digits: 5 ms gets "00" for "005", 45 gets "0" for "045", and 100 or
            // more gets nothing.
            if (field < 10) {
                buffer.append(ZEROS[2]);
            } else {
                if (field < 100) {
                    buffer.append('0');
                }
            }
            appendInt(buffer, field);
        }
    }

    public static void appendTime(StringBuilder buffer, Calendar value, boolean millis) {
        try {
            appendTime((Appendable) buffer, value, millis);
        } catch (IOException ignore) {
        }
    }

    public static void appendTime(StringBuilder buffer, Calendar value, boolean millis, boolean formatted) {
        try {
            appendTime((Appendable) buffer, value, millis, formatted);
        } catch (IOException ignore) {
        }
    }

    /**
     * Two-argument form: no zone suffix, but the same offset shift on the caller's calendar.
     */
    public static String timeToString(Calendar calendar, boolean millis) {
        return timeToString(calendar, millis, false);
    }

    /**
     * Before writing, the calendar is shifted by the zone offset now minus the offset at the
     * calendar's own instant, and add() changes the caller's calendar in place. Example: now in
     * standard time at +1h and the calendar inside summer time at +2h gives -3600000, moving it
     * back one hour. The zone ID follows a space only when timeZone is set and the zone has a raw
     * offset, a DST saving or a non-zero shift, so a zero-offset zone without DST gets no suffix.
     */
    public static String timeToString(Calendar calendar, boolean millis, boolean timeZone) {
        TimeZone zone = calendar.getTimeZone();
        String abbr = zone.getID();
        // The capacity is 8 for "hh:mm:ss", 4 more for ".SSS", and the ID length plus one for the
        // separating space.
        StringBuilder buffer = new StringBuilder(8 + (millis ? millisSuffixLength : 0) + (timeZone ? abbr.length() + 1 : 0));
        // shift the calendar by the difference between the current zone offset and the offset at its own time
        long time = System.currentTimeMillis();
        int offset = zone.getOffset(time) - zone.getOffset(calendar.getTimeInMillis());
        calendar.add(Calendar.MILLISECOND, offset);
        appendTime(buffer, calendar, millis);

        if (timeZone && (zone.getRawOffset() != 0 || zone.getDSTSavings() != 0 || offset != 0)) {
            buffer.append(' ').append(abbr);
        }

        return buffer.toString();
    }

    /**
     * Writes the calendar's own time fields without the offset shift, leaving the calendar
     * unchanged.
     */
    public static String timeToString2(Calendar calendar, boolean millis) {
        StringBuilder buffer = new StringBuilder(8 + (millis ? millisSuffixLength : 0));
        appendTime(buffer, calendar, millis);
        return buffer.toString();
    }

    /**
     * Uses the calendar from Value.getPureCalendar() and keeps milliseconds.
     */
    public static Calendar stringToTime(String timeString) throws ParseException {
        return stringToTime(timeString, Value.getPureCalendar());
    }

    public static Calendar stringToTime(String timeString, Calendar pureCalendar) throws ParseException {
        return stringToTime(timeString, pureCalendar, false);
    }

    public static Calendar stringToTime(String timeString, Calendar pureCalendar, boolean ignoreMillis)
            throws ParseException {
        // Zone offsets named in the text are taken at the current time.
        return stringToTime(timeString, pureCalendar, ignoreMillis, System.currentTimeMillis());
    }

    /**
     * Clears the calendar and sets it from a millisecond count. Text without ':' is parsed whole
     * as that count. Otherwise it reads h or hh, ':', m or mm, ':', s or ss, an optional '.' with
     * exactly three digits, then optionally one whitespace character and a zone name whose offset
     * at refTime is subtracted. pos tracks the read position, and digitAt and expectChar throw
     * ParseException at the first mismatch.
     */
    public static Calendar stringToTime(String timeString, Calendar pureCalendar, boolean ignoreMillis, long refTime)
            throws ParseException {
        pureCalendar.clear();
        String str = timeString.trim();
        long totalMs;
        if (str.indexOf(':') < 0) {
            // Long.parseLong throws NumberFormatException, not ParseException, for a non-numeric
            // text without colons.
            totalMs = Long.parseLong(str);
        } else {
            int length = str.length();
            int pos = 0;
            int hour, minute, second, milliseconds;
            // A ':' right after the first digit marks a one-digit field, so "7:08:09" and
            // "07:08:09" both parse.
            if (str.charAt(pos + 1) == ':') {
                hour = digitAt(str, pos++);
            } else {
                hour = digitAt(str, pos++) * 10 + digitAt(str, pos++);
            }
            expectChar(str, ':', pos++);
            if (str.charAt(pos + 1) == ':') {
                minute = digitAt(str, pos++);
            } else {
                minute = digitAt(str, pos++) * 10 + digitAt(str, pos++);
            }
            expectChar(str, ':', pos++);

            // The seconds field is one digit when the text ends after it or a '.' follows it.
            if (length == pos + 1 || str.charAt(pos + 1) == '.') {
                second = digitAt(str, pos++);
            } else {
                second = digitAt(str, pos++) * 10 + digitAt(str, pos++);
            }
            milliseconds = 0;

            if (length > pos && str.charAt(pos) == '.') {
                pos++;
                // Exactly three digits are read; a text with one or two fraction digits throws
                // from digitAt.
                milliseconds = digitAt(str, pos++) * 100 + digitAt(str, pos++) * 10 + digitAt(str, pos++);

                // With ignoreMillis, extra digits such as the micro- and nanosecond part of
                // "12:00:00.123456" are skipped; without it, the first extra digit fails the
                // whitespace check below.
                if (ignoreMillis) {
                    // skip digits beyond milliseconds precision
                    while (pos < length && Character.isDigit(str.charAt(pos))) {
                        pos++;
                    }
                }
            }
            // Example "1:02:03.004": 4 + 1000 * (3 + 60 * (2 + 60 * 1)) = 3723004.
            totalMs = milliseconds + 1000 * ( // Millis
                    second + 60 * ( // Seconds
                            minute + 60 * ( // Minutes
                                    hour // Hours
                            )));
            TimeZone zone = null;
            // Any remainder must start with whitespace, and the text after that single character
            // names the zone passed to UtilityFunctions.getTimeZone. Its offset is taken at
            // refTime rather than at the parsed time, and subtracting it turns local time into
            // UTC: for a zone two hours ahead, 12:00:00 gives 43200000 - 7200000 = 36000000.
            if (length > pos) {
                if (!Character.isWhitespace(str.charAt(pos))) {
                    throw new ParseException("Unparseable time: \"" + str + "\", whitespace expected", pos);
                }
                zone = UtilityFunctions.getTimeZone(str.substring(pos + 1));
                totalMs -= zone.getOffset(refTime);
            }
        }

        pureCalendar.setTimeInMillis(totalMs);
        return pureCalendar;
    }

    /**
     * Returns the text after the last whitespace of the trimmed input, or "GMT" when there is
     * none; "12:00:00 UTC" gives "UTC".
     */
    public static String getTimeZoneId(String dateStr) {
        String id = "GMT";
        String str = dateStr.trim();
        int length = str.length();
        for (int pos = length - 1; pos >= 0; pos--) {
            if (Character.isWhitespace(str.charAt(pos))) {
                id = str.substring(pos + 1);
                break;
            }
        }
        return id;
    }

    /**
     * Writes "ccyymmdd": year and month from appendMonthYear, then the day padded to two digits.
     */
    public static void appendDate(Appendable buffer, Calendar value) throws IOException {
        // Append year and month
        appendMonthYear(buffer, value);
        // day
        int dateFiled = value.get(Calendar.DAY_OF_MONTH);
        if (dateFiled < 10) {
            buffer.append('0');
        }
        appendInt(buffer, dateFiled);
    }

    public static void appendDate(StringBuilder buffer, Calendar value) {
        try {
            appendDate((Appendable) buffer, value);
        } catch (IOException ignore) {
        }
    }

    public static String dateToString(Calendar date) {
        StringBuilder buffer = new StringBuilder(17);
        appendDate(buffer, date);
        return buffer.toString();
    }

    public static Calendar stringToDate(String dateString) throws ParseException {
        return stringToDate(dateString, Value.getPureCalendar());
    }

    /**
     * Clears the calendar, unwraps an ODBC "{d '...'}" escape and strips the dashes of
     * "ccyy-mm-dd". An 8-char text, or a longer one with '-' at index 8 whose time part is
     * ignored, is read as ccyymmdd. stringToMonthYear sets year, month and day 1, and the day is
     * then overwritten from positions 6 and 7. Anything else is taken as an epoch millisecond
     * count, and Long.parseLong throws NumberFormatException if it is not one.
     */
    private static Calendar parseDateLenient(String dateString, Calendar calendar) throws ParseException {
        calendar.clear();
        String str = dateString.trim();
        if (UtilityFunctions.isStringLike(str, "{d '????-??-??'}")) {
            str = str.substring(str.indexOf('\'') + 1, str.lastIndexOf('\''));
        }
        if (UtilityFunctions.isStringLike(str, "????-??-??")) {
            str = str.replace("-", "");
        }
        int length = str.length();
        // && binds tighter than ||, so this means length 8, or longer with '-' at index 8.
        if (length == 8 || length > 8 && str.charAt(8) == '-') {
            stringToMonthYear(str.substring(0, 6), calendar);
            calendar.set(Calendar.DAY_OF_MONTH, digitAt(str, 6) * 10 + digitAt(str, 7));
        } else {
            calendar.setTimeInMillis(Long.parseLong(str));
        }
        return calendar;
    }

    /**
     * Fast path for exactly eight ASCII digits; any other text goes to parseDateLenient.
     */
    public static Calendar stringToDate(String dateString, Calendar calendar) throws ParseException {
        String str = dateString;
        if (str.length() != 8 ||
                str.charAt(0) < '0' || str.charAt(0) > '9' ||
                str.charAt(1) < '0' || str.charAt(1) > '9' ||
                str.charAt(2) < '0' || str.charAt(2) > '9' ||
                str.charAt(3) < '0' || str.charAt(3) > '9' ||
                str.charAt(4) < '0' || str.charAt(4) > '9' ||
                str.charAt(5) < '0' || str.charAt(5) > '9' ||
                str.charAt(6) < '0' || str.charAt(6) > '9' ||
                str.charAt(7) < '0' || str.charAt(7) > '9') {
            calendar = parseDateLenient(str, calendar);
        } else {

            int year = (str.charAt(0) - '0') * 1000 + (str.charAt(1) - '0') * 100
                    + (str.charAt(2) - '0') * 10 + (str.charAt(3) - '0');
            int month = (str.charAt(4) - '0') * 10 + (str.charAt(5) - '0');
            int day = (str.charAt(6) - '0') * 10 + (str.charAt(7) - '0');
            // Clearing first leaves hour, minute, second and millisecond at zero, so the result is
            // midnight of that day in the calendar's zone.
            calendar.clear();
            calendar.set(Calendar.ERA, GregorianCalendar.AD);
            calendar.set(year, month - 1, day);
        }
        return calendar;
    }

    /**
     * Writes the year unpadded, then the month padded to two digits; Calendar.MONTH is zero-based,
     * hence + 1.
     */
    public static void appendMonthYear(Appendable buffer, Calendar value) throws IOException {
        // Append year
        int dateFiled = value.get(Calendar.YEAR);
        appendInt(buffer, dateFiled);

        // Append month
        dateFiled = value.get(Calendar.MONTH) + 1;
        if (dateFiled < 10) {
            buffer.append('0');
        }
        appendInt(buffer, dateFiled);
    }

    public static void appendMonthYear(StringBuilder buffer, Calendar value) {
        try {
            appendMonthYear((Appendable) buffer, value);
        } catch (IOException ignore) {
        }
    }

    public static String monthYearToString(Calendar dateTime) {
        StringBuilder buffer = new StringBuilder(17);
        appendMonthYear(buffer, dateTime);
        return buffer.toString();
    }

    public static Calendar stringToMonthYear(String dateTimeString) throws ParseException {
        return stringToMonthYear(dateTimeString, Value.getPureCalendar());
    }

    /**
     * Clears the calendar and accepts "ccyymm" (6 chars), "ccyymmdd" (8), or a longer text with
     * '-' at index 8. Only the first six digits are read, and the day is set to 1. Texts of other
     * lengths are taken as epoch milliseconds.
     */
    public static Calendar stringToMonthYear(String dateTimeString, Calendar pureCalendar) throws ParseException {
        String str = dateTimeString;
        pureCalendar.clear();
        str = str.trim();
        int length = str.length();
        if (length == 6 || length == 8 || length > 8 && str.charAt(8) == '-') {
            int year = 0;
            for (int pos = 0; pos < 4; pos++) {
                year = year * 10 + digitAt(str, pos);
            }
            int month = digitAt(str, 4) * 10 + digitAt(str, 5);
            pureCalendar.set(Calendar.ERA, GregorianCalendar.AD);
            pureCalendar.set(Calendar.YEAR, year);
            pureCalendar.set(Calendar.MONTH, month - 1);
            pureCalendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            pureCalendar.setTimeInMillis(Long.parseLong(str));
        }
        return pureCalendar;
    }

    /**
     * ".SSS".length() is 4, the extra room reserved for milliseconds.
     */
    private static final int millisSuffixLength = ".SSS".length();
    /**
     * These texts equal what Double.toString writes for the special values, so stringToDouble
     * reads them back.
     */
    public static final String NEGATIVE_INFINITY_STRING = "-Infinity";
    private static final char[] negativeInfinityChars = NEGATIVE_INFINITY_STRING.toCharArray();
    public static final String POSITIVE_INFINITY_STRING = "Infinity";
    private static final char[] positiveInfinityChars = POSITIVE_INFINITY_STRING.toCharArray();
    public static final String NaN_STRING = "NaN";
    private static final char[] nanChars = NaN_STRING.toCharArray();
    /**
     * Literal text of Integer.MIN_VALUE, used because that value cannot be negated into a positive
     * int.
     */
    private static final String minIntString = "-2147483648"; // Integer.toString(Integer.MIN_VALUE);
    private static final byte[] minIntBytes = minIntString.getBytes();
    private static final char[] minIntChars = minIntString.toCharArray();
    /**
     * Prebuilt texts for the int and long extremes, with and without comma grouping and a plus
     * sign, which the SBuffer append methods copy whole instead of computing digits.
     */
    private static final char[] minIntGroupedChars = new char[]{'-', '2', ',', '1', '4', '7', ',', '4', '8', '3', ',', '6', '4', '8',};
    private static final char[] maxIntChars = new char[]{'2', '1', '4', '7', '4', '8', '3', '6', '4', '7',};
    private static final char[] maxIntGroupedChars = new char[]{'2', ',', '1', '4', '7', ',', '4', '8', '3', ',', '6', '4', '7',};
    private static final char[] maxIntPlusChars = new char[]{'+', '2', '1', '4', '7', '4', '8', '3', '6', '4', '7',};
    private static final char[] maxIntPlusGroupedChars = new char[]{'+', '2', ',', '1', '4', '7', ',', '4', '8', '3', ',', '6', '4', '7',};
    private static final char[] minLongChars = new char[]{'-', '9', '2', '2', '3', '3', '7', '2', '0', '3', '6', '8', '5', '4', '7', '7', '5', '8', '0', '8',};
    private static final char[] minLongGroupedChars = new char[]{'-', '9', ',', '2', '2', '3', ',', '3', '7', '2', ',', '0', '3', '6', ',', '8', '5', '4', ',', '7', '7', '5', ',', '8', '0', '8',};
    private static final char[] maxLongChars = new char[]{'9', '2', '2', '3', '3', '7', '2', '0', '3', '6', '8', '5', '4', '7', '7', '5', '8', '0', '7',};
    private static final char[] maxLongGroupedChars = new char[]{'9', ',', '2', '2', '3', ',', '3', '7', '2', ',', '0', '3', '6', ',', '8', '5', '4', ',', '7', '7', '5', ',', '8', '0', '7',};
    private static final char[] maxLongPlusChars = new char[]{'+', '9', '2', '2', '3', '3', '7', '2', '0', '3', '6', '8', '5', '4', '7', '7', '5', '8', '0', '7',};
    private static final char[] maxLongPlusGroupedChars = new char[]{'+', '9', ',', '2', '2', '3', ',', '3', '7', '2', ',', '0', '3', '6', ',', '8', '5', '4', ',', '7', '7', '5', ',', '8', '0', '7',};
    public static final String ZERO_DOT = "0.";
    /**
     * Index n gives a string of n zeros, from 0 up to 20.
     */
    public static final String[] ZEROS = {"", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000", "000000000", "0000000000", "00000000000", "000000000000", "0000000000000", "00000000000000", "000000000000000", "0000000000000000", "00000000000000000", "000000000000000000", "0000000000000000000", "00000000000000000000"};
    /**
     * Index d gives the symbol for digit value d; entries 0 to 9 are the decimal digits used
     * throughout, and the letters extend the table to 36 symbols.
     */
    public static final char[] CHAR_FOR_DIGIT = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',};
    /**
     * The top bit of a double's IEEE 754 bit pattern is its sign.
     */
    public static final long DOUBLE_SIGN_MASK = 0x8000000000000000L;
    /**
     * Fifteen place values from 10^14 down to 1; index i holds 10^(14-i), the weight of the i-th
     * digit of a 15-digit value in appendFixedPoint.
     */
    public static final long[] POWERS_OF_TEN = new long[]{
            100000000000000L, 10000000000000L, 1000000000000L, 100000000000L, 10000000000L, 1000000000L, 100000000L,
            10000000L, 1000000L, 100000L, 10000L, 1000L, 100L, 10L, 1};

    /**
     * The private constructor blocks instantiation of this static-only class.
     */
    private StringConvertUtilityFunctions() {
    }

    /**
     * Appends {@code value} padded to {@code length}; {@code align} is 2 - right, 1 - center, 0 - left,
     * any other value - no padding.
     */
    public static void appendInt(SBuffer buffer, int value, int length, int align, boolean sep, boolean addPlusSign) {
        // First works out the exact width maxLen (sign, digits and commas) so that one
        // prepareToAppend call reserves the room. It then writes chars straight into the array
        // from getValue(), starting at the index that call returned. Padding positions are
        // reserved but not written here.
        int maxLen = 0;

        // The two extremes are copied from prebuilt arrays, since MIN_VALUE cannot be negated.
        if (value != Integer.MIN_VALUE && value != Integer.MAX_VALUE) {
            boolean neg = false;
            if (value < 0) {
                maxLen = 1;
                neg = true;
                value = -value;
            } else {
                maxLen = addPlusSign ? 1 : 0;
            }

            int max;
            // w adds one char per comma when sep is set. kmax is the index of the digit after
            // which the first comma goes, equal to (digit count - 1) % 3, and stays -1 below four
            // digits so that no comma is written.
            int w = sep ? 1 : 0;
            int kmax = -1;
            int k;
            long p = 0;
            // p is the place value of the leading digit. Example 1234567 with sep: seven digits,
            // maxLen 7 + 2 = 9, p = 1000000, kmax = 0; commas follow digits 0 and 3, giving
            // "1,234,567".
            if (value < 10) {
                maxLen += 1;
                p = 1;
            } else if (value < 100) {
                maxLen += 2;
                p = 10;
            } else if (value < 1000) {
                maxLen += 3;
                p = 100;
            } else if (value < 10000) {
                maxLen += 4 + 1 * w;
                p = 1000;
                kmax = 0;
            } else if (value < 100000) {
                maxLen += 5 + 1 * w;
                p = 10000;
                kmax = 1;
            } else if (value < 1000000) {
                maxLen += 6 + 1 * w;
                p = 100000;
                kmax = 2;
            } else if (value < 10000000) {
                maxLen += 7 + 2 * w;
                p = 1000000;
                kmax = 0;
            } else if (value < 100000000) {
                maxLen += 8 + 2 * w;
                p = 10000000;
                kmax = 1;
            } else if (value < 1000000000) {
                maxLen += 9 + 2 * w;
                p = 100000000;
                kmax = 2;
            } else {
                maxLen += 10 + 3 * w;
                p = 1000000000;
                kmax = 0;
            }

            // When length exceeds the needed width, align 2 reserves length and starts length -
            // maxLen in (right); 1 starts half that in, rounded down (center); 0 starts at the
            // reserved start (left); any other align reserves only maxLen. Example: length 10,
            // maxLen 7, align 1 starts one position in.
            if (maxLen < length) {
                if (align == 2) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen);
                } else if (align == 1) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(maxLen);
                }
            } else {
                k = buffer.prepareToAppend(maxLen);
            }

            char[] ch = buffer.getValue();
            if (neg) {
                ch[k++] = '-';
            } else if (addPlusSign) {
                ch[k++] = '+';
            }

            int i = 0;

            // Writes every digit but the units digit, which is left in value once p reaches 1 and
            // is written after the loop.
            while (p > 1) {
                char a = (char) (value / p + '0');
                ch[k++] = a;
                if (sep && i == kmax) {
                    ch[k++] = ',';
                    kmax += 3;
                }
                value = (int) (value % p);
                p /= 10;
                i++;
            }

            ch[k++] = (char) (value + '0');
        } else {
            char[] c = null;
            int l = 0;
            if (value == Integer.MIN_VALUE) {
                if (sep) {
                    l = minIntGroupedChars.length;
                    c = minIntGroupedChars;
                } else {
                    l = minIntChars.length;
                    c = minIntChars;
                }
            } else if (sep) {
                if (addPlusSign) {
                    l = maxIntPlusGroupedChars.length;
                    c = maxIntPlusGroupedChars;
                } else {
                    l = maxIntGroupedChars.length;
                    c = maxIntGroupedChars;
                }
            } else {
                if (addPlusSign) {
                    l = maxIntPlusChars.length;
                    c = maxIntPlusChars;
                } else {
                    l = maxIntChars.length;
                    c = maxIntChars;
                }
            }

            int k;
            // Same padding rule as above, using the prebuilt text's length l.
            if (l < length) {
                if (align == 2) {
                    k = buffer.prepareToAppend(length);
                    k += length - l;
                } else if (align == 1) {
                    k = buffer.prepareToAppend(length);
                    k += (length - l) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(l);
                }
            } else {
                k = buffer.prepareToAppend(l);
            }

            System.arraycopy(c, 0, buffer.getValue(), k, l);
        }

    }

    /**
     * Same scheme as the SBuffer appendInt, extended to 19 digits, with Long.MIN_VALUE and
     * Long.MAX_VALUE copied from prebuilt arrays. Example 12345678901 with sep: eleven digits,
     * kmax 1, maxLen 11 + 3 = 14, giving "12,345,678,901".
     */
    public static void appendLong(SBuffer buffer, long value, int length, int align, boolean sep, boolean addPlusSign) {
        int maxLen = 0;

        if (value != Long.MIN_VALUE && value != Long.MAX_VALUE) {
            boolean neg = false;
            if (value < 0) {
                maxLen = 1;
                neg = true;
                value = -value;
            } else {
                maxLen = addPlusSign ? 1 : 0;
            }

            int max;
            int w = sep ? 1 : 0;
            int kmax = -1;
            int k;
            long p = 0;
            if (value < 10) {
                maxLen += 1;
                p = 1;
            } else if (value < 100) {
                maxLen += 2;
                p = 10;
            } else if (value < 1000) {
                maxLen += 3;
                p = 100;
            } else if (value < 10000) {
                maxLen += 4 + 1 * w;
                p = 1000;
                kmax = 0;
            } else if (value < 100000) {
                maxLen += 5 + 1 * w;
                p = 10000;
                kmax = 1;
            } else if (value < 1000000) {
                maxLen += 6 + 1 * w;
                p = 100000;
                kmax = 2;
            } else if (value < 10000000) {
                maxLen += 7 + 2 * w;
                p = 1000000;
                kmax = 0;
            } else if (value < 100000000) {
                maxLen += 8 + 2 * w;
                p = 10000000;
                kmax = 1;
            } else if (value < 1000000000) {
                maxLen += 9 + 2 * w;
                p = 100000000;
                kmax = 2;
            } else if (value < 10000000000l) {
                maxLen += 10 + 3 * w;
                p = 1000000000;
                kmax = 0;
            } else if (value < 100000000000l) {
                maxLen += 11 + 3 * w;
                p = 10000000000l;
                kmax = 1;
            } else if (value < 1000000000000l) {
                maxLen += 12 + 3 * w;
                p = 100000000000l;
                kmax = 2;
            } else if (value < 10000000000000l) {
                maxLen += 13 + 4 * w;
                p = 1000000000000l;
                kmax = 0;
            } else if (value < 100000000000000l) {
                maxLen += 14 + 4 * w;
                p = 10000000000000l;
                kmax = 1;
            } else if (value < 1000000000000000l) {
                maxLen += 15 + 4 * w;
                p = 100000000000000l;
                kmax = 2;
            } else if (value < 10000000000000000l) {
                maxLen += 16 + 5 * w;
                p = 1000000000000000l;
                kmax = 0;
            } else if (value < 100000000000000000l) {
                maxLen += 17 + 5 * w;
                p = 10000000000000000l;
                kmax = 1;
            } else if (value < 1000000000000000000l) {
                maxLen += 18 + 5 * w;
                p = 100000000000000000l;
                kmax = 2;
            } else {
                // Nineteen digits cover values up to Long.MAX_VALUE - 1, since MAX_VALUE itself
                // took the other branch.
                maxLen += 19 + 6 * w;
                p = 1000000000000000000l;
                kmax = 0;
            }

            if (maxLen < length) {
                if (align == 2) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen);
                } else if (align == 1) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(maxLen);
                }
            } else {
                k = buffer.prepareToAppend(maxLen);
            }

            char[] ch = buffer.getValue();
            if (neg) {
                ch[k++] = '-';
            } else if (addPlusSign) {
                ch[k++] = '+';
            }

            int i = 0;

            while (p > 1) {
                char a = (char) (value / p + '0');
                ch[k++] = a;
                if (sep && i == kmax) {
                    ch[k++] = ',';
                    kmax += 3;
                }
                value = value % p;
                p /= 10;
                i++;
            }

            ch[k++] = (char) (value + '0');
        } else {
            char[] c = null;
            int l = 0;
            if (value == Long.MIN_VALUE) {
                if (sep) {
                    l = minLongGroupedChars.length;
                    c = minLongGroupedChars;
                } else {
                    l = minLongChars.length;
                    c = minLongChars;
                }
            } else if (sep) {
                if (addPlusSign) {
                    l = maxLongPlusGroupedChars.length;
                    c = maxLongPlusGroupedChars;
                } else {
                    l = maxLongGroupedChars.length;
                    c = maxLongGroupedChars;
                }
            } else {
                if (addPlusSign) {
                    l = maxLongPlusChars.length;
                    c = maxLongPlusChars;
                } else {
                    l = maxLongChars.length;
                    c = maxLongChars;
                }
            }

            int k;
            if (l < length) {
                if (align == 2) {
                    k = buffer.prepareToAppend(length);
                    k += length - l;
                } else if (align == 1) {
                    k = buffer.prepareToAppend(length);
                    k += (length - l) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(l);
                }
            } else {
                k = buffer.prepareToAppend(l);
            }

            System.arraycopy(c, 0, buffer.getValue(), k, l);
        }
    }

    /**
     * Appends {@code value} rounded to {@code prec} fraction digits; with {@code trimZeros} the trailing zeros
     * of the fraction are dropped. Padding to {@code length} uses {@code align}: 2 - right, 1 - center, 0 - left.
     */
    public static void appendDouble(SBuffer buffer, double value, int prec, int length, int align, boolean sep, boolean trimZeros, boolean addPlusSign) {
        // Splits a finite value below 1e13 in magnitude into an integer part a and a fraction b
        // scaled to prec digits, and rounds half up. It then lays out the sign, the grouped
        // integer digits, the point and the fraction with the same width and padding scheme as
        // appendInt. Other values are written from the "NaN" and infinity arrays.
        boolean neg = false;
        // value == value excludes NaN. The 1e13 bound keeps the integer part within the 13-digit
        // table below, and finite values at or beyond it are written as the infinity texts by the
        // else branch.
        if (value != Double.NEGATIVE_INFINITY && value != Double.POSITIVE_INFINITY && value == value && value < 1.e13 && value > -1.e13) {
            int maxLen = 0;
            if (value < 0) {
                maxLen = 1;
                neg = true;
                value = -value;
            } else {
                maxLen = addPlusSign ? 1 : 0;
            }

            int max;
            int w = sep ? 1 : 0;
            long p = 0;
            int kmax = -1;
            int k;
            int pt;
            int pp;
            // pt is 10^prec, the scale of the fraction, and pp is 10^(prec - 1), the weight of its
            // first digit; precisions outside 0 to 6 get the two-digit scale.
            int fracLen = prec;
            if (prec == 0) {
                pt = 1;
                pp = 0;
            } else if (prec == 1) {
                pt = 10;
                pp = 1;
            } else if (prec == 2) {
                pt = 100;
                pp = 10;
            } else if (prec == 3) {
                pt = 1000;
                pp = 100;
            } else if (prec == 4) {
                pt = 10000;
                pp = 1000;
            } else if (prec == 5) {
                pt = 100000;
                pp = 10000;
            } else if (prec == 6) {
                pt = 1000000;
                pp = 100000;
            } else {
                pt = 100;
                pp = 10;
            }

            // a is the truncated integer part and b the truncated fraction digits. The rounding
            // test compares the next digit, computed as fraction * pt * 10 - b * 10, with 5, and
            // when b + 1 would reach pt the carry moves into a. Example 2.996 with prec 2: a = 2,
            // b = 99, and the next digit is about 6. Then b + 1 = 100 reaches pt, so a becomes 3
            // and b becomes 0, written "3.00".
            long a = (long) value;
            int b = (int) ((value - a) * (double) pt);
            if ((value - a) * (double) pt * 10.d - (double) (b * 10) >= 5.d) {
                if (b + 1 >= pt) {
                    ++a;
                    b = 0;
                } else {
                    ++b;
                }
            }

            // Each turn strips the top digit of the remainder and counts one, stopping once
            // nothing non-zero is left. With prec 3, b = 120 goes to 20 then 0, so fracLen is 2
            // and "12" is written. b = 5 gives 3 for "005", and b = 0 gives 0 and no point.
            if (trimZeros) {
                // count fraction digits up to the last non-zero one
                fracLen = 0;
                int rest = b;
                int div = pp;
                while (rest > 0) {
                    rest %= div;
                    fracLen++;
                    div /= 10;
                }
            }

            // Same width and comma table as appendLong, cut at 13 digits by the range check.
            if (a < 10) {
                maxLen += 1;
                p = 1;
            } else if (a < 100) {
                maxLen += 2;
                p = 10;
            } else if (a < 1000) {
                maxLen += 3;
                p = 100;
            } else if (a < 10000) {
                maxLen += 4 + 1 * w;
                p = 1000;
                kmax = 0;
            } else if (a < 100000) {
                maxLen += 5 + 1 * w;
                p = 10000;
                kmax = 1;
            } else if (a < 1000000) {
                maxLen += 6 + 1 * w;
                p = 100000;
                kmax = 2;
            } else if (a < 10000000) {
                maxLen += 7 + 2 * w;
                p = 1000000;
                kmax = 0;
            } else if (a < 100000000) {
                maxLen += 8 + 2 * w;
                p = 10000000;
                kmax = 1;
            } else if (a < 1000000000) {
                maxLen += 9 + 2 * w;
                p = 100000000;
                kmax = 2;
            } else if (a < 10000000000l) {
                maxLen += 10 + 3 * w;
                p = 1000000000;
                kmax = 0;
            } else if (a < 100000000000l) {
                maxLen += 11 + 3 * w;
                p = 10000000000l;
                kmax = 1;
            } else if (a < 1000000000000l) {
                maxLen += 12 + 3 * w;
                p = 100000000000l;
                kmax = 2;
            } else if (a < 10000000000000l) {
                maxLen += 13 + 4 * w;
                p = 1000000000000l;
                kmax = 0;
            }

            // The point is written only when fraction digits follow in trimmed mode, and always
            // when prec is positive in fixed mode.
            int dotLen = 0;
            if (prec > 0) {
                if (trimZeros) {
                    if (fracLen > 0) {
                        dotLen = 1;
                    }
                } else {
                    dotLen = 1;
                }
            }
            maxLen += dotLen + fracLen;

            if (maxLen < length) {
                if (align == 2) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen);
                } else if (align == 1) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(maxLen);
                }
            } else {
                k = buffer.prepareToAppend(maxLen);
            }

            char[] ch = buffer.getValue();
            if (neg) {
                ch[k++] = '-';
            } else if (addPlusSign) {
                ch[k++] = '+';
            }

            int i = 0;

            while (p > 1) {
                char a1 = (char) (a / p + '0');
                ch[k++] = a1;
                if (sep && i == kmax) {
                    ch[k++] = ',';
                    kmax += 3;
                }

                a %= p;
                p /= 10;
                ++i;
            }

            ch[k++] = (char) (a + '0');
            // The trimmed form writes fracLen digits from the top, dividing pp down each step; the
            // fixed form writes all prec digits, the last after the loop. Example prec 3, b = 45:
            // fixed mode gives "045", and trimmed mode also gives "045" because its last digit is
            // non-zero.
            if (prec > 0) {
                if (trimZeros) {
                    if (fracLen > 0) {
                        ch[k++] = '.';

                        for (int n = 0; n < fracLen; ++n) {
                            char b1 = (char) (b / pp + '0');
                            ch[k++] = b1;
                            b %= pp;
                            pp /= 10;
                        }
                    }
                } else {
                    ch[k++] = '.';

                    for (; pp > 1; pp /= 10) {
                        char b1 = (char) (b / pp + '0');
                        ch[k++] = b1;
                        b %= pp;
                    }

                    char b2 = (char) (b + '0');
                    ch[k++] = b2;
                }
            }
        } else {
            char[] ch;
            int l = length;
            // NaN gives "NaN"; infinities and finite values at or beyond 1e13 in magnitude give
            // the infinity text with their sign.
            if (value != Double.NEGATIVE_INFINITY && !(value <= -1.e13)) {
                if (value != Double.POSITIVE_INFINITY && !(value >= 1.e13)) {
                    if (value != value) {
                        l = nanChars.length;
                        ch = nanChars;
                    } else {
                        ch = new char[0];
                    }
                } else {
                    ch = positiveInfinityChars;
                    l = ch.length;
                }
            } else {
                ch = negativeInfinityChars;
                l = ch.length;
            }

            int k;
            if (l < length) {
                if (align == 2) {
                    k = buffer.prepareToAppend(length);
                    k += length - l;
                } else if (align == 1) {
                    k = buffer.prepareToAppend(length);
                    k += (length - l) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(l);
                }
            } else {
                k = buffer.prepareToAppend(l);
            }

            System.arraycopy(ch, 0, buffer.getValue(), k, l);
        }

    }

    /**
     * Float variant of {@link #appendDouble(SBuffer, double, int, int, int, boolean, boolean, boolean)}.
     */
    public static void appendFloat(SBuffer buffer, float value, int prec, int length, int align, boolean sep, boolean trimZeros, boolean addPlusSign) {
        boolean neg = false;
        // Comparing with the Double infinities works because a float infinity widens to the double
        // infinity; the layout follows appendDouble step for step.
        if (value != Double.NEGATIVE_INFINITY && value != Double.POSITIVE_INFINITY && value == value && value < 1.e13f && value > -1.e13f) {
            int maxLen = 0;
            if (value < 0) {
                maxLen = 1;
                neg = true;
                value = -value;
            } else {
                maxLen = addPlusSign ? 1 : 0;
            }

            int max;
            int w = sep ? 1 : 0;
            long p = 0;
            int kmax = -1;
            int k;
            int pt;
            int pp;
            int fracLen = prec;
            if (prec == 0) {
                pt = 1;
                pp = 0;
            } else if (prec == 1) {
                pt = 10;
                pp = 1;
            } else if (prec == 2) {
                pt = 100;
                pp = 10;
            } else if (prec == 3) {
                pt = 1000;
                pp = 100;
            } else if (prec == 4) {
                pt = 10000;
                pp = 1000;
            } else if (prec == 5) {
                pt = 100000;
                pp = 10000;
            } else if (prec == 6) {
                pt = 1000000;
                pp = 100000;
            } else {
                pt = 100;
                pp = 10;
            }

            // Truncation and the next-digit test run in float arithmetic, so they carry float
            // precision, about seven significant digits, rather than double precision.
            long a = (long) value;
            int b = (int) ((value - a) * (float) pt);
            if ((value - a) * (float) pt * 10.f - (float) (b * 10) >= 5.f) {
                if (b + 1 >= pt) {
                    ++a;
                    b = 0;
                } else {
                    ++b;
                }
            }

            // Same trailing-zero count as in appendDouble: one per stripped top digit until the
            // remainder is zero.
            if (trimZeros) {
                // count fraction digits up to the last non-zero one
                fracLen = 0;
                int rest = b;
                int div = pp;
                while (rest > 0) {
                    rest %= div;
                    fracLen++;
                    div /= 10;
                }
            }

            if (a < 10) {
                maxLen += 1;
                p = 1;
            } else if (a < 100) {
                maxLen += 2;
                p = 10;
            } else if (a < 1000) {
                maxLen += 3;
                p = 100;
            } else if (a < 10000) {
                maxLen += 4 + 1 * w;
                p = 1000;
                kmax = 0;
            } else if (a < 100000) {
                maxLen += 5 + 1 * w;
                p = 10000;
                kmax = 1;
            } else if (a < 1000000) {
                maxLen += 6 + 1 * w;
                p = 100000;
                kmax = 2;
            } else if (a < 10000000) {
                maxLen += 7 + 2 * w;
                p = 1000000;
                kmax = 0;
            } else if (a < 100000000) {
                maxLen += 8 + 2 * w;
                p = 10000000;
                kmax = 1;
            } else if (a < 1000000000) {
                maxLen += 9 + 2 * w;
                p = 100000000;
                kmax = 2;
            } else if (a < 10000000000l) {
                maxLen += 10 + 3 * w;
                p = 1000000000;
                kmax = 0;
            } else if (a < 100000000000l) {
                maxLen += 11 + 3 * w;
                p = 10000000000l;
                kmax = 1;
            } else if (a < 1000000000000l) {
                maxLen += 12 + 3 * w;
                p = 100000000000l;
                kmax = 2;
            } else if (a < 10000000000000l) {
                maxLen += 13 + 4 * w;
                p = 1000000000000l;
                kmax = 0;
            }

            int dotLen = 0;
            if (prec > 0) {
                if (trimZeros) {
                    if (fracLen > 0) {
                        dotLen = 1;
                    }
                } else {
                    dotLen = 1;
                }
            }
            maxLen += dotLen + fracLen;

            if (maxLen < length) {
                if (align == 2) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen);
                } else if (align == 1) {
                    max = buffer.prepareToAppend(length);
                    k = max + (length - maxLen) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(maxLen);
                }
            } else {
                k = buffer.prepareToAppend(maxLen);
            }

            char[] ch = buffer.getValue();
            if (neg) {
                ch[k++] = '-';
            } else if (addPlusSign) {
                ch[k++] = '+';
            }
            int i = 0;

            while (p > 1) {
                char a1 = (char) (a / p + '0');
                ch[k++] = a1;
                if (sep && i == kmax) {
                    ch[k++] = ',';
                    kmax += 3;
                }

                a %= p;
                p /= 10;
                ++i;
            }

            ch[k++] = (char) (a + '0');
            if (prec > 0) {
                if (trimZeros) {
                    if (fracLen > 0) {
                        ch[k++] = '.';

                        for (int n = 0; n < fracLen; ++n) {
                            char b1 = (char) (b / pp + '0');
                            ch[k++] = b1;
                            b %= pp;
                            pp /= 10;
                        }
                    }
                } else {
                    ch[k++] = '.';

                    for (; pp > 1; pp /= 10) {
                        char b1 = (char) (b / pp + '0');
                        ch[k++] = b1;
                        b %= pp;
                    }

                    char b2 = (char) (b + '0');
                    ch[k++] = b2;
                }
            }
        } else {
            char[] ch;
            int l = length;
            // NaN gives "NaN"; infinities and finite values at or beyond 1e13 in magnitude give
            // the infinity text with their sign.
            if (value != Double.NEGATIVE_INFINITY && !(value <= -1.e13f)) {
                if (value != Double.POSITIVE_INFINITY && !(value >= 1.e13f)) {
                    if (value != value) {
                        l = nanChars.length;
                        ch = nanChars;
                    } else {
                        ch = new char[0];
                    }
                } else {
                    ch = positiveInfinityChars;
                    l = ch.length;
                }
            } else {
                ch = negativeInfinityChars;
                l = ch.length;
            }

            int k;
            if (l < length) {
                if (align == 2) {
                    k = buffer.prepareToAppend(length);
                    k += length - l;
                } else if (align == 1) {
                    k = buffer.prepareToAppend(length);
                    k += (length - l) / 2;
                } else if (align == 0) {
                    k = buffer.prepareToAppend(length);
                } else {
                    k = buffer.prepareToAppend(l);
                }
            } else {
                k = buffer.prepareToAppend(l);
            }

            System.arraycopy(ch, 0, buffer.getValue(), k, l);
        }
    }

    /**
     * Returns the value of the digit at pos. Past the end it throws ParseException with the text
     * length as offset, and on a non-digit with pos as offset, so callers can chain reads without
     * bounds checks.
     */
    private static int digitAt(String str, int pos) throws ParseException {
        if (pos >= str.length()) {
            throw new ParseException("Unparsable date: \"" + str + "\"", str.length());
        }
        char z = str.charAt(pos);
        if (!Character.isDigit(z)) {
            throw new ParseException("Unparsable date: \"" + str + "\"", pos);
        }
        return z - '0';
    }

    /**
     * Throws ParseException unless ch sits at pos, using the same offsets as digitAt; nothing is
     * returned, so callers advance pos themselves.
     */
    private static void expectChar(String str, char ch, int pos) throws ParseException {
        if (pos >= str.length()) {
            throw new ParseException("Unparsable date: \"" + str + "\"", str.length());
        }
        char z = str.charAt(pos);
        if (z != ch) {
            throw new ParseException("Unparsable date: \"" + str + "\"", pos);
        }
    }

    /**
     * Without a value list the plain text is returned. Otherwise the text is matched to a listed
     * value, exactly or ignoring case, and that value's description is returned. With useValue, a
     * description shared by two or more values gives the raw text instead, which keeps the value
     * recoverable. An unmatched text yields null when only listed values are allowed, or the raw
     * text otherwise.
     */
    public static String convertToReadableStr(Value value, IFieldMetaData meta, boolean useValue) {
        if (!meta.hasValues()) {
            return value.toString();
        }
        String valueStr = correctValueStr(value.toString(), meta);
        if (valueStr != null) {
            String description = (String) meta.getValueDescription(valueStr);
            if (!useValue || meta.getValueCountForDescription(description) <= 1) {
                return description;
            }
            return value.toString();
        }
        if (meta.hasOnlyAllowedValues()) {
            return null;
        }
        return value.toString();
    }

    /**
     * Reads the text as a description first and as a value string second, so a text that is both
     * one value's description and another value's string resolves to the described value.
     */
    public static Value convertToValue(String descriptionOrValue, IFieldMetaData meta) {
        Value value = convertDescriptionToValue(descriptionOrValue, meta);
        if (value != null) {
            return value;
        }
        return convertValueStrToValue(descriptionOrValue, meta);
    }

    /**
     * Returns null when the field has no value list or the description matches none, exactly or
     * ignoring case; otherwise returns a Value of the field type built from the value string
     * stored under that description.
     */
    public static Value convertDescriptionToValue(String description, IFieldMetaData meta) {
        String valueStr;
        if (!meta.hasValues()) {
            valueStr = null;
        } else {
            String validatedDescription = correctValueDescription(description, meta);
            valueStr = validatedDescription == null ? null : (String) meta.getValueForDescription(validatedDescription);
        }
        return valueStr == null ? null : new Value(valueStr, meta.getType());
    }

    /**
     * A listed value, matched exactly or ignoring case, becomes a Value built from the text as
     * given rather than the stored spelling. With no value list, or an unlisted value where others
     * are allowed, the text is parsed and validated by createValidatedValue, which returns null on
     * failure.
     */
    public static Value convertValueStrToValue(String valueStr, IFieldMetaData meta) {
        if (!meta.hasValues()) {
            return createValidatedValue(valueStr, meta);
        }
        if (correctValueStr(valueStr, meta) != null) {
            return new Value(valueStr, meta.getType());
        }
        if (meta.hasOnlyAllowedValues()) {
            return null;
        }
        return createValidatedValue(valueStr, meta);
    }

    /**
     * Returns the stored spelling of the matching value. An exact hit is checked through
     * isOneOfValues when meta is a BaseFieldMetaData; otherwise the value array is searched
     * ignoring case, so "abc" against a stored "ABC" returns "ABC". Returns null when there is no
     * value list or no match.
     */
    public static String correctValueStr(String valueStrFromRequest, IFieldMetaData meta) {
        if (!meta.hasValues()) {
            return null;
        }
        if ((meta instanceof BaseFieldMetaData) && ((BaseFieldMetaData) meta).isOneOfValues(valueStrFromRequest)) {
            return valueStrFromRequest;
        }
        String[] valueStrs = UtilityFunctions.toStringArray(meta.getValueArray());
        int found = UtilityFunctions.indexOfInStringArrayIgnoreCase(valueStrFromRequest, valueStrs);
        return found < 0 ? null : valueStrs[found];
    }

    /**
     * Same matching for descriptions: a description with a non-zero count is returned as is;
     * otherwise the descriptions of all values are searched ignoring case and the stored spelling
     * is returned, or null.
     */
    public static String correctValueDescription(String descriptionFromRequest, IFieldMetaData meta) {
        if (!meta.hasValues()) {
            return null;
        }
        if (meta.getValueCountForDescription(descriptionFromRequest) > 0) {
            return descriptionFromRequest;
        }
        String[] descriptions = UtilityFunctions
                .toStringArray(UtilityFunctions.convertToDescriptions(meta, meta.getValueArray()));
        int found = UtilityFunctions.indexOfInStringArrayIgnoreCase(descriptionFromRequest, descriptions);
        return found < 0 ? null : descriptions[found];
    }

    /**
     * @return value or null if invalid
     */
    private static Value createValidatedValue(String valueStr, IFieldMetaData meta) {
        // Parses the text into a Value of the field type; any RuntimeException from setValue means
        // invalid input and yields null. For BaseFieldMetaData, range validations receive the
        // field's values joined with '|' as the allowed list. Any validation other than the
        // value-list kind must pass isValid, or the result becomes null.
        Value value = new Value(meta.getType());
        try {
            value.setValue(valueStr);
        } catch (RuntimeException e) {
            value = null;
        }
        // values of type 23 are not validated
        if (value != null && meta instanceof BaseFieldMetaData && meta.getType() != Value.typeMultipleValueString) {
            BaseFieldMetaData bMeta = (BaseFieldMetaData) meta;
            int validation = bMeta.getValidation();
            String allowedValues = null;
            if (validation == Value.validationRange || validation == Value.validationRangeAndValueList) {
                allowedValues = joinAllowedValues(meta, allowedValues);
            }
            if (validation != Value.validationValueList && !value.isValid(allowedValues, validation)) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Joins the value array as "|v1|v2|...|"; for example, values 1 and 5 give "|1|5|", and a null
     * or empty array gives an empty string.
     */
    private static String joinAllowedValues(IFieldMetaData meta, String allowedValues) {
        StringBuilder allowed = new StringBuilder();
        Object[] valueArray = meta.getValueArray();
        if (null != valueArray && valueArray.length > 0) {
            allowed.append('|');
            for (Object object : valueArray) {
                allowed.append(object).append('|');
            }
        }
        return allowed.toString();
    }
}
