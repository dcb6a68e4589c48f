/*
 * Metadata for the count field that reuses the expression field metadata, but checkStructure
 * requires the expression to parse as a BoolExpr and reports a parse error as an error in this
 * field's expression.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.tree.RPTTreeMetaDataException;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

/**
 * Meta data of a count field; its expression must be a bool expression.
 */
public class RPTTreeCountFieldMetaData extends RPTTreeExprFieldMetaData {

  public RPTTreeCountFieldMetaData() {
  }

  public void checkStructure() throws RPTMetaDataException {
    try {
      new BoolExpr(fieldsMetaData_, expr_);
    }
    catch (ExprException e) {
      throw RPTTreeMetaDataException.createErrorInFieldExpression(getIdentifier(),
                                                                  e);
    }
  }
}
