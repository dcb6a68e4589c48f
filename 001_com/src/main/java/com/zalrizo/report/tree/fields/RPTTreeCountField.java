/*
 * Maintains on each parent node the number of child nodes for which a boolean expression holds.
 * getNodeNumericValue recounts by walking all children. getNumericValue instead adjusts the stored
 * count by one for a single added, removed or changed child, comparing a changed child's current
 * values with its old values. Only numeric values are supported; the string and leaf methods
 * throw.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

/**
 * Counts the child nodes for which a bool expression holds.
 */
public class RPTTreeCountField extends RPTParentUpdatingFieldBase implements IRPTStatefulField {
  /** the bool expression used by the count */
  protected ValueBoolExpr expr_;

  public RPTTreeCountField(IRPTTreeFieldMetaData data) {
    super(data);
    if (!(data instanceof RPTTreeCountFieldMetaData)) {
      throw new IllegalArgumentException("Wrong metadata = " + data +
          " should have been " + RPTTreeCountFieldMetaData.class);
    }
    RPTTreeCountFieldMetaData fieldMetaData = (RPTTreeCountFieldMetaData)data;
    // Compiled once here; the metadata's checkStructure validates the same text by building a
    // BoolExpr.
    try {
      expr_ = new ValueBoolExpr(fieldMetaData.getFieldsMetaData(),
                                fieldMetaData.getExpression());
    }
    catch (ExprException exception) {
      // A bad expression is logged and rejected, so expr_ is never left null.
      GlobalSystem.getLogFacility().error().write("Field cannot be initialized:" +
        exception);
      throw new IllegalArgumentException("Field cannot be initialized:" + exception);
    }
  }

  public int getCalculationMode() {
    return 1;
  }

  public Object clone() {
    try {
      RPTTreeCountField cloned = (RPTTreeCountField)super.clone();
      // Each clone gets its own expression copy rather than sharing expr_ with the original.
      cloned.expr_ = (ValueBoolExpr) expr_.clone();
      return cloned;
    }
    catch(CloneNotSupportedException e) {
      throw new InternalError("RPTTreeCountField.clone(): Should never be here since we are cloneable, but: " + e);
    }
  }

  public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode changedNode, int partCalc) {
    double previousValue = node.getNumericFieldValue(getTag());
    try {
      // A node with no stored count yet starts from zero, so NaN never enters the incremental
      // update.
      if (Double.isNaN(previousValue)) previousValue = 0;
      if (partCalc == 0) {
        // child added
        if(expr_.evaluate(changedNode)){
          previousValue += 1;
        }
      }
      else if (partCalc == 2) {
        // child removed
        if(expr_.evaluate(changedNode)){
          previousValue -= 1;
        }
      }
      else if (partCalc == 1) {
        // child changed: compare with its old values
        if(expr_.evaluate(changedNode) &&
           !expr_.evaluate(changedNode.getOldValuesFiller())) {
          previousValue += 1;
        }
        else if(!expr_.evaluate(changedNode) &&
                 expr_.evaluate(changedNode.getOldValuesFiller())){
          previousValue -= 1;
        }
      }
    }
    catch (ExprException e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
    return previousValue;
  }

  protected double getNodeNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    try {
      // Full recount from the current children: three children of which two satisfy the expression
      // give 2, and a node with no children gives 0.
      double count = 0;
      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; i++) {
        RPTNode child = (RPTNode)node.getChildAt(i);
        if(expr_.evaluate(child)){
          count += 1;
        }
      }
      return count;
    }
    catch (ExprException e) {
      GlobalSystem.getLogFacility().error().write(e);
      // An evaluation error makes the whole count unknown rather than returning a partial count.
      return Double.NaN;
    }
  }

  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new UnsupportedOperationException("Should never be called");
  }

  public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElement, Object levelIdentifier) {
    // The count reads the children's fields named in the expression, so those fields are the
    // dependencies on the level below.
    return expr_.getFieldNames();
  }

  public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode changedNode, int partCalc) {
    throw new UnsupportedOperationException("Should never be called");
  }

  protected String getNodeStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new UnsupportedOperationException("Should never be called");
  }

  protected String getLeafStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    throw new UnsupportedOperationException("Should never be called");
  }
}
