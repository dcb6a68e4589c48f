/*
 * Value filling with keys that pair an identifier with an index.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

public interface ICompoundValueFiller extends IValueFiller {

  interface Key {
    Object getIdentifier();
    int getIndex();
  }

  boolean fillValueWithCompoundKey(Key key, Value recipient);
}
