/*
 * Declares a cloneable, serializable rule that binds to a record context, reports the field
 * indices it touches, yields adjusted string, numeric or nanosecond values on reads, and can write
 * its changes into a mutable record.
 */
package com.zalrizo.report.fields.processor;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;

import java.io.Serializable;

public interface IRPTFieldProcessorRule extends Serializable, Cloneable {
  String getType();

  void updateForContext( IRPTRecordContext recordContext );

  int[] getAffectedFieldIndices();

  String getAdjustedStringFieldValue( IRPTRecord record, int fieldIndex );

  double getAdjustedNumericFieldValue( IRPTRecord record, int fieldIndex );

  long getAdjustedNanosSinceEpoch( IRPTRecord record, int index );

  void applyRuleIfNeeded( IRPTMutableRecord record );

  Object clone();
}
