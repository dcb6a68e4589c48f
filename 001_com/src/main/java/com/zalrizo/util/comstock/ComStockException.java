/*
 * Checked exception with constructors for no message, a message, or a message plus cause.
 */
package com.zalrizo.util.comstock;

public class ComStockException extends Exception {

  private static final long serialVersionUID = 1L;

  public ComStockException() {
  }

  public ComStockException(String message) {
    super(message);
  }

  public ComStockException(String message, Throwable cause) {
    super(message, cause);
  }
}
