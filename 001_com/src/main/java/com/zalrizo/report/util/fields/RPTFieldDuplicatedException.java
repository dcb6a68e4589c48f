/*
 * A field exception subtype that carries only the field identifier, with no message or cause.
 */
package com.zalrizo.report.util.fields;

public class RPTFieldDuplicatedException extends RPTFieldException
{
   private static final long serialVersionUID = 1L;

   public RPTFieldDuplicatedException(Object fieldId)
   {
      super(fieldId);
   }

}
