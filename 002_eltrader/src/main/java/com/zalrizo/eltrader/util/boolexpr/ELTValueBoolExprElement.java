package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.arguments.DefaultFieldFromMetaData;

/**
 * Simple ELTValue-based atomic boolean expression comparing a field (left argument)
 * with a right argument using ELT value comparison.
 */
public class ELTValueBoolExprElement extends BoolExprElement {
  private static final long serialVersionUID = 1;

  /**
   * Constructs the value atomic boolean expression.
   * @param leftOperand left field.
   * @param operation the operation character in boolean expression between leftOperand and rightOperand.
   * @param rightOperand right argument; simple arguments that are not <code>ELTValue</code> are converted to <code>ELTValue</code>.
   */
  public ELTValueBoolExprElement(IField leftOperand, char operation, Object rightOperand) {
    // The right argument is passed as null here and set below, because isRightArgSimple needs the
    // constructed element to decide on conversion.
    super(leftOperand, operation, null, ELTValueArgumentsComparator.getInstance(), null);

    // A null right operand leaves no right argument set.
    if(null != rightOperand) {
      // ELTValue instances and non-simple arguments are stored unchanged; other simple objects are
      // converted so comparisons go through ELTValue.
      if((rightOperand instanceof ELTValue) || !isRightArgSimple()) {
        setRightArg(rightOperand);
      } else {
        setRightArg(ELTValue.valueOf(rightOperand));
      }
    }
  }

  /**
   * Constructs the value atomic boolean expression.
   * @param fieldTag integer tag of expression left argument.
   * @param operation the operation character in boolean expression between leftOperand and rightOperand.
   * @param rightOperand right argument; simple arguments that are not <code>ELTValue</code> are converted to <code>ELTValue</code>.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, Object rightOperand) {
    // The tag is turned into a field key so the left side is looked up through metadata like a
    // parsed field.
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, rightOperand);
  }

  /**
   * Safe version of <code>ELTValueBoolExprElement(int, char, Object)</code> constructor.
   * @param fieldTag integer tag of expression left argument.
   *   This argument is the part of expression leftOperand operation rihtOperand.
   * @param operation the operation in expression between left and right operands.
   * @param rightOperand the <code>int</code> value of expression right operand.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, int rightOperand) {
    // Primitive overloads wrap the value up front, so it is stored without passing through the
    // conversion check.
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, ELTValue.valueOf(rightOperand));
  }

  /**
   * Safe version of <code>ELTValueBoolExprElement(int, char, Object)</code> constructor.
   * @param fieldTag integer tag of expression left argument.
   *   This argument is the part of expression leftOperand operation rihtOperand.
   * @param operation the operation in expression between left and right operands.
   * @param rightOperand the <code>long</code> value of expression right operand.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, long rightOperand) {
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, ELTValue.valueOf(rightOperand));
  }

  /**
   * Safe version of <code>ELTValueBoolExprElement(int, char, Object)</code> constructor.
   * @param fieldTag integer tag of expression left argument.
   *   This argument is the part of expression leftOperand operation rihtOperand.
   * @param operation the operation in expression between left and right operands.
   * @param rightOperand the <code>double</code> value of expression right operand.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, double rightOperand) {
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, ELTValue.valueOf(rightOperand));
  }

  /**
   * Safe version of <code>ELTValueBoolExprElement(int, char, Object)</code> constructor.
   * @param fieldTag integer tag of expression left argument.
   *   This argument is the part of expression leftOperand operation rihtOperand.
   * @param operation the operation in expression between left and right operands.
   * @param rightOperand the <code>boolean</code> value of expression right operand.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, boolean rightOperand) {
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, ELTValue.valueOf(rightOperand));
  }

  /**
   * Constructor for <code>String</code> elements.
   * @param fieldTag integer tag of expression left argument.
   *   This argument is the part of expression leftOperand operation rihtOperand.
   * @param operation the operation in expression between left and right operands.
   * @param rightOperand the <code>String</code> value of expression right operand.
   */
  public ELTValueBoolExprElement(int fieldTag, char operation, String rightOperand) {
    this(new DefaultFieldFromMetaData(ELT.getFieldTagKey(fieldTag)), operation, ELTValue.valueOf(rightOperand));
  }

  /**
   * Gets right argument value.
   * @return the right argument value.
   */
  public ELTValue getRightArgValue() {
    // Throws ClassCastException if a non-simple, non-ELTValue right argument was stored.
    return (ELTValue) getRightArg();
  }
}
