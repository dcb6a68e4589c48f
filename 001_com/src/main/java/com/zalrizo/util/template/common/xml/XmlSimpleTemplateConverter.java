/*
 * Wraps raw XML in SimpleXmlTemplate objects for a template type fixed at construction, so the
 * same class can be registered once for each type.
 */
package com.zalrizo.util.template.common.xml;

import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.common.SimpleXmlTemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.xml.XmlAbstractTemplateConverter;
import com.zalrizo.util.xml.XMLData;

public class XmlSimpleTemplateConverter extends XmlAbstractTemplateConverter
{
 private Object type;
 
 public XmlSimpleTemplateConverter( Object type )
 {
  this.type = type;
 }
 
 protected ITemplate createTemplate( 
  String resource, XMLData data, String subTemplateIdentifer ) 
  throws CannotConvertTemplateException
 {
  // Only the first child element is kept as the template's data; any further children are ignored.
  XMLData subdata = data.getChildElements().next(); 
  SimpleXmlTemplate template = 
   new SimpleXmlTemplate( getType(), subTemplateIdentifer, subdata );
  // The resource is copied only when one is given, which leaves the template's resource null
  // otherwise.
  if( resource != null ) template.setResource( resource ); 
  return template;
 }

 protected void storeTemplateData( XMLData data, ITemplate template )
  throws CannotConvertTemplateException
 {
  if( !( template instanceof SimpleXmlTemplate ) )
  {
   throw new IllegalArgumentException( 
    "Template is not an instance of " + SimpleXmlTemplate.class );
  }
  // Writing appends the stored XML unchanged.
  data.addData( ((SimpleXmlTemplate)template).getData() );
 }
 
 public Object getType()
 {
  return type;
 }
}
