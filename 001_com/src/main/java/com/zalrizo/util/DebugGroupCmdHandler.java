/*
 * Defines the handler for the "debug" command group, with "d" as its alias, and keeps one shared
 * instance created when the class loads.
 */
package com.zalrizo.util;

public class DebugGroupCmdHandler extends CmdGroupHandler 
{
  public static final String COMMAND = "debug";
  public static final String[] COMMAND_ALIASES = { "d" };
  public static final String DESCRIPTION = "Debug command group,\nusage: debug <sub_command> [<parameters>]";

  private static DebugGroupCmdHandler defaultInstance = new DebugGroupCmdHandler();
  public static final DebugGroupCmdHandler getDefaultInstance()
  {
    return defaultInstance;
  }
}
