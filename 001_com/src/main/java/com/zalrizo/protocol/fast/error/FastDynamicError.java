package com.zalrizo.protocol.fast.error;

/**
 * A runtime exception carrying an {@link ErrorCode}; its message is the
 * code's short name and description.
 */
public class FastDynamicError extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  private final ErrorCode error;

  public FastDynamicError(final ErrorCode error)
  {
    // The message is built here from the code, so a null error fails with NullPointerException.
    super(error.getShortName() + ": " + error.getDescription());
    this.error = error;
  }

  /**
   * Returns the error code.
   * @return the error code.
   */
  public ErrorCode getError()
  {
    return error;
  }  
  
}
