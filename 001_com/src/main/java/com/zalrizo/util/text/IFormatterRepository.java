/*
 * Looks up a formatter by its format name.
 */
package com.zalrizo.util.text;

public interface IFormatterRepository {

  IFormatter getFormatter(String formatName);
  
}
