package com.zalrizo.protocol.fast.error;

/**
 * A special runtime exception thrown by IErrorHandler implementations.
 */
public class FastException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  private final ErrorCode code;

  /**
   * @param message
   * @param code
   */
  public FastException(final String message, final ErrorCode code)
  {
    super(message);
    // The code is stored as given, without a null check, so getCode may return null.
    this.code = code;
  }

  /**
   * @param message
   * @param code
   * @param cause
   */
  public FastException(final String message, final ErrorCode code, final Throwable cause)
  {
    super(message, cause);
    this.code = code;
  }  
  
  public ErrorCode getCode()
  {
    return code;
  }
}
