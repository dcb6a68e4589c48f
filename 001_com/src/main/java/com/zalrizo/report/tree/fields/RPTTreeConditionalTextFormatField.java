/*
 * Chooses between two text templates for each node by evaluating a boolean expression against that
 * node, then formats with the chosen template. The constructor compiles the expression from the
 * metadata, while prepare() builds the record filler, both quick formatters and a caching value
 * filler. prepare() must have run before getFormatter or getSameLevelDependencies, because both
 * read those formatters. getFormatter calls evaluateCondition, which points the shared record
 * filler at the node and writes the outcome into the reused value field.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.RPTCachingRecordValueFiller;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;

import java.util.HashSet;
import java.util.Set;

/**
 * Formats the record in the text, depending on the expression.
 * For instance: Result="[NAME]" OR Result="[AMOUNT] (alert)"
 */
public class RPTTreeConditionalTextFormatField extends RPTTreeTextFormatField {

  /**
   * The metadata's checkStructure uses the same expression type, so validation and the runtime
   * compile treat the expression alike.
   */
  private static final int exprType = 11;

  private IExpression expression;
  private RPTRecordFieldValueFiller recordFiller;
  /**
   * Reused result holder: every evaluateCondition call overwrites it, so it only ever holds the
   * latest outcome.
   */
  private Value value = new Value();
  private TextFormatter.QuickFormatter ifTrueFormatter;
  private TextFormatter.QuickFormatter ifFalseFormatter;

  public RPTTreeConditionalTextFormatField(IRPTTreeFieldMetaData fieldMetaData) throws Exception {
    super(fieldMetaData);
    // Compiled once per instance against the metadata's field definitions; any exception from
    // createExpression propagates out of the constructor.
    expression = UtilityFunctions.createExpression(getConditionalFieldMetaData().getExpression(), exprType, getConditionalFieldMetaData().getFieldsMetaData());
  }

  protected void checkMetaData(IRPTTreeFieldMetaData fieldMetaData) {
    if (!(fieldMetaData instanceof RPTTreeConditionalTextFormatFieldMetaData))
      throw new IllegalStateException("Field meta data should be of \"" + RPTTreeConditionalTextFormatFieldMetaData.class.getName()
                                      + "\" type");
  }

  protected void prepare() {
    recordFiller = new RPTRecordFieldValueFiller();
    String ifTrueTemplate = getConditionalFieldMetaData().getIfTrueTemplateString();
    String ifFalseTemplate = getConditionalFieldMetaData().getIfFalseTemplateString();
    ifTrueFormatter = new TextFormatter().createQuickFormatter(ifTrueTemplate);
    ifFalseFormatter = new TextFormatter().createQuickFormatter(ifFalseTemplate);
    // The cache is sized for whichever template has more keys, so it fits both; for example, 2
    // keys in the true template and 3 in the false one gives 3.
    valueFiller_ = new RPTCachingRecordValueFiller(Math.max(ifTrueFormatter.getKeyCount(), ifFalseFormatter.getKeyCount()));
  }

  private RPTTreeConditionalTextFormatFieldMetaData  getConditionalFieldMetaData() {
    return (RPTTreeConditionalTextFormatFieldMetaData)getFieldMetaData();
  }

  public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElement, Object levelIdentifier) {
    IFieldsMetaData fieldsMetaData = getConditionalFieldMetaData().getFieldsMetaData();
    Object[] commonDependencies = NO_FIELD_DEPENDENCIES;
    // Without field metadata nothing can be matched against field ids, so the field reports no
    // dependencies.
    if (fieldsMetaData != null) {
      Set<Object> allDependencies = new HashSet<Object>();
      UtilityFunctions.addAll(allDependencies, ExprUtils.getFieldNames(expression));
      UtilityFunctions.addAll(allDependencies, ifTrueFormatter.getKeyIdentifiers());
      UtilityFunctions.addAll(allDependencies, ifFalseFormatter.getKeyIdentifiers());
      Object[] allFieldIds = fieldsMetaData.getAllFieldIds();
      // The union of expression fields and template keys is cut down to ids that are real fields.
      // For example, if the expression uses AMOUNT, the true template uses NAME, the false
      // template uses AMOUNT and X, and X is not a field id, the result is AMOUNT and NAME in no
      // set order.
      commonDependencies = UtilityFunctions.findIntersectionOfArrays(allDependencies.toArray(), allFieldIds);
    }
    return commonDependencies;
  }

  public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElement, Object levelIdentifier) {
    return NO_FIELD_DEPENDENCIES;
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("" + RPTTreeConditionalTextFormatField.class.getName() + " cannot work with double values, only String can be used");
  }

  @Override
  protected TextFormatter.QuickFormatter getFormatter(RPTNode node) {
    if (evaluateCondition(node))
      return ifTrueFormatter;
    return ifFalseFormatter;
  }

  private boolean evaluateCondition(RPTNode node) {
    recordFiller.setRecord(node);
    UtilityFunctions.calculateExpression(recordFiller, expression, exprType, value);
    return value.booleanValue();
  }

  @Override public Object clone() {
    RPTTreeConditionalTextFormatField tmp = (RPTTreeConditionalTextFormatField)super.clone();
    // The clone is given value.clone() and expression.clone() instead of this instance's objects,
    // so evaluating in one does not overwrite the other's result.
    tmp.value = (Value)value.clone();
    try {
      tmp.expression = expression.clone();
    }
    catch (CloneNotSupportedException e) {
      // On failure the error is only logged, and the clone keeps the expression it received from
      // super.clone().
      GlobalSystem.getLogFacility().error().write(e);
    }
    return tmp;
  }
}
