/*
 * Unchecked exception thrown by OmniSession when a native call reports failure, so callers need
 * not declare it.
 */
package com.zalrizo.omniapi;

public class OmniException extends RuntimeException
{
  private static final long serialVersionUID = 2208678406508914756L;

  public OmniException() {
    super();
  }

  public OmniException(String message, Throwable cause) {
    super(message, cause);
  }

  public OmniException(String message) {
    super(message);
  }

  public OmniException(Throwable cause) {
    super(cause);
  }
}
