package com.zalrizo.util;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command made of sub-commands: "group sub arg1 arg2" runs the handler registered for "sub"
 * (by name or alias) with the arguments after it. Without a sub-command, or with an unknown one,
 * it prints the usage of every sub-command that is not hidden.
 */
public class CmdGroupHandler implements ICmdHandler, ICmdRegistry
{
    /** Sub-commands by name, in the order they were registered. */
    private final Map<String, CommandContainer> commands = new LinkedHashMap<String, CommandContainer>();
    /** Name and alias to the sub-command. */
    private final Map<String, CommandContainer> commandsByAlias = new HashMap<String, CommandContainer>();

    public synchronized void registerCmdHandler(String command, ICmdHandler cmdHandler, String description, String[] aliases)
    {
        // Unregistering first drops the aliases of an earlier registration under the same name.
        unregisterCmdHandler(command);
        CommandContainer container = new CommandContainer(command, cmdHandler, description, aliases);
        commands.put(command, container);
        commandsByAlias.put(command, container);
        // A later alias takes over the same key from another command in the lookup only; that
        // command stays in commands.
        for (String alias : container.getAliases())
            commandsByAlias.put(alias, container);
    }

    public final void registerCmdHandler(IAutonomicCmdHandler cmdHandler)
    {
        registerCmdHandler(cmdHandler.getCommand(), cmdHandler, cmdHandler.getDescription(), cmdHandler.getCommandAliases());
    }

    public synchronized void unregisterCmdHandler(String command)
    {
        CommandContainer container = commands.remove(command);
        if (container != null)
        {
            commandsByAlias.remove(command);
            for (String alias : container.getAliases())
            {
                // An alias taken over by a later registration points to another container and is
                // kept.
                if (commandsByAlias.get(alias) == container)
                    commandsByAlias.remove(alias);
            }
        }
    }

    public synchronized ICmdHandler getCmdHandler(String command)
    {
        CommandContainer container = commandsByAlias.get(command);
        return container != null ? container.getHandler() : null;
    }

    public int commandEntered(Writer out, String command, String[] args) throws IllegalArgumentException
    {
        CommandContainer container = null;
        if (args != null && args.length > 0)
        {
            // The lock covers only the lookup, so a long-running sub-command does not block
            // registration from other threads.
            synchronized (this)
            {
                container = commandsByAlias.get(args[0]);
            }
            if (container == null)
                UtilityFunctions.writeln(out, "Illegal command: '" + args[0] + "'.");
        }
        if (container == null)
        {
            printUsage(out);
            // Returned both without a sub-command and for an unknown one, after the usage is
            // printed.
            return 1;
        }
        // args is non-empty here because a container was found; "group sub" gives an empty
        // subArgs.
        String[] subArgs = new String[args.length - 1];
        System.arraycopy(args, 1, subArgs, 0, subArgs.length);
        // The handler gets the registered name even when an alias was typed.
        return container.getHandler().commandEntered(out, container.getCommandName(), subArgs);
    }

    /**
     * Prints the usage of every sub-command that is not hidden.
     */
    public void printUsage(Writer outWriter)
    {
        CommandContainer[] containers;
        synchronized (this)
        {
            // A snapshot, so printing is done without holding the lock.
            containers = commands.values().toArray(new CommandContainer[commands.size()]);
        }
        for (CommandContainer container : containers)
        {
            if (!(container.getHandler() instanceof IHiddenCmdHandler))
                printCommandUsage(outWriter, container);
        }
    }

    /**
     * Prints one sub-command: its name, its aliases and its description, each description line
     * indented.
     */
    protected void printCommandUsage(Writer outWriter, CommandContainer cmd)
    {
        StringBuilder sb = new StringBuilder(cmd.getCommandName());
        String[] aliases = cmd.getAliases();
        if (aliases.length > 0)
        {
            sb.append(" (");
            for (int i = 0; i < aliases.length; i++)
            {
                if (i > 0)
                    sb.append(", ");
                sb.append(aliases[i]);
            }
            sb.append(')');
        }
        if (cmd.getDescription() != null)
        {
            // Each description line gets its own four-space indent, for example "sub (s)\n    line
            // one".
            for (Iterator<String> it = java.util.Arrays.asList(cmd.getDescription().split("\n")).iterator(); it.hasNext();)
                sb.append("\n    ").append(it.next());
        }
        UtilityFunctions.writeln(outWriter, sb.toString());
    }
}
