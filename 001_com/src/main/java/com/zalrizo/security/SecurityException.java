/*
 * A security-specific InfraException that can carry an error code, a cause and a free-text
 * message. createErrrorMessage builds one with the ERROR_MESSAGE code and stores the text.
 * getValueProvider then exposes that text under the key "message".
 */
package com.zalrizo.security;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

public class SecurityException
extends InfraException
{
   // =========================================================================
   // static defines
   // =========================================================================

   private static final long serialVersionUID = 1L;

   /**
    * This is the error code for exceptions built by createErrrorMessage. In this class
    * errorMessage_ is set only on that path and stays null otherwise.
    */
   protected static final String ERROR_MESSAGE = "ErrorMessage";

   // =========================================================================
   // variables
   // =========================================================================

   protected String errorMessage_;


   // =========================================================================
   // constructors
   // =========================================================================

   protected SecurityException(String errorCode)
   {
      super(errorCode);
   }

   protected SecurityException(String errorCode, Throwable e)
   {
      super(errorCode, e);
   }

   public SecurityException()
   {
      super();
   }
   public SecurityException(Throwable throwable)
   {
      super(throwable);
   }

   /**
    * Uses the protected code-only constructor, then writes the field directly. A null argument
    * leaves the message null.
    */
   public static SecurityException createErrrorMessage(String errorMessage)
   {
      SecurityException security_ex = new SecurityException(ERROR_MESSAGE);
      security_ex.errorMessage_ = errorMessage;
      return security_ex;
   }


   // =========================================================================
   // override & implements methods
   // =========================================================================

   public void setErrorCode(String errorCode)
   {
      super.setErrorCode(errorCode);
   }

   // value provider methods
   public IValueProvider getValueProvider()
   {
      // Returns a new anonymous provider on each call. It reads errorMessage_ when asked, so later
      // changes to the field show through.
      return new IValueProvider()
      {
         public Object getValue(Object key)
         {
            // Only the exact key "message" returns the text, and any other key returns null. A
            // null key throws NullPointerException, because equals is called on it.
            if(key.equals("message"))
            { return errorMessage_; }
            else
            { return null; }
         }
      };
   }
}
