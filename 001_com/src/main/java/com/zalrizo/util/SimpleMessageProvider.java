package com.zalrizo.util;

/**
 * A simple message provider. It will return the stored message everytime 
 * getStringResource() is called, or the given key if no message is stored.
 */
public class SimpleMessageProvider implements IStringResourceProvider 
{
   public SimpleMessageProvider() 
   {
      this(null);
   }
   
   public SimpleMessageProvider(String message) 
   {
      this.message = message;
   }

   /*
    * @see
    * com.zalrizo.util.IStringResourceProvider#getStringResource(java.lang.String)
    */
   public String getStringResource(String identifier) 
   {
      // With no stored message, the identifier itself is returned, so a caller always gets a
      // non-null string when the identifier is non-null.
      return (this.message != null) ? this.message : identifier;
   }

   private final String message;
}
