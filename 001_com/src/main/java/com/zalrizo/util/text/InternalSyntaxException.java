package com.zalrizo.util.text;

/**
 * Used when the failing code has no access to the source text being parsed,
 * like while parsing key and format parameters.
 */
class InternalSyntaxException extends RuntimeException {
  private static final long serialVersionUID = -1217332847956660422L;

  public InternalSyntaxException(Throwable cause) {
    super(cause);
  }

  public InternalSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }

  public InternalSyntaxException(String message) {
    super(message);
  }
}
