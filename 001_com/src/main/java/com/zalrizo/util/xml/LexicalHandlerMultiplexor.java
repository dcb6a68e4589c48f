/*
 * Forwards every SAX lexical event (DTD and entity boundaries, CDATA sections and comments) to two
 * handlers with the same arguments, primary first and then secondary. A SAXException from the
 * primary ends the call before the secondary runs, so the two handlers can end up seeing different
 * event sequences.
 */
package com.zalrizo.util.xml;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class LexicalHandlerMultiplexor implements LexicalHandler {
  public LexicalHandlerMultiplexor(LexicalHandler primaryHandler, LexicalHandler secondaryHandler) {
	super();
	this.primaryHandler = primaryHandler;
	this.secondaryHandler = secondaryHandler;
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException {
	primaryHandler.startDTD(name, publicId, systemId);
	secondaryHandler.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException {
	primaryHandler.endDTD();
	secondaryHandler.endDTD();
  }

  public void startEntity(String name) throws SAXException {
	primaryHandler.startEntity(name);
	secondaryHandler.startEntity(name);
  }

  public void endEntity(String name) throws SAXException {
	primaryHandler.endEntity(name);
	secondaryHandler.endEntity(name);
  }

  public void startCDATA() throws SAXException {
	primaryHandler.startCDATA();
	secondaryHandler.startCDATA();
  }

  public void endCDATA() throws SAXException {
	primaryHandler.endCDATA();
	secondaryHandler.endCDATA();
  }

  /**
   * Both handlers get the same char array and range; the parser may reuse that buffer, so neither
   * handler should keep it after returning.
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
	primaryHandler.comment(ch, start, length);
	secondaryHandler.comment(ch, start, length);
  }

  private final LexicalHandler primaryHandler, secondaryHandler;
}
