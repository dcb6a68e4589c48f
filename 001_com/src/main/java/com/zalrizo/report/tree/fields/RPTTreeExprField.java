/*
 * Computes a numeric value for a tree node from a compiled expression over fields of the same
 * node. The constructor compiles the expression from the metadata and records which fields it
 * references, and those become the field's same-level dependencies; there are no lower-level ones.
 * Values are numeric only, and reset and clone pass through to the compiled expression.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.UtilityFunctions;

/**
 * Implements expression field in report tree in general case.
 *
 * It is assumed that expression can depend on fields from same node only
 * so its simple type of field.
 */
public class RPTTreeExprField<MetaData extends RPTTreeExprFieldMetaData> extends RPTTreeFieldBase<MetaData>
        implements IRPTIndicesCachingField {

  private RPTCompilableExpression compilableExpr;
  private Object[] fieldNames;

  public RPTTreeExprField(IRPTTreeFieldMetaData metaData) throws Exception {
    super(metaData);

    if (!(metaData instanceof RPTTreeExprFieldMetaData)) {
      throw new IllegalStateException("Field meta data should be of \"" + RPTTreeExprFieldMetaData.class.getName() + "\" type");
    }
    RPTTreeExprFieldMetaData exprMetaData = (RPTTreeExprFieldMetaData)metaData;

    compilableExpr = new RPTCompilableExpression(exprMetaData);
    fieldNames = compilableExpr.getFieldNames();
    // The field's own identifier is dropped so that an expression naming this field does not make
    // the field depend on itself; for example, a field TOTAL with expression TOTAL + FEE depends
    // only on FEE.
    if (UtilityFunctions.indexOfInArray(getIdentifier(), fieldNames) != -1) {
      fieldNames = UtilityFunctions.excludeFromArray(fieldNames, getIdentifier());
    }
  }

  public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElement, Object levelIdentifier) {
    return fieldNames;
  }

  public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElement, Object levelIdentifier) {
    return NO_FIELD_DEPENDENCIES;
  }

  public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new IllegalStateException("Field " + getIdentifier() + " has a non string type.");
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    return compilableExpr.getNumericValue(node);
  }

  @Override
  public void reset() {
    compilableExpr.reset();
  }

  public Object clone() {
    RPTTreeExprField clonedField = (RPTTreeExprField)super.clone();
    // Each clone gets its own compiled expression instead of sharing the original's.
    clonedField.compilableExpr = compilableExpr.clone();
    return clonedField;
  }
}
