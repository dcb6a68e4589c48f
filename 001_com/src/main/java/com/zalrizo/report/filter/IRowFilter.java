/*
 * Contract for a row filter: strict and error-reporting checks over value fillers or providers,
 * emptiness and display text, binding to field metadata, and the field names the condition reads.
 */
package com.zalrizo.report.filter;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;

public interface IRowFilter {
  boolean check( IValueFiller vf ) throws ExprException;
  boolean checkWithErrorReporting( IValueProvider vp );
  boolean checkWithErrorReporting( IValueFiller vf );

  boolean isEmpty();
  String getToolTip();
  String getExpressionText();

  IFieldsMetaData getFieldsMetaData();
  void setFieldsMetaData( IFieldsMetaData fieldsMetaData );

  String[] getFieldNames();

  @Override
  String toString(); /* readable form of the filter; it might produce the same string as getExpressionText */

  @Override
  boolean equals( Object obj );
}
