/*
 * Forwards each SAX warning, error and fatal error to two handlers, primary first; if the primary
 * throws a SAXException, the secondary is not called for that event.
 */
package com.zalrizo.util.xml;

import javax.annotation.Nonnull;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ErrorHandlerMultiplexor implements ErrorHandler {
  public ErrorHandlerMultiplexor(@Nonnull ErrorHandler primaryHandler,
	  @Nonnull ErrorHandler secondaryHandler) {
	super();
	this.primaryHandler = primaryHandler;
	this.secondaryHandler = secondaryHandler;
  }

  public void warning(SAXParseException exception) throws SAXException {
	primaryHandler.warning(exception);
	secondaryHandler.warning(exception);
  }

  public void error(SAXParseException exception) throws SAXException {
	primaryHandler.error(exception);
	secondaryHandler.error(exception);
  }

  /**
   * Both handlers receive the same exception object, so anything the primary reads from it is also
   * seen by the secondary.
   */
  public void fatalError(SAXParseException exception) throws SAXException {
	primaryHandler.fatalError(exception);
	secondaryHandler.fatalError(exception);
  }

  private final ErrorHandler primaryHandler, secondaryHandler;
}
