package com.zalrizo.util;

import java.io.Writer;

/**
 * Interface implemented by classes interested in handling "interactive mode" commands.
 *
 */
public interface ICmdHandler {
  /**
   * @return errorCode
   */
  public int commandEntered(Writer out, String command, String[] args) throws IllegalArgumentException;
}
