/*
 * Blanks a set of report fields whenever a text trigger field holds a value outside an allowed
 * list: cleared string fields read as null, numeric ones as NaN and nanosecond ones as
 * Long.MIN_VALUE. Field identifiers become column indices only in updateForContext, which caches
 * them per record context, so it must run before any read or apply call. The getAdjusted methods
 * compute the cleared view on the fly without touching the record, while applyRuleIfNeeded writes
 * the blanks into a mutable record. Clones drop the cached indices and context and must be bound
 * again.
 */
package com.zalrizo.report.fields.processor;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

public class RPTClearFieldProcessorRule implements IRPTFieldProcessorRule {
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "Clear";

  /**
   * Identifier of the field whose string value decides clearing; the constructor requires it to be
   * present in the metadata and non-numeric.
   */
  private Object triggerField;
  /**
   * Trigger values that keep a record intact; a null trigger value is compared as an empty string.
   */
  private String[] validValues;

  /**
   * Identifiers of the fields to blank; those absent from the current context are skipped when
   * indices are resolved.
   */
  private Object[] clearedFields;

  /**
   * Index of the trigger field in the current context, negative when absent, in which case every
   * non-null record counts as cleared.
   */
  private transient int triggerFieldIndex;
  private transient int[] clearedFieldIndices;

  /**
   * Cleared indices plus the trigger index when present, returned as is by
   * getAffectedFieldIndices.
   */
  private transient int[] affectedIndices;
  private transient IRPTRecordContext recordContext;

  public RPTClearFieldProcessorRule( Object triggerField, String[] validValues, Object[] clearedFields, IFieldsMetaData fieldsMetaData ) {
    IFieldMetaData fmd = fieldsMetaData.getFieldMetaDataById( triggerField );
    // Rejects an unknown trigger field or one whose type can have a numeric form, since the
    // trigger is only ever compared as a string.
    if( fmd == null || Value.canHaveNumericRepresentation( fmd.getType() ) ) {
      throw new IllegalArgumentException( "Field " + triggerField + " has wrong type or absent in fields metadata" );
    }
    this.triggerField = triggerField;
    this.validValues = validValues;
    this.clearedFields = clearedFields;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void updateForContext( IRPTRecordContext recordContext ) {
    // Identity check: indices are resolved again only when a different context object arrives, so
    // repeated calls with the same context cost nothing.
    if( this.recordContext != recordContext ) {
      this.recordContext = recordContext;
      triggerFieldIndex = recordContext.getFieldIndex( triggerField );
      IntArrayList indexList = new IntArrayList( clearedFields.length );
      for( int fieldIndex = 0; fieldIndex < clearedFields.length; fieldIndex++ ) {
        final int index = recordContext.getFieldIndex( clearedFields[ fieldIndex ] );
        if( index >= 0 ) {
          indexList.add( index );
        }
      }
      clearedFieldIndices = indexList.toArray();
      // The trigger index is listed as affected when it exists in this context, although only
      // clearedFieldIndices are ever blanked.
      affectedIndices = triggerFieldIndex >= 0 ? UtilityFunctions.uniteArrays( clearedFieldIndices, new int[]{ triggerFieldIndex } ) : clearedFieldIndices;
    }
  }

  @Override
  public int[] getAffectedFieldIndices() {
    return affectedIndices;
  }

  @Override
  public String getAdjustedStringFieldValue( IRPTRecord record, int fieldIndex ) {
    // Returns null only when the record qualifies for clearing and the field is one of the cleared
    // ones; otherwise the stored value passes through.
    if( shouldClearRecord( record ) && UtilityFunctions.indexOfInArray( fieldIndex, clearedFieldIndices ) >= 0 ) {
      return null;
    } else {
      return record.getStringFieldValueAt( fieldIndex );
    }
  }

  @Override
  public double getAdjustedNumericFieldValue( IRPTRecord record, int fieldIndex ) {
    if( shouldClearRecord( record ) && UtilityFunctions.indexOfInArray( fieldIndex, clearedFieldIndices ) >= 0 ) {
      return Double.NaN;
    } else {
      return record.getNumericFieldValueAt( fieldIndex );
    }
  }

  @Override
  public long getAdjustedNanosSinceEpoch( IRPTRecord record, int index ) {
    if( shouldClearRecord( record ) && UtilityFunctions.indexOfInArray( index, clearedFieldIndices ) >= 0 ) {
      return Long.MIN_VALUE;
    } else {
      return record.getNanosSinceEpochAt( index );
    }
  }

  @Override
  public void applyRuleIfNeeded( IRPTMutableRecord record ) {
    if( shouldClearRecord( record ) ) {
      final IRPTRecordContext context = record.getRecordContext();
      for( int i = 0; i < clearedFieldIndices.length; i++ ) {
        // Picks the blank marker by storage kind, matching the getAdjusted readers: Long.MIN_VALUE
        // for nanosecond fields, NaN for other numeric fields, null for the rest.
        if( context.isFieldNumericAt( clearedFieldIndices[ i ] ) ) {
          final int fieldType = context.getFieldTypeAt( clearedFieldIndices[ i ] );
          if( Value.isNanosRepresentation( fieldType ) ) {
            record.setNanosSinceEpochAt( Long.MIN_VALUE, clearedFieldIndices[ i ] );
          } else {
            record.setNumericFieldValueAt( Double.NaN, clearedFieldIndices[ i ] );
          }
        } else {
          record.setStringFieldValueAt( null, clearedFieldIndices[ i ] );
        }
      }
    }
  }

  @Override
  public Object clone() {
    try {
      RPTClearFieldProcessorRule cloned = ( RPTClearFieldProcessorRule ) super.clone();
      // Cached indices belong to one context, so the copy starts unbound with -2 as an unresolved
      // trigger; used before updateForContext it would treat every record as cleared yet blank no
      // field.
      cloned.clearedFieldIndices = EmptyArrays.INT_ARRAY;
      cloned.triggerFieldIndex = -2;
      cloned.affectedIndices = EmptyArrays.INT_ARRAY;
      cloned.recordContext = null;
      return cloned;
    } catch( CloneNotSupportedException ex ) {
      throw ( InternalError ) new InternalError( ex.getMessage() ).initCause( ex );
    }
  }

  @Override
  public int hashCode() {
    // Hashes on the trigger field alone, which stays consistent with equals because equals also
    // compares that field.
    return triggerField.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !( obj instanceof RPTClearFieldProcessorRule ) ) {
      return false;
    }
    RPTClearFieldProcessorRule other = ( RPTClearFieldProcessorRule ) obj;
    return triggerField.equals( other.triggerField ) && Arrays.equals( clearedFields, other.clearedFields ) && Arrays.equals( validValues, other.validValues );
  }

  /**
   * Replaces the allowed trigger values; the next check uses them, as no index needs resolving
   * again.
   */
  public void setValidValues( String[] validValues ) {
    this.validValues = validValues;
  }

  /**
   * False for a null record, true when the trigger is absent from the context, else true when the
   * trigger value is not in validValues; e.g. valid values {"A","B"} with trigger "C" clear the
   * record, with "A" keep it.
   */
  private boolean shouldClearRecord( IRPTRecord record ) {
    boolean shouldClearRecord = false;
    if( record != null ) {
      if( triggerFieldIndex < 0 ) {
        shouldClearRecord = true;
      } else {
        String triggerFieldValue = record.getStringFieldValueAt( triggerFieldIndex );
        if( triggerFieldValue == null ) {
          triggerFieldValue = "";
        }
        shouldClearRecord = UtilityFunctions.indexOfInArray( triggerFieldValue, validValues ) < 0;
      }
    }
    return shouldClearRecord;
  }
}
