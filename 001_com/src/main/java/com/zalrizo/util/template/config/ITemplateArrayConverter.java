package com.zalrizo.util.template.config;

import com.zalrizo.util.template.ITemplate;

/**
 * ITemplateArrayConverter converts an array of templates into one string and
 * performs revers transformation.
 */
public interface ITemplateArrayConverter
{
 /**
  * Converts an array of templates into one string which can be used for
  * example for persistence.
  *
  * @param templates templates to convert
  *
  * @return a string representing a number of templates
  *
  * @throws CannotConvertTemplateException
  */
 String convertArray(ITemplate[] templates)
  throws CannotConvertTemplateException;

 /**
  * Converts a string representing a number of templates into the array of templates.
  *
  * @param resource the resource which can be used to get additional information,
  * e.g. relative path specified in the templates
  *
  * @param templateString the string representing a number of templates
  *
  * @return an array of tamplates
  *
  * @throws CannotConvertTemplateException
  */
 ITemplate[] convertArray(String resource, String templateString)
  throws CannotConvertTemplateException;
}
