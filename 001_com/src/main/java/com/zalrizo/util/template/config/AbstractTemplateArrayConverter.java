package com.zalrizo.util.template.config;

import com.zalrizo.util.template.ITemplate;

import java.util.HashMap;

public abstract class AbstractTemplateArrayConverter implements ITemplateArrayConverter
{
 /**
  * Splits template string into many template strings taking into account
  * type of each template is represented by these strings.
  *
  * @param templateString the string to split
  *
  * @return a list of template strings
  *
  * @throws CannotConvertTemplateException
  */
 protected abstract TemplateString[] separateToTemplateStrings(String templateString)
  throws CannotConvertTemplateException;

 /**
  * Unite an array of strings representing templates into one string representing
  * the tamplates.
  *
  * @param templateStrings an array of strings representing templates
  *
  * @return united template strings at one string
  */
 protected abstract String uniteTemplateStrings(String[] templateStrings);

 /**
  * @see ITemplateArrayConverter#convertArray
  */
 public String convertArray(ITemplate[] templates)
  throws CannotConvertTemplateException
 {
  // Output strings keep the input order; each template is written by the converter registered for
  // its type.
  String[] convertedStrings = new String[templates.length];
  for (int i = 0; i < templates.length; i++)
  {
   ITemplateConverter templateConverter =
    TemplateConverterRegistry.getConverter(templates[i].getType());
   // A type with no registered converter aborts the whole array; a null type gives the
   // type-missing error code.
   if (templateConverter == null)
   {
    throw new CannotConvertTemplateException(templates[i].getType());
   }
   convertedStrings[i] = templateConverter.convert(templates[i]);
  }

  return uniteTemplateStrings(convertedStrings);
 }

 /**
  * @see ITemplateArrayConverter#convertArray
  */
 public ITemplate[] convertArray(String resource, String templateString)
  throws CannotConvertTemplateException
 {
  // Each piece carries its own type, which selects its converter.
  TemplateString[] tempaltes = separateToTemplateStrings(templateString);
  ITemplate[] convertedTemplates = new ITemplate[tempaltes.length];

  // Maps type to the set of identifiers seen for that type; the same identifier may repeat across
  // different types but not within one.
  HashMap ids = new HashMap();
  for (int i = 0; i < convertedTemplates.length; i++)
  {
   ITemplateConverter templateConverter =
    TemplateConverterRegistry.getConverter(tempaltes[i].getType());
   if (templateConverter == null)
   {
    throw new CannotConvertTemplateException(tempaltes[i].getType());
   }
   convertedTemplates[i] =
    templateConverter.convert(resource, tempaltes[i].getString());

   if (ids.containsKey(convertedTemplates[i].getType()))
   {
    HashMap subids = (HashMap)ids.get(convertedTemplates[i].getType());
    // A second template with the same type and identifier, including both null, stops the
    // conversion.
    if (subids.containsKey(convertedTemplates[i].getIdentifier()))
    {
     throw CannotConvertTemplateException.createTemplateIdIsAlreadySpecified(
      convertedTemplates[i].getIdentifier(), convertedTemplates[i].getType());
    }

    subids.put(convertedTemplates[i].getIdentifier(),
      convertedTemplates[i].getIdentifier());
   }
   else
   {
    HashMap subids = new HashMap();
    subids.put(convertedTemplates[i].getIdentifier(),
      convertedTemplates[i].getIdentifier());

    ids.put(convertedTemplates[i].getType(), subids);
   }
  }
  return convertedTemplates;
 }
}
