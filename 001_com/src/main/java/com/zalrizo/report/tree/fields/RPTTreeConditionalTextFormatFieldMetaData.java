/*
 * Holds the configuration for the conditional text format field: the boolean expression text, the
 * true and false template strings, and the field definitions the expression is compiled against.
 * checkStructure compiles the expression to validate it. getParameterIds gathers parameter ids
 * from the expression and from both templates into one caller-supplied collection.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.fields.RPTTextFormatFieldMetaDataDependencyHelper;
import com.zalrizo.report.tree.RPTTreeMetaDataException;
import com.zalrizo.util.ExpressionFieldMetaDataDependencyHelper;
import com.zalrizo.util.IExpressionFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;

/**
 * Formats the record in the text, depending on the expression.
 * For instance: Result="[NAME]" OR Result="[AMOUNT] (alert)"
 */
public class RPTTreeConditionalTextFormatFieldMetaData extends RPTTreeFieldMetaData implements IExpressionFieldMetaData,
                                                                                                   IParameterProvider {
  protected String expr_;
  protected String ifTrueTemplateString_;
  protected String ifFalseTemplateString_;

  protected IFieldsMetaData fieldsMetaData_;

  public RPTTreeConditionalTextFormatFieldMetaData() {
  }

  public RPTTreeConditionalTextFormatFieldMetaData(Object recordFieldIdentifier) {
    super(recordFieldIdentifier);
  }

  public static String getTypeDescription() {
    return "Conditional text format field";
  }

  public String getExpression() {
    return expr_;
  }

  public void setExpression(String expr) {
    expr_ = expr;
  }

  public String getIfTrueTemplateString() {
    return ifTrueTemplateString_;
  }

  public void setIfTrueTemplateString(String ifTrueTemplateString) {
    this.ifTrueTemplateString_ = ifTrueTemplateString;
  }

  public String getIfFalseTemplateString() {
    return ifFalseTemplateString_;
  }

  public void setIfFalseTemplateString(String ifFalseTemplateString) {
    this.ifFalseTemplateString_ = ifFalseTemplateString;
  }

  public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
    fieldsMetaData_ = fieldsMetaData;
  }

  public IFieldsMetaData getFieldsMetaData() {
    return fieldsMetaData_;
  }

  public void checkStructure() throws RPTMetaDataException {
    try {
      // Uses the same expression type as the field itself, so an expression that passes here also
      // compiles when the field is built.
      UtilityFunctions.createExpression(expr_, 11, fieldsMetaData_);
    }
    catch (Exception e) {
      // Any failure, not only an expression error, is reported as an error in this field's
      // expression and carries the field identifier.
      throw RPTTreeMetaDataException.createErrorInFieldExpression(getIdentifier(), e);
    }
  }

  public String getDescription() {
    String description = super.getDescription();
    // Without an explicit description, the raw expression text is shown instead.
    if (description == null) description = expr_;
    return description;
  }

  public <C extends Collection<Object>> C getParameterIds(C destination) {
    // Each helper adds to and returns the same collection, so ids from the expression, then the
    // true template, then the false template accumulate in destination; whether duplicates survive
    // depends on the collection type passed in.
    C result = ExpressionFieldMetaDataDependencyHelper.getParameterIds(this, destination);
    result = RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(getIfTrueTemplateString(), getFieldsMetaData(), null, result);
    result = RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(getIfFalseTemplateString(), getFieldsMetaData(), null, result);
    return result;
  }
}
