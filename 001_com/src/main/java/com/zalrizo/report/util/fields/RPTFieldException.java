/*
 * The base field-related report exception. It can carry the identifier of the field involved and
 * exposes it, together with the triggering exception's message, through a value provider used for
 * formatting text.
 */
package com.zalrizo.report.util.fields;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.dependency.DependencyException;

/**
 * Base exception for all RPT fields Errors.
 */
public class RPTFieldException extends RPTException
{
   private static final long serialVersionUID = 1L;
   protected static final String FIELD_ID_KEY = "fieldId";
   
   private Object fieldId;

   protected RPTFieldException()
   {
      super();
   }
   
   protected RPTFieldException(String message, Throwable cause)
   {
      super(message, cause);
   }

   protected RPTFieldException(String message, Throwable cause,
                                   Object fieldIdentifier)
   {
      // Delegates to the message-and-cause constructor, then stores the identifier.
      this(message, cause);
      fieldId = fieldIdentifier;
   }

   public RPTFieldException(DependencyException dependencyException)
   {
      // Wraps a dependency failure with no message and no field identifier.
      super(null, dependencyException);
   }

   public RPTFieldException(Object fieldId)
   {
      super();
      this.fieldId = fieldId;
   }

   /**
    * @return fieldId - id of the depended field.
    */
   public Object getFieldId()
   {
      return fieldId;
   }

    public IValueProvider getValueProvider() {
        return new ValueProvider();
    }

    /**
     * As a non-static inner class, it reads the enclosing exception's state at lookup time. It
     * knows the keys "fieldId" and "error" and returns null for any other key.
     */
    class ValueProvider implements IValueProvider{

        public Object getValue(Object key) {
            if (key.equals(FIELD_ID_KEY))
               return getFieldId();
            else if (key.equals("error"))
                return getTriggeringExceptionMessage();

            return null;
        }
    }
}
