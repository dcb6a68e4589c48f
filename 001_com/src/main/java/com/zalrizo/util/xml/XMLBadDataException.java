package com.zalrizo.util.xml;

/**
 * Exception thrown when there is something wrong with data contained in xml.
 */
public class XMLBadDataException extends Exception {
  /**
   * The serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates the new exception.
   */
  public XMLBadDataException(Throwable cause) {
	// Wraps a lower-level failure met while reading xml data, keeping it as the cause.
	super(cause);
  }

  /**
   * Creates the new exception with the message.
   */
  public XMLBadDataException(String message) {
	super(message);
  }

  /**
   * Carries both a description of the bad data and the failure that revealed it.
   */
  public XMLBadDataException(String message, Throwable cause) {
	super(message, cause);
  }
}
