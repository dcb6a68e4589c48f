/*
 * Chains several field processor rules into one. Binding to a context binds each child in order
 * and merges their affected indices without duplicates, in first-seen order. Reads ask the
 * children in order and stop at the first one that returns a value different from the stored one,
 * so earlier rules take precedence. Applying runs every child in sequence on the mutable record,
 * and clones deep-copy the children while dropping the cached context.
 */
package com.zalrizo.report.fields.processor;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;

public class RPTCompositeFieldProcessorRule implements IRPTFieldProcessorRule {
  private static final long serialVersionUID = 1L;

  private IRPTFieldProcessorRule[] rules;

  private transient int[] affectedIndices;
  private transient IRPTRecordContext context;

  public RPTCompositeFieldProcessorRule( IRPTFieldProcessorRule[] rules ) {
    this.rules = rules;
  }

  @Override
  public String getType() {
    return "Composite";
  }

  @Override
  public void updateForContext( IRPTRecordContext recordContext ) {
    // Rebinds only for a new context object; children are bound here, so callers need to bind only
    // the composite.
    if( this.context != recordContext ) {
      this.context = recordContext;

      IntArrayList affectedIndicesList = new IntArrayList( 20 );
      for( int i = 0; i < rules.length; i++ ) {
        rules[ i ].updateForContext( recordContext );
        final int[] ruleAffectedIndices = rules[ i ].getAffectedFieldIndices();
        for( int j = 0; j < ruleAffectedIndices.length; j++ ) {
          // A linear contains check keeps each index once; e.g. children reporting {3,5} and {5,2}
          // give {3,5,2}.
          if( !affectedIndicesList.contains( ruleAffectedIndices[ j ] ) ) {
            affectedIndicesList.add( ruleAffectedIndices[ j ] );
          }
        }
      }
      affectedIndices = affectedIndicesList.toArray();
    }
  }

  @Override
  public int[] getAffectedFieldIndices() {
    return affectedIndices;
  }

  @Override
  public String getAdjustedStringFieldValue( IRPTRecord record, int fieldIndex ) {
    final String initialValue = record.getStringFieldValueAt( fieldIndex );
    String value = initialValue;
    int index = 0;
    // Reference comparison: a child counts as having changed the value only when it returns a
    // different object, so even an equal but distinct string ends the search.
    while( index < rules.length && value == initialValue ) {
      value = rules[ index ].getAdjustedStringFieldValue( record, fieldIndex );
      index++;
    }
    return value;
  }

  @Override
  public double getAdjustedNumericFieldValue( IRPTRecord record, int fieldIndex ) {
    double value = record.getNumericFieldValueAt( fieldIndex );
    // Compares bit patterns so that NaN matches NaN; with == on doubles a field already NaN would
    // never match itself and the loop would stop after the first rule.
    final long initialValue = Double.doubleToLongBits( value );
    int index = 0;
    while( index < rules.length && Double.doubleToLongBits( value ) == initialValue ) {
      value = rules[ index ].getAdjustedNumericFieldValue( record, fieldIndex );
      index++;
    }
    return value;
  }

  @Override
  public long getAdjustedNanosSinceEpoch( IRPTRecord record, int index ) {
    final long initialValue = record.getNanosSinceEpochAt( index );
    long value = initialValue;
    int i = 0;
    while( i < rules.length && value == initialValue ) {
      value = rules[ i ].getAdjustedNanosSinceEpoch( record, index );
      i++;
    }
    return value;
  }

  @Override
  public void applyRuleIfNeeded( IRPTMutableRecord record ) {
    // Every child runs, and each one sees the writes made by the ones before it.
    for( int i = 0; i < rules.length; i++ ) {
      rules[ i ].applyRuleIfNeeded( record );
    }
  }

  @Override
  public Object clone() {
    try {
      RPTCompositeFieldProcessorRule cloned = ( RPTCompositeFieldProcessorRule ) super.clone();
      // Deep copy, so the clone's children can be bound to another context without rebinding this
      // instance's children.
      cloned.rules = new IRPTFieldProcessorRule[ rules.length ];
      for( int i = 0; i < rules.length; i++ ) {
        cloned.rules[ i ] = ( IRPTFieldProcessorRule ) rules[ i ].clone();
      }
      cloned.affectedIndices = null;
      cloned.context = null;
      return cloned;
    } catch( CloneNotSupportedException ex ) {
      throw ( InternalError ) new InternalError( ex.getMessage() ).initCause( ex );
    }
  }

  @Override
  public String toString() {
    return "RPTCompositeFieldProcessorRule " + UtilityFunctions.objectArrayToString( rules );
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof RPTCompositeFieldProcessorRule && Arrays.equals( rules, ( ( RPTCompositeFieldProcessorRule ) obj ).rules );
  }

  @Override
  public int hashCode() {
    // Coarse hash from the child count alone, still consistent with equals, which compares the
    // children element by element.
    return rules.length;
  }

  public int getRulesCount() {
    return rules.length;
  }

  public IRPTFieldProcessorRule getRuleAt( int index ) {
    return rules[ index ];
  }
}
