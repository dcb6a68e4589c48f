/*
 * Holds one sub-command of a command group: its name, handler, description and aliases, in final
 * fields set once.
 */
package com.zalrizo.util;

/**
 * One command registered in a command group: its name, handler, description and aliases.
 */
public class CommandContainer
{
    private final String commandName;
    private final ICmdHandler handler;
    private final String description;
    private final String[] aliases;

    public CommandContainer(String commandName, ICmdHandler handler, String description, String[] aliases)
    {
        this.commandName = commandName;
        this.handler = handler;
        this.description = description;
        // A null array becomes an empty one so that getAliases never returns null. CmdGroupHandler
        // loops over the aliases when it registers, unregisters and prints usage, and relies on
        // this.
        this.aliases = aliases != null ? aliases : EmptyArrays.STRING_ARRAY;
    }

    public String getCommandName()
    {
        return commandName;
    }

    public ICmdHandler getHandler()
    {
        return handler;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getAliases()
    {
        return aliases;
    }
}
