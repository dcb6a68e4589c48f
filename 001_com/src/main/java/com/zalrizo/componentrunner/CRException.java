/*
 * Checked exception of the runner package; its constructors are package-private, so only code in
 * this package can create one.
 */
package com.zalrizo.componentrunner;

/**
 * Exception of the library.
 */
public final class CRException extends Exception {

  private static final long serialVersionUID = 4636453115870091793L;

  CRException() {
  }

  CRException(String message) {
    super(message);
  }

  CRException(Throwable cause) {
    super(cause);
  }

  CRException(String message, Throwable cause) {
    super(message, cause);
  }
}
