package com.zalrizo.protocol.fast.error;

/**
 * Receives protocol errors. Each implementation decides whether to throw or to let processing
 * carry on.
 */
public interface IErrorHandler
{
  /**
   * A default error handler implementation that throws a {@link RuntimeException} when
   * an error occurs.
   * 
   * @see ErrorCode#throwException(String)
   */
  IErrorHandler DEFAULT = new IErrorHandler()
  {
    public void error(final ErrorCode code, final String message)
    {
      // Goes through ErrorCode.throwException, so the FastException thrown has no cause.
      code.throwException(message);
    }

    public void error(final ErrorCode code, final String message, final Throwable cause)
    {
      // Keeps the original cause on the FastException.
      throw new FastException(message, code, cause);
    }
  };
  
  /**
   * A error handler implementation that ignores errors.
   */
  IErrorHandler NULL = new IErrorHandler()
  {
    // Swallows the error, and the calling code continues after the call returns.
    public void error(ErrorCode code, String message) { }
    public void error(ErrorCode code, String message, Throwable cause) { }
  };
  
  /**
   * Called when an error occurs.  Must throw an
   * {@link Exception} if processing cannot continue.
   * 
   * @param code The error code.
   * @param message The error message.
   */
  void error(final ErrorCode code, final String message);

  /**
   * Called when an error occurs.  Must throw an
   * {@link Exception} if processing cannot continue.
   * 
   * @param code The error code.
   * @param message The error message.
   * @param cause The cause of the error.
   */
  void error(final ErrorCode code, final String message, final Throwable cause);
}
