package com.zalrizo.protocol.fast.error;

/**
 * An exception that is thrown when output data exceeds the buffer size.
 */
public class FastBufferOverflowException extends Exception
{  
  /**
   * This is a checked exception, so code that can overflow the buffer must declare or catch it.
   * Keep the version fixed unless the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a {@link FastBufferOverflowException} with no message
   * and no cause.
   * @see Exception#Exception()
   */
  public FastBufferOverflowException()
  {
    super();
  }

  /**
   * Creates a {@link FastBufferOverflowException} with a message.
   * @param message
   * @see Exception#Exception(String)
   */
  public FastBufferOverflowException(String message)
  {
    super(message);
  }

  /**
   * Creates a {@link FastBufferOverflowException} with a cause.
   * @param cause
   * @see Exception#Exception(Throwable)
   */
  public FastBufferOverflowException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Creates a {@link FastBufferOverflowException} with a message and a
   * cause.
   * @param message
   * @param cause
   * @see Exception#Exception(String,Throwable)
   */
  public FastBufferOverflowException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Creates a {@link FastBufferOverflowException} with a message and a
   * cause, with the option of allowing/disallowing suppression, and
   * allowing/disallowing a stack trace to be generated.
   * @param message
   * @param cause
   * @param enableSuppression
   * @param writableStackTrace
   * @see Exception#Exception(String,Throwable,boolean,boolean)
   */
  public FastBufferOverflowException(String message,
                                     Throwable cause,
                                     boolean enableSuppression,
                                     boolean writableStackTrace)
  {
    // With writableStackTrace false no stack trace is filled in, making the throw cheaper. With
    // enableSuppression false, suppressed exceptions are dropped.
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
