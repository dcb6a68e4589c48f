package com.zalrizo.util;

/**
 * All exceptions related to serializing
 * 
 */
public class SerializingException extends InfraException
{
   private static final long serialVersionUID = 1L;

   /**
    * Create a new instance from unknown cause
    * 
    * @param cause
    *            the unknow cause
    */
   public SerializingException(Exception cause)
   {
      super(cause);
   }

   /**
    * Create a new instance from exception within this class
    * 
    * @param storableType
    *            type of object, serializer of which cannot be found
    */
   public SerializingException(Class storableType)
   {
      // The message key is set here; the missing type is handed to the message through the value
      // provider.
      super(UNKNOWN_STORABLE_TYPE);

      this.storableType = storableType;
   }

   /**
    * Get the value provider for this exception
    * 
    * @return get the value provider
    */
   protected IValueProvider getValueProvider()
   {
      return new IValueProvider()
      {

         public Object getValue(Object key)
         {
            // These keys can fill in message placeholders; any other key gives null. For an
            // exception built from a cause, storableType is null.
            if (key.equals(ERROR))
            {
               return getTriggeringExceptionMessage();
            }
            if (key.equals(CLASS))
            {
               return storableType;
            }
            return null;
         }
      };
   }

   private Class storableType;

   protected static final String ERROR = "error";

   protected static final String CLASS = "type";

   protected static final String UNKNOWN_STORABLE_TYPE = "UnknownStorable";
}
