package com.zalrizo.util;

/**
 * Interface to handle "interactive mode" commands.
 *
 */
public interface IAutonomicCmdHandler extends ICmdHandler {
  /**
   * Primary command word used to register this handler.
   */
  public String getCommand();
  public String getDescription();
  public String[] getCommandAliases();
}
