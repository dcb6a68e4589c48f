package com.zalrizo.util.template.config;

import com.zalrizo.util.template.ITemplate;

/**
 * Converts templates of one type to and from their string representation.
 */
public interface ITemplateConverter
{
 /**
  * Converts string into the template.
  *
  * @param resource specifies a resouce
  * @param templateConfiguration the string being a representation of the template.
  *
  * @return template being created from the string
  *
  * @throws CannotConvertTemplateException
  */
 ITemplate convert( String resource, String templateConfiguration ) 
  throws CannotConvertTemplateException;

 /**
  * Convert the template into a string representation.
  *
  * @param template the template object being stored to a string representation.
  *
  * @return string representation of the template.
  *
  * @throws CannotConvertTemplateException
  */
 String convert(ITemplate template) throws CannotConvertTemplateException;
 
 /**
  * @return the type of templates implemented by this converter
  */
 Object getType();
}
