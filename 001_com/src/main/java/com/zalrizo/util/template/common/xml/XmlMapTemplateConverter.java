/*
 * Converts MapTemplate objects to and from XML, with each map entry held as an Entry element that
 * has key and value attributes. Reading collects every Entry child into a TreeMap, so entries come
 * back sorted by key, and a repeated key keeps the last value read.
 */
package com.zalrizo.util.template.common.xml;

import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.common.MapTemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.template.config.xml.XmlAbstractTemplateConverter;
import com.zalrizo.util.xml.XMLData;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class XmlMapTemplateConverter extends XmlAbstractTemplateConverter
{
 private static final String KEY_ATTRIBUTE   = "key";
 private static final String VALUE_ATTRIBUTE = "value";
 private static final String ENTRY_ELEMENT   = "Entry";
 
 public XmlMapTemplateConverter()
 {
 }

 protected ITemplate createTemplate( 
  String resource, XMLData data, String subTemplateIdentifer ) 
  throws CannotConvertTemplateException
 {
  Map map = new TreeMap();
  for( XMLData subdata : data.getChildrenByTagName( ENTRY_ELEMENT ) )
  {
   map.put( 
    subdata.getAttributeStringValue( KEY_ATTRIBUTE ),
    subdata.getAttributeStringValue( VALUE_ATTRIBUTE ) 
   );
  }
  return new MapTemplate( map, subTemplateIdentifer );
 }
 
 protected void storeTemplateData( XMLData data, ITemplate template )
  throws CannotConvertTemplateException
 {
  if( !( template instanceof MapTemplate ) )
  {
   throw new IllegalArgumentException( 
    "Template is not an instance of " + MapTemplate.class );
  }
  for( 
   Iterator keysIter = ((MapTemplate)template).getKeys().iterator(); 
   keysIter.hasNext(); )
  {
   Object key = keysIter.next();
   Object value = ((MapTemplate)template).getValue( key ); 
   // Entries whose value is null are skipped, so they are lost on a write and read back; for
   // example, the map {a=1, b=null} is stored as a single Entry.
   if( value != null )
   {
    XMLData subdata = XMLData.newInstance( ENTRY_ELEMENT );
    
    // Keys and values are written with toString, so on reading they come back as strings whatever
    // their original type.
    subdata.setAttributeValue( KEY_ATTRIBUTE, key.toString() );
    subdata.setAttributeValue( VALUE_ATTRIBUTE, value.toString() );
    
    data.addData( subdata );
   }
  }
 }

 public Object getType()
 {
  return MapTemplate.TYPE;
 }
}
