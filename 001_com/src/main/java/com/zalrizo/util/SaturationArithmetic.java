/*
 * Adds and subtracts longs, clamping the result to Long.MAX_VALUE or Long.MIN_VALUE instead of
 * wrapping on overflow.
 */
package com.zalrizo.util;

public class SaturationArithmetic {



  public static long sat_add(long x, long y) {
    long z = x + y;

    // Overflow occurred when x and y share a sign and z's sign differs from x's. Shifting by -1
    // acts as >>> 63, giving 1 for a negative x and 0 otherwise, so the result is MIN_VALUE or
    // MAX_VALUE. Example: MAX_VALUE + 1 wraps negative, both tests hold, and MAX_VALUE is
    // returned.
    if (((x ^ y | ~(x ^ z)) >= 0L))
      z = (x >>> -1) + Long.MAX_VALUE;
      return z;
  }



  public static long sat_sub(long x, long y) {
    long z = x - y;
    // Subtraction overflows only when x and y differ in sign and z's sign differs from x's.
    if (((x ^ y) & (x ^ z)) < 0L)
      z = (x >>> -1) + Long.MAX_VALUE;
      return z;
  }
}
