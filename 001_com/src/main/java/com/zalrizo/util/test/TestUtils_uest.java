/*
 * Randomized test checking that nextRandomASCIIString keeps each string's length within min and
 * max, over up to 1000 draws.
 */
package com.zalrizo.util.test;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class TestUtils_uest
{
  @Test
  public void test_nextRandomString()
  {
    // The time-based seed goes into every assertion message so a failing run can be replayed.
    long seed = System.currentTimeMillis();
    Random random = new Random(seed);
    int count = random.nextInt(1000) + 1;
    int maxLength = 10000;
    for (int c = 0; c < count; c++)
    {
      int max = random.nextInt(maxLength) + 1;
      // Random.nextInt(0) throws, so max is kept at 1 or more.
      int min = random.nextInt(max);

      final String s = TestUtils.nextRandomASCIIString(random, min, max);
      Assert.assertTrue("seed = " + seed + ", s = '" + s + "', min = " + min + ", max = " + max, min <= s.length());
      Assert.assertTrue("seed = " + seed + ", s = '" + s + "', min = " + min + ", max = " + max, s.length() <= max);

      System.out.println("AA_TEMP s: '" + s + "'");
    }
  }
}
