package com.zalrizo.util.template.common;

import com.zalrizo.util.template.ITemplate;

/**
 * Represents a template which is passed as an expression.
 */
public class ExpressionTemplate implements ITemplate
{
 /** This object has a type, which can be used for identifying of the template */
 public static final String TYPE = "Expression";
 
 private String     expression;
 private Object     identifier;
 
 public ExpressionTemplate(String expression, Object identifier)
 {
  // The expression is stored as given and only read back through getExpression; the XML converter
  // never passes null here, using an empty clause instead.
  this.expression = expression;
  this.identifier = identifier;
 }
 
 public String getExpression()
 {
  return expression;
 }

 /**
  * Only the identifier is mutable; the expression is fixed at construction.
  */
 public void setIdentifier(Object identifier)
 {
  this.identifier = identifier;
 }

 public Object getIdentifier()
 {
  return identifier;
 }

 public Object getType()
 {
  return TYPE;
 }
}
