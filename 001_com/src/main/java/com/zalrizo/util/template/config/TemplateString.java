/*
 * Pairs a template's string form with its type; the type chooses which converter handles it.
 */
package com.zalrizo.util.template.config;

public class TemplateString
{
 public TemplateString( String string, Object type )
 {
  this.string = string;
  this.type   = type;
 }
 
 public String getString()
 {
  return string;
 }
 
 public Object getType()
 {
  return type;
 }
 
 private String string;
 private Object type;
}
