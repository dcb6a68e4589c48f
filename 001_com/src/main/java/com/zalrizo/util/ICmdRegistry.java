/*
 * Maps command names to handlers, with a description and aliases supplied at registration.
 */
package com.zalrizo.util;

/**
 * Registry of "interactive mode" commands.
 *
 */
public interface ICmdRegistry {

  public void registerCmdHandler(String command, ICmdHandler cmdHandler, String description, String [] aliases);
  public void unregisterCmdHandler(String command);
  public ICmdHandler getCmdHandler(String command);
}
