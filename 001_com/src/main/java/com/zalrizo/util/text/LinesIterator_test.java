/*
 * JUnit 4 tests for LinesIterator covering empty input, each break style and trailing breaks. Each
 * case checks the lines in order, and two cases confirm that next throws NoSuchElementException
 * once the lines run out.
 */
package com.zalrizo.util.text;

import java.util.NoSuchElementException;

import org.junit.Assert;
import org.junit.Test;

public class LinesIterator_test extends Assert {

  @Test
  public void emptyStringShouldBeConsideredNoLines() {
    LinesIterator iter = new LinesIterator("");
    assertFalse(iter.hasNext());
    try {
      iter.next();
      fail("should have thtown a NoSuchElementException");
    } catch (NoSuchElementException ex) {
      //ignored
    }
  }

  @Test
  public void testOneLine() {
    LinesIterator iter = new LinesIterator("a");
    assertTrue(iter.hasNext());
    assertEquals("a", iter.next());
    // After "a", position is 2, which is length plus one, so hasNext is false.
    try {
      iter.next();
      fail("should have thrown a NoSuchElementException");
    } catch (NoSuchElementException ex) {
      // ignored
    }
  }

  @Test
  public void justNLShouldBeConsideredTwoLines() {
    // The break at index 0 sets position to 1, which is not length+1, so a second, empty line
    // follows.
    LinesIterator iter = new LinesIterator("\n");
    assertEquals("", iter.next());
    assertEquals("", iter.next());
  }

  @Test
  public void testOneNL() {
    LinesIterator iter = new LinesIterator("\na");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
  }

  @Test
  public void testOneCR() {
    LinesIterator iter = new LinesIterator("\ra");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
  }

  @Test
  public void testOneCRNL() {
    LinesIterator iter = new LinesIterator("\r\na");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
  }

  @Test
  public void testTwoNLs() {
    LinesIterator iter = new LinesIterator("\na\n");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
    assertEquals("", iter.next());
  }

  @Test
  public void testComplex() {
    LinesIterator iter = new LinesIterator("\na\n");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
    assertEquals("", iter.next());
    iter = new LinesIterator("\r\na\r\n");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
    assertEquals("", iter.next());
    // The final lone \r is the last character and takes the length check, leaving an empty last
    // line.
    iter = new LinesIterator("\ra\r");
    assertEquals("", iter.next());
    assertEquals("a", iter.next());
    assertEquals("", iter.next());
  }

  @Test
  public void testComplex2() {
    // The breaks are \r\n at 1, a lone \r at 6 and \n at 8, giving a, " b ", c, then the empty
    // tail.
    LinesIterator iter = new LinesIterator("a\r\n b \rc\n");
    assertEquals("a", iter.next());
    assertEquals(" b ", iter.next());
    assertEquals("c", iter.next());
    assertEquals("", iter.next());
  }
}
