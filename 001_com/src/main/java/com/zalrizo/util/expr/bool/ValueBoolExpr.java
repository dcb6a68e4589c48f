package com.zalrizo.util.expr.bool;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;

/**
 * Adds no behaviour of its own; each constructor passes straight through to BoolExpr.
 */
public class ValueBoolExpr extends BoolExpr 
{

  /**
   * Constructs boolean expression
   * @param resolver resolver
   */
  public ValueBoolExpr(IFieldsMetaData resolver) {
    super(resolver);
  }
  
  public ValueBoolExpr()
  {
	  super();
  }
  
  /**
   * Constructs boolean expression and parses it from specified String <code>expression</code>.
   * @param resolver resolver
   * @param expression text representation of boolean expression
   * 
   * @throws ExprException if expression parsing failed
   */
  public ValueBoolExpr(IFieldsMetaData resolver, String expression) throws ExprException
  {  
	  super(resolver, expression);
  }
  
  public ValueBoolExpr(IFieldsMetaData resolver, BoolExprElement[] elements)
  {
	  super(resolver, elements);
  }

}
