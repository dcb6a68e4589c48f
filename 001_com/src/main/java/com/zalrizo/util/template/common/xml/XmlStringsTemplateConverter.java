/*
 * Converts StringsTemplate objects to and from XML, using one String element per array entry with
 * the text in its value attribute. Reading sizes the array from the sized iterator over the
 * matching document parts and fills it in document order. Writing appends one new element per
 * string and keeps the same order. The element name and the template creation go through protected
 * methods, which subclasses can override to reuse this logic for another element or template
 * class.
 */
package com.zalrizo.util.template.common.xml;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.common.StringsTemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.xml.XmlAbstractTemplateConverter;
import com.zalrizo.util.xml.XMLData;

/**
 * This converter creates/serializes StringsTemplate objects.<br> 
 * 
 * XML format:<br>
 * &lt;String value="string value"/&gt;
 */
public class XmlStringsTemplateConverter extends XmlAbstractTemplateConverter
{
 public XmlStringsTemplateConverter()
 {
 }

 public Object getType()
 {
  return StringsTemplate.TYPE;
 }

 protected ITemplate createTemplate(
  String resource, XMLData data, String identifier)
  throws CannotConvertTemplateException
 {
  ISizedIterator documentIterator = 
   data.getDocumentPartsByTagName(getStringElementName());

  // The iterator's size fixes the array length before iteration; for example, three String parts
  // give a three-slot array filled at indexes 0 to 2.
  String strings[] = new String[documentIterator.size()];
  int i = 0;
  while (documentIterator.hasNext())
  {
   XMLData document = (XMLData) documentIterator.next();
   // A part without a value attribute adds an empty string, not null.
   strings[i++] = document.getAttributeStringValue(VALUE_ATTRIBUTE, "");
  }
  return createTemplate(strings, identifier);
 }

 protected void storeTemplateData(XMLData data, ITemplate template)
  throws CannotConvertTemplateException
 {
  if (!(template instanceof StringsTemplate))
  {
   throw new IllegalArgumentException(
    "Template is not an instance of " + StringsTemplate.class);
  }
  String[] strings = ((StringsTemplate)template).getStringArray();
  for (int i = 0; i < strings.length; i++)
  {
   XMLData dataElement = new XMLData();
   dataElement.setDocumentRoot(dataElement.createNewElement(getStringElementName()));
   dataElement.setAttributeValue(VALUE_ATTRIBUTE, strings[i]);
   data.addData(dataElement);
  }
 }

 /**
  * Create a new <code>Template</code> object.
  *
  * @param strings strings being stored in template
  * @param identifier identifier of the newly created template
  *
  * @return newly created template
  */
 protected ITemplate createTemplate(String[] strings, String identifier)
 {
  return new StringsTemplate(strings, identifier);
 }

 protected String getStringElementName()
 {
  return STRING_ELEMENT;
 }

 protected String getValueTagName()
 {
  return VALUE_ATTRIBUTE;
 }

 private static final String STRING_ELEMENT = "String";
 private static final String VALUE_ATTRIBUTE = "value";
}
