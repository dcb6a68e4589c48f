/*
 * Row filter that evaluates its boolean expression as compiled code when the value filler wraps a
 * report record, falling back to the interpreted parent otherwise. The expression is translated at
 * construction and again whenever field metadata changes. The first error from compiled evaluation
 * logs the expression and the record, then switches compiled evaluation off for this instance, so
 * every later check goes through the parent.
 */
package com.zalrizo.report.filter;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.util.RPTCompositeFieldValueFiller;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.WarningStack;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.compile.CompiledExpression;
import com.zalrizo.util.expr.compile.ExpressionCompiler;
import com.zalrizo.util.expr.compile.composite.CompositeCompiledExpression;

import javax.annotation.Nonnull;

public class CompilableBoolExprRowFilter extends BoolExprRowFilter {

  private CompiledExpression compiledExpression;
  /**
   * Cleared after the first compiled evaluation failure; nothing here sets it back.
   */
  private boolean compiledEnabled = true;
  /**
   * Context of the first resolved record; later records whose context has a different field count
   * reset the compiled expression.
   */
  private IRPTRecordContext lastContext = null;
  /**
   * Incremented on each field-count mismatch found in resolveRecord.
   */
  private WarningStack warnings = new WarningStack( 10, 10 );

  public CompilableBoolExprRowFilter( @Nonnull BoolExpr boolExpr ) {
    super( boolExpr );
    compileExpression( boolExpr );
  }

  public CompilableBoolExprRowFilter( String text, @Nonnull BoolExpr boolExpr ) {
    super( text, boolExpr );
    compileExpression( boolExpr );
  }

  private void compileExpression( @Nonnull BoolExpr boolExpr ) {
    // Translates the expression to Java source and binds the result to the expression's own
    // metadata so that field references resolve.
    String expression = ExpressionCompiler.getJavaExpression( boolExpr );
    compiledExpression = new CompositeCompiledExpression( expression );
    compiledExpression.setFieldsMetaData( boolExpr.getFieldsMetaData() );
  }

  @Override
  public void setFieldsMetaData( IFieldsMetaData fieldsMetaData ) {
    super.setFieldsMetaData( fieldsMetaData );
    // The compiled code follows the expression the parent has reparsed against the new metadata.
    compileExpression( getBoolExpr() );
  }

  @Override
  public boolean check( IValueFiller vf ) throws ExprException {
    if( compiledEnabled ) {
      IRPTRecord record = resolveRecord( vf );
      if( record != null ) {
        try {
          return compiledExpression.getBooleanValue( record );
        } catch( Throwable e ) {
          logEvaluationError( record, e );
        }
      }
    }
    // Reached when compiled evaluation is off, the record cannot be resolved, or the compiled call
    // failed.
    return super.check( vf );
  }

  @Override
  public boolean checkWithErrorReporting( IValueProvider vp ) {
    if( compiledEnabled ) {
      IRPTRecord record = null;
      if( record != null ) {
        try {
          return compiledExpression.getBooleanValue( record );
        } catch( Throwable e ) {
          logEvaluationError( record, e );
        }
      } else {
        GlobalSystem.getLogFacility().warning().write( "Cannot resolve record for value provider " + vp );
      }
    }
    return super.checkWithErrorReporting( vp );
  }

  @Override
  public boolean checkWithErrorReporting( IValueFiller vf ) {
    if( compiledEnabled ) {
      IRPTRecord record = resolveRecord( vf );
      if( record != null ) {
        try {
          return compiledExpression.getBooleanValue( record );
        } catch( Throwable e ) {
          logEvaluationError( record, e );
        }
      }
    }
    return super.checkWithErrorReporting( vf );
  }

  private IRPTRecord resolveRecord( IValueFiller vf ) {
    IRPTRecord record = null;
    // Both filler kinds are tried; a filler of neither kind yields null and a logged warning.
    if( vf instanceof RPTCompositeFieldValueFiller ) {
      record = ( ( RPTCompositeFieldValueFiller ) vf ).getRecord();
    }
    if( vf instanceof RPTRecordFieldValueFiller ) {
      record = ( ( RPTRecordFieldValueFiller ) vf ).getRecord();
    }
    if( record != null ) {
      final IRPTRecordContext context = record.getRecordContext();
      if( lastContext == null ) {
        lastContext = context;
      } else {
        // Only field counts are compared, always against the first context seen, and a mismatch
        // calls reset on the compiled expression.
        if( lastContext.getFieldCount() != context.getFieldCount() ) {
          compiledExpression.reset();
          warnings.increment();
        }
      }
    } else {
      GlobalSystem.getLogFacility().warning().write( "Cannot resolve record for value filler " + vf );
    }
    return record;
  }

  private void logEvaluationError( IRPTRecord record, Throwable e ) {
    GlobalSystem.getLogFacility().error().write( "Cannot calculate compiled expression " + getBoolExpr() + " for record " + RPTUtilityFunctions.recordToString( record ), e );
    // Disables compiled evaluation for all later calls on this filter.
    compiledEnabled = false;
  }
}
