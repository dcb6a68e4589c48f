package com.zalrizo.recorddata;

import com.zalrizo.util.IIntIterator;

/**
 * Reports whether a field changed and iterates over the fields.
 */
public interface IRDRecordFieldChecker {

  boolean hasFieldChanged(int pTag);

  IIntIterator getFieldIterator();
}
