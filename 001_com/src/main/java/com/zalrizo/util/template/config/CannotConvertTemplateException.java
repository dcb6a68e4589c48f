/*
 * Signals that a template could not be converted, and carries an error code together with the
 * template type and identifier involved. The constructor that takes a type picks the code from
 * whether that type is null, and a factory method builds the duplicate-identifier case.
 * getValueProvider overrides the InfraException method to expose the id, the type and the
 * triggering exception's message under fixed keys.
 */
package com.zalrizo.util.template.config;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

public class CannotConvertTemplateException extends InfraException
{
 protected CannotConvertTemplateException()
 {
 }

 public CannotConvertTemplateException(Throwable e)
 {
  super(e);
 }

 public CannotConvertTemplateException(Object type)
 {
  // A null type selects the type-missing code, and any other type selects the
  // converter-not-registered code.
  if (type == null)
  {
   setErrorCode( TEMPLATE_TYPE_IS_MISSING );
  }
  else
  {
   setErrorCode( CONVERTER_IS_NOT_REGISTERED );
  }
  this.templateType = type;
 }

 public static CannotConvertTemplateException createTemplateIdIsAlreadySpecified(
  Object id, Object type )
 {
  CannotConvertTemplateException e = new CannotConvertTemplateException();
  e.setErrorCode( TEMPLATE_ID_IS_ALREADY_SPECIFIED );
  e.templateId = id;
  e.templateType = type;
  return e;
 }

 public Object getTemplateId()
 {
  return templateId;
 }

 public Object getTemplateType()
 {
  return templateType;
 }

 /**
  * @see com.zalrizo.util.InfraException#getValueProvider()
  */
 public IValueProvider getValueProvider()
 {
  return new IValueProvider()
  {
   public Object getValue(Object key)
   {
    // The key must not be null, since equals is called on it; any key other than id, type or error
    // maps to null.
    if (key.equals(TEMPLATE_ID))
     return CannotConvertTemplateException.this.getTemplateId();
    else if (key.equals(TEMPLATE_TYPE))
     return CannotConvertTemplateException.this.getTemplateType();
    else if (key.equals(ERROR))
     return CannotConvertTemplateException.this.getTriggeringExceptionMessage();
    else
     return null;
   }
  };
 }

 protected static final String CONVERTER_IS_NOT_REGISTERED = "ConverterIsNotRegistered";
 protected static final String TEMPLATE_TYPE_IS_MISSING = "TemplateTypeIsMissing";
 protected static final String TEMPLATE_ID_IS_ALREADY_SPECIFIED = "TemplateIdIsAlreadySpecified";

 protected static final String ERROR = "error";
 protected static final String TEMPLATE_TYPE = "type";
 protected static final String TEMPLATE_ID = "id";

 private static final long serialVersionUID = 1L;
 private Object templateId;
 private Object templateType;
}
