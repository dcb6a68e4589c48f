/*
 * Splits a string into lines, treating \n, \r and \r\n each as one break. position holds the start
 * of the next line, and text.length()+1 marks the end. Because of that, text ending in a break
 * yields a final empty line. remove is unsupported.
 */
package com.zalrizo.util.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LinesIterator implements Iterator<String> {

  private final String text;
  private int position = 0;

  public LinesIterator(String text) {
    this.text = text;
  }

  @Override
  public boolean hasNext() {
    // Empty text has no lines. Otherwise iteration stops only after the unterminated tail has been
    // returned.
    return !text.isEmpty() && text.length()+1 != position;
  }

  @Override
  public String next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    int start = position;
    for (int i = position; i<text.length(); i++) {
      if ('\n' == text.charAt(i)) {
        position = i+1;
        return text.substring(start, i);
      } else if ('\r' == text.charAt(i)) {
        // a lone \r ends the line
        if (text.length() == i+1 || '\n' != text.charAt(i+1)) {
          position = i+1;
          return text.substring(start, i);
        }
        // \r\n ends the line, skip both characters
        position = i+2;
        return text.substring(start, i);
      }
    }
    position = text.length()+1;
    return text.substring(start);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

}
