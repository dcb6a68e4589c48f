/*
 * Turns a value plus its field metadata into display text.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;

public interface IFormatter {
  String format(Object value, IFieldMetaData metaData);
}
