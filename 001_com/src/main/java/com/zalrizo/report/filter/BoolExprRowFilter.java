/*
 * Row filter backed by a parsed boolean expression, with the text kept beside it and returned as
 * tooltip, expression text and toString. Checks delegate straight to the expression's evaluate
 * methods. Setting new field metadata reparses the expression's string form against that metadata,
 * and on a parse error logs it and keeps the old expression.
 */
package com.zalrizo.report.filter;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.bool.BoolExpr;

import javax.annotation.Nonnull;

public class BoolExprRowFilter implements IRowFilter {
  private final String expressionText;
  private BoolExpr boolExpr;

  public BoolExprRowFilter( String expressionText ) throws ExprException {
    boolExpr = new BoolExpr( expressionText );
    this.expressionText = expressionText;
  }

  public BoolExprRowFilter( @Nonnull BoolExpr boolExpr ) {
    this.boolExpr = boolExpr;
    // When only the expression is given, its text is regenerated from the expression's SQL form.
    expressionText = boolExpr.toSQLString( true );
  }

  /**
   * Stores text and expression as given; nothing checks that the two agree.
   */
  public BoolExprRowFilter( String expressionText, BoolExpr boolExpr ) {
    this.expressionText = expressionText;
    this.boolExpr = boolExpr;
  }

  public BoolExpr getBoolExpr() {
    return boolExpr;
  }

  @Override
  public boolean check( IValueFiller vf ) throws ExprException {
    return boolExpr.evaluate( vf );
  }

  @Override
  public boolean checkWithErrorReporting( IValueProvider vp ) {
    return boolExpr.evaluateWithErrorReporting( vp );
  }

  @Override
  public boolean checkWithErrorReporting( IValueFiller vf ) {
    return boolExpr.evaluateWithErrorReporting( vf );
  }

  @Override
  public boolean isEmpty() {
    return boolExpr.isEmpty();
  }

  @Override
  public String getToolTip() {
    return expressionText;
  }

  @Override
  public String getExpressionText() {
    return expressionText;
  }

  @Override
  public IFieldsMetaData getFieldsMetaData() {
    return boolExpr.getFieldsMetaData();
  }

  @Override
  public void setFieldsMetaData( IFieldsMetaData fieldsMetaData ) {
    try {
      // The stored text is left unchanged, so the tooltip keeps its original wording after a
      // reparse.
      boolExpr = new BoolExpr( fieldsMetaData, boolExpr.toString() );
    } catch( ExprException e ) {
      GlobalSystem.getLogFacility().error().write( e );
    }
  }

  @Override
  public String[] getFieldNames() {
    return ExprUtils.getFieldNames( boolExpr );
  }

  @Override
  public String toString() {
    return expressionText;
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality and hash go by the expression alone, so filters with different display text but
    // equal expressions are equal.
    return obj instanceof BoolExprRowFilter && boolExpr.equals( ( ( BoolExprRowFilter ) obj ).boolExpr );
  }

  @Override
  public int hashCode() {
    return boolExpr.hashCode();
  }
}
