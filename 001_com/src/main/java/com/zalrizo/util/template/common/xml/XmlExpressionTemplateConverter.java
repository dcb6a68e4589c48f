/*
 * Maps an ExpressionTemplate to and from XML. createTemplate reads the clause attribute of an
 * Expression element into a new template, and storeTemplateData appends a new Expression element
 * that carries the template's expression as its clause attribute. The type it reports is
 * ExpressionTemplate.TYPE, which is the key the converter registry uses to find it.
 */
package com.zalrizo.util.template.common.xml;

import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.common.ExpressionTemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.xml.XmlAbstractTemplateConverter;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Creates/serializes ExpressionTemplate objects stored as an
 * <code>Expression</code> element with a <code>clause</code> attribute.
 */
public class XmlExpressionTemplateConverter extends XmlAbstractTemplateConverter
{
 private static final String EXPRESSION_ELEMENT = "Expression";
 private static final String CLAUSE_ATTRIBUTE = "clause";
 
 public XmlExpressionTemplateConverter()
 {
 }
 
 public Object getType()
 {
  return ExpressionTemplate.TYPE;
 }
 
 protected ITemplate createTemplate(
  String resource, XMLData data, String identifierStrep) 
  throws CannotConvertTemplateException
 {
  XMLData expressionElement = data.getDocumentPart(EXPRESSION_ELEMENT);
  // A missing Expression element fails the conversion, wrapping an element-not-found XMLException.
  if (expressionElement == null)
  {
   throw new CannotConvertTemplateException(
    XMLException.createElementNotFound(EXPRESSION_ELEMENT).fillInStackTrace());
  }
  
  String clause = expressionElement.getAttributeStringValue(CLAUSE_ATTRIBUTE, null);
  // A missing clause attribute gives an empty expression rather than null.
  return new ExpressionTemplate(clause!=null ? clause : "", identifierStrep);
 }
 
 protected void storeTemplateData(XMLData data, ITemplate template)
  throws CannotConvertTemplateException
 {
  if (!(template instanceof ExpressionTemplate))
  {
   throw new IllegalArgumentException(
    "Template is not an instance of " + ExpressionTemplate.class);
  }
  XMLData subData = new XMLData();
  subData.setDocumentRoot(subData.createNewElement(EXPRESSION_ELEMENT));
  subData.setAttributeValue(CLAUSE_ATTRIBUTE, 
    ((ExpressionTemplate)template).getExpression());
  data.addData(subData);
 }
}
