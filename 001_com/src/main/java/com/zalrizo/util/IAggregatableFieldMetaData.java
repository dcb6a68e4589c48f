package com.zalrizo.util;

/**
 * Use this interface to mark fields metadatas that can be used to compute aggregation function on values.
 */
public interface IAggregatableFieldMetaData extends IFieldMetaData {
  /**
   * Return true only if aggregation on field values is valid.
   */
  public boolean canAggregateValues();
}
