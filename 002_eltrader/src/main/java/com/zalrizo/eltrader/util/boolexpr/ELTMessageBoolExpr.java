package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExprElement;

/**
 * Boolean expression calculated over ELT messages values. 
 * @see com.zalrizo.eltrader.message.ELTMessage
 */
public class ELTMessageBoolExpr extends ELTValueBoolExpr {
  
  /**
   * Message value filler
   */
  private ELTMessageValueFiller valueFiller = null;
  
  /**
   * Field names are resolved to protocol tags, so values are looked up by tag number, which
   * matches ELTMessageValueFiller accepting only Number keys.
   */
  public ELTMessageBoolExpr() {
    super(ELTSystem.protocol().getFieldsMetaData());
    setUseTagsForFields(true);
  }

  public ELTMessageBoolExpr(BoolExprElement[] elements) {
    super(ELTSystem.protocol().getFieldsMetaData(), elements);
    setUseTagsForFields(true);
  }

  public ELTMessageBoolExpr(String expression) throws ExprException {
    super(ELTSystem.protocol().getFieldsMetaData());
    setUseTagsForFields(true);
    parse(expression);
  }

  protected ELTMessageBoolExpr(IFieldsMetaData fields) {
    super(fields);
    setUseTagsForFields(true);
  }


  
  /**
   * Evaluates this boolean expression for the specified message
   * @param message message whose field values are used
   * @return true if given message conforms to this boolean expression
   * @throws ExprException if expression cannot be evaluated properly
   */
  public boolean evaluate(ELTMessage message) throws ExprException {
    // The filler is created once and reused, so concurrent evaluate calls on one instance would
    // overwrite each other's message.
    if(null == valueFiller) {
      valueFiller = new ELTMessageValueFiller();
    }
    // The filler keeps a reference to the last evaluated message after this returns.
    valueFiller.setMessage(message);
    return evaluate(valueFiller);
  }

}
