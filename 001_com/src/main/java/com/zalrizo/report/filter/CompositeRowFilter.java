package com.zalrizo.report.filter;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides and'ing two IRowFilters such as:
 * <pre>
 * IRowFilter filter1 = ... ; // suppose it's a BoolExprRowFilter
 * IRowFilter filter2 = ... ; // suppose it's a SimpleRowFilter
 * IRowFilter compositeFilter = new CompositeRowFilter( filter1, filter2 );
 *
 * //Someone can suppose that both filters should be calculated and next result calculated with operator and.
 * //Unexpectedly, if filter1 returns false, then filter2 will not be calculated, so filters with
 * //side effects should be used with care
 * compositeFilter.check( record );
 * </pre>
 */
public class CompositeRowFilter implements IRowFilter {
  /**
   * Ands two filters with short-circuit: second is not checked when first is false.
   */
  private IRowFilter first;
  private IRowFilter second;

  public CompositeRowFilter( @Nonnull IRowFilter first, @Nonnull IRowFilter second ) {
    if( first instanceof CompositeRowFilter ) {
      // Nested composites and empty operands are logged with a stack trace but still accepted.
      GlobalSystem.getLogFacility().error().write( new Exception() );
    }
    if( second instanceof CompositeRowFilter ) {
      GlobalSystem.getLogFacility().error().write( new Exception() );
    }

    if( first.isEmpty() ) {
      GlobalSystem.getLogFacility().error().write( new Exception() );
    }
    if( second.isEmpty() ) {
      GlobalSystem.getLogFacility().error().write( new Exception() );
    }

    this.first = first;
    this.second = second;
  }

  @Override
  public boolean check( IValueFiller vf ) throws ExprException {
    return first.check( vf ) && second.check( vf );
  }

  @Override
  public boolean checkWithErrorReporting( IValueProvider vp ) {
    // Value-provider checks, tooltips and expression text are not supported on composites and
    // throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean checkWithErrorReporting( IValueFiller vf ) {
    return first.checkWithErrorReporting( vf ) && second.checkWithErrorReporting( vf );
  }

  @Override
  public boolean isEmpty() {
    // Empty only when both sides are empty.
    return first.isEmpty() && second.isEmpty();
  }

  @Override
  public String getToolTip() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getExpressionText() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IFieldsMetaData getFieldsMetaData() {
    // Metadata comes from the first filter unless it has none.
    return first.getFieldsMetaData() != null ? first.getFieldsMetaData() : second.getFieldsMetaData();
  }

  @Override
  public void setFieldsMetaData( IFieldsMetaData fieldsMetaData ) {
    first.setFieldsMetaData( fieldsMetaData );
    second.setFieldsMetaData( fieldsMetaData );
  }

  @Override
  public String[] getFieldNames() {
    // Field names from both filters are merged without duplicates; order is not preserved.
    Set<String> data = new HashSet<String>();
    data.addAll( Arrays.asList( first.getFieldNames() ) );
    data.addAll( Arrays.asList( second.getFieldNames() ) );
    return data.toArray( new String[ data.size() ] );
  }

  @Override
  public boolean equals( Object o ) {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    CompositeRowFilter that = ( CompositeRowFilter ) o;

    if( !first.equals( that.first ) ) return false;
    if( !second.equals( that.second ) ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return 31 * first.hashCode() + second.hashCode();
  }

}
