/*
 * Used for an empty format name: the creator hands out one shared instance only for "". format is
 * String.valueOf, so null prints as "null".
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;

public class PlainFormatter implements IFormatter {
  
  private static final PlainFormatter INSTANCE = new PlainFormatter();
  
  private static final IFormatterCreator CREATOR = new IFormatterCreator() {
    @Override
    public IFormatter createIfMatches(String descriptor) {
      return descriptor.isEmpty() ? INSTANCE : null;
    }    
  };
  
  
  public static IFormatterCreator getCreator() {
    return CREATOR;
  }
  

  @Override
  public String format(Object value, IFieldMetaData metaData) {
    return String.valueOf(value);
  }

}
