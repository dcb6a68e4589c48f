package com.zalrizo.util.template.common;

import com.zalrizo.util.template.ITemplate;

/**
 * Represents a list of strings.
 */
public class StringsTemplate implements ITemplate
{
 /** this template type is used to serialize strings */
 public static final String TYPE = "String List";

 private String[] strings;
 private Object   identifier;

 public StringsTemplate(String[] strings)
 {
  // Templates built from strings alone get an empty identifier rather than null.
  this(strings, "");
 }

 public StringsTemplate(String[] strings, Object identifier)
 {
  // The array is kept by reference; getStringArray returns the same array.
  this.strings = strings;
  this.identifier = identifier;
 }

 public String[] getStringArray()
 {
  return strings;
 }

 /**
  * @return template identifier or <code>null</code>
  */
 public Object getIdentifier()
 {
  return identifier;
 }

 public void setIdentifier(Object identifier)
 {
  this.identifier = identifier;
 }

 public Object getType()
 {
  return TYPE;
 }
}
