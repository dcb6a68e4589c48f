/*
 * Holds a piece of XML data under a type and identifier chosen by the caller, so one class can
 * serve templates of any type; the resource is optional and is set only after construction.
 */
package com.zalrizo.util.template.common;

import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.xml.XMLData;

/**
 * Template of a given type which holds a piece of XML data. 
 */
public class SimpleXmlTemplate implements ITemplate
{
 private Object     type;
 private Object     identifier;
 private XMLData    data;
 /**
  * Stays null unless setResource is called.
  */
 private String     resource;
 
 public SimpleXmlTemplate( Object type, Object identifier, XMLData data )
 {
  this.type = type;
  this.identifier = identifier;
  this.data = data;
 }
 
 public Object getType()
 {
  return type;
 }

 public void setIdentifier(Object identifier)
 {
  this.identifier = identifier;
 }

 public Object getIdentifier()
 {
  return identifier;
 }
 
 public XMLData getData()
 {
  return data;
 }
 
 public String getResource()
 {
  return resource;
 }
 
 public void setResource( String resource )
 {
  this.resource = resource;
 }
}
