package com.zalrizo.util.template.common;

import com.zalrizo.util.template.ITemplate;

import java.util.Map;
import java.util.Set;

public class MapTemplate implements ITemplate
{
 /** This object has a type, which can be used for identifying of the template */
 public static final String TYPE = "Map";
 
 private Map    map;
 private Object identifier;
 
 public MapTemplate( Map map, Object identifier )
 {
  // The map is kept by reference, so later changes to it show through getKeys and getValue.
  this.map = map; 
  this.identifier = identifier;
 }

 public Set getKeys()
 {
  return map.keySet();
 }
 
 public Object getValue( Object key )
 {
  // A null key yields null without consulting the map, which matters for maps that reject null
  // keys.
  return key != null ? map.get( key ) : null ;
 }
 
 /**
  * @return template identifier or <code>null</code>
  */
 public Object getIdentifier()
 {
  return identifier;
 }
 
 public void setIdentifier( Object identifier )
 {
  this.identifier = identifier;
 }

 public Object getType()
 {
  return TYPE;
 }
}
