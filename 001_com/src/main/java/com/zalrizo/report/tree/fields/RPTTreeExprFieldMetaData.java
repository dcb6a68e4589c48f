/*
 * Holds the configuration of a tree expression field: the expression text, the field definitions
 * it is compiled against, and a compile flag. checkStructure validates the expression by compiling
 * it with the type from getType(). Equality and the default description are both based on the
 * expression text.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.fields.IRPTCompilableExprFieldMetaData;
import com.zalrizo.report.tree.RPTTreeMetaDataException;
import com.zalrizo.util.ExpressionFieldMetaDataDependencyHelper;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;

import java.util.Collection;

/**
 * Implements expression field in report tree.
 */
public class RPTTreeExprFieldMetaData extends RPTTreeFieldMetaData implements IRPTCompilableExprFieldMetaData,
                                                                                                    IParameterProvider {

  protected IFieldsMetaData fieldsMetaData_;
  protected String expr_;
  private boolean compile = DEFAULT_COMPILE;

  public RPTTreeExprFieldMetaData() {
  }

  public RPTTreeExprFieldMetaData(Object recordFieldIdentifier) {
    super(recordFieldIdentifier);
  }

  public static String getTypeDescription() {
    return "Expression field";
  }

  public IFieldsMetaData getFieldsMetaData() {
    return fieldsMetaData_;
  }

  public String getExpression() {
    return expr_;
  }

  public void setExpression(String expr) {
    expr_ = expr;
  }

  public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
    fieldsMetaData_ = fieldsMetaData;
  }

  public String getDescription() {
    String description = super.getDescription();
    if (description == null) description = expr_;
    return description;
  }

  public void checkStructure() throws RPTMetaDataException {
    try {
      // Validation compiles the expression once and discards the result; only an ExprException is
      // turned into a metadata error naming this field.
      UtilityFunctions.createExpression(expr_, getType(), fieldsMetaData_);
    }
    catch (ExprException e) {
      throw RPTTreeMetaDataException.createErrorInFieldExpression(getIdentifier(),
                                                                  e);
    }
  }

  public <C extends Collection<Object>> C getParameterIds(C destination) {
    // Parameter ids come from the expression alone and are added to the caller's collection.
    return ExpressionFieldMetaDataDependencyHelper.getParameterIds(this, destination);
  }

  public boolean equals(Object other) {
    // Equal only when the inherited properties match and the expression texts match by
    // propertiesEqual; the fields metadata and the compile flag are not compared.
    return super.equals(other) &&
           UtilityFunctions.propertiesEqual(expr_, ((RPTTreeExprFieldMetaData) other).expr_);
  }

  public void setCompile(String compileExpression) {
    // Boolean.parseBoolean gives true only for "true" in any letter case; null, an empty string or
    // any other text sets compile to false, not back to DEFAULT_COMPILE.
    compile = Boolean.parseBoolean(compileExpression);
  }

  public boolean isCompile() {
    return compile;
  }
}
