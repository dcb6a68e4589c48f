/*
 * Describes one command of a command line interpreter: its name, aliases, usage text, the handler
 * that runs it and a flag asking for confirmation. It also holds shared constants for built-in
 * commands, usually as a name, an alias array and a description. The shorter constructors delegate
 * to the five-argument one, which copies the alias array into an internal list. Getters and
 * setters read and replace the fields with no checks.
 */
package com.zalrizo.util;

import java.util.ArrayList;

/**
 * Command line interface command definition class
 */
public class Command {

    public static final String CMD_HELP = "help";
    /**
     * Each CMDALIAS_ array lists the short forms accepted besides the matching CMD_ name.
     */
    public static final String[] CMDALIAS_HELP = new String[] { "h", "?" };
    public static final String CMDDESCR_HELP = "Print this help";

    public static final String CMD_EXIT = "exit";
    public static final String[] CMDALIAS_EXIT = new String[] { "quit" };
    public static final String CMDDESCR_EXIT = "Quit command interpreter";

    public static final String CMD_VERSION = "getVersion";
    public static final String[] CMDALIAS_VERSION = new String[] { "version" };
    public static final String CMDDESCR_VERSION = "Print version information";
    
    private String name;
    /**
     * Raw list that only ever receives Strings, which getAliases relies on when it casts each
     * element.
     */
    private ArrayList aliases = new ArrayList();
    private String usage;
    private ICmdHandler handler;
    /**
     * Stored and returned only; acting on it is left to whoever runs the command.
     */
    private boolean confirm;

    // TMS properties
    public static final String CMD_SUSPEND = "disable";
    /**
     * An empty array means the command can be entered by its full name only.
     */
    public static final String[] CMDALIAS_SUSPEND = new String[] {};
    public static final String CMDDESCR_SUSPEND = "Disable command interpreter";

    public static final String CMD_RESUME = "enable";
    public static final String[] CMDALIAS_RESUME = new String[] {};
    public static final String CMDDESCR_RESUME = "Enable command interpreter";

    // TMS logging commands
    public static final String CMD_LIST_THREADS = "listThreads";
    /**
     * Descriptions may hold a newline followed by usage text, so they print over several lines.
     */
    public static final String CMDDESCR_LIST_THREADS = "List all threads.\nUsage: listThreads [-sort=<asc|desc>] [-filter=<regexp filter>]";
    public static final String[] CMDALIAS_LIST_THREADS = new String[] { "lt" };

    public static final String CMD_SET_DEBUG_LEVEL = "setLoggerOutputLevel";
    public static final String[] CMDALIAS_SET_DEBUG_LEVEL = new String[] { "slol" };
    public static final String CMDDESCR_SET_DEBUG_LEVEL = "Set logger output level\n(none|min|default|max)\n[-error] [-debug] [-warning] [-info] [-logFacilityName=<log facilities list>]";

    public static final String CMD_ROLLOUT_LOGS = "rolloutLogs";
    public static final String[] CMDALIAS_ROLLOUT_LOGS = new String[] { "rl" };
    public static final String CMDPARAM_ROLLOUT_LOGS_REMOVE = "-remove";
    /**
     * The char ' ' joins as a String here, giving "rolloutLogs [-remove]", which the description
     * below appends after a newline.
     */
    public static final String CMDUSAGE_ROLLOUT_LOGS = CMD_ROLLOUT_LOGS + ' ' + "[" + CMDPARAM_ROLLOUT_LOGS_REMOVE + "]";
    public static final String CMDDESCR_ROLLOUT_LOGS = "Roll out logs of all facilities in current process\n" + CMDUSAGE_ROLLOUT_LOGS; 

    public static final String CMD_SET_FILTER_TO_DUMP_CALL_STACK = "setFilterToDumpCallStack";
    public static final String[] CMDALIAS_SET_FILTER_TO_DUMP_CALL_STACK = new String[] { "sfdcs" };
    /**
     * Evaluates to setFilterToDumpCallStack ["<contained string>"], with the quotes kept in the
     * text.
     */
    public static final String CMDUSAGE_SET_FILTER_TO_DUMP_CALL_STACK = CMD_SET_FILTER_TO_DUMP_CALL_STACK + ' ' + "[\"<contained string>\"]";
    public static final String CMDDESCR_SET_FILTER_TO_DUMP_CALL_STACK =
            "Sets filter to logged messages to dump call stack. Empty parameter removes filter.\n" + CMDUSAGE_SET_FILTER_TO_DUMP_CALL_STACK;

    public static final String CMD_PROCESS_INFO = "processInfo";
    public static final String[] CMDALIAS_PROCESS_INFO = new String[] {"pi"};
    public static final String CMDDESCR_PROCESS_INFO = "Display process information";

    public static final String CMD_RUN_GARBAGE_COLLECTOR = "runGC";
    public static final String[] CMDALIAS_RUN_GARBAGE_COLLECTOR = new String[] {"gc"};
    public static final String CMDDESCR_RUN_GARBAGE_COLLECTOR = "Run garbage collector";

    // TMS diagnostics
    public static final String CMD_DIAGNOSE = "info";
    public static final String CMDDESCR_DIAGNOSE = "Get diagnostics from this process.\nUsage: diagnose [-?] [-t] [-n <name pattern>] [-m <message pattern>] [-e].";
    public static final String[] CMDALIAS_DIAGNOSE = new String[] { "i" };

    // TMS CLI commands: history list commands
    public static final String CMD_HISTORY = "history";
    public static final String[] CMDALIAS_HISTORY = new String[] {"hs"};
    public static final String CMDDESCR_HISTORY = "Display the command history list with line numbers.\nUsage: history [<n> | -c | -d <offset> | -s <size>].";
    /**
     * Unlike most commands here, this one and history's reference form come with no CMDALIAS_
     * array for "!".
     */
    public static final String CMD_REFER_TO_COMMAND = "!";
    public static final String CMDDESCR_REFER_TO_COMMAND = "Refer to command line stored in history.\nUsage: ! <n> | -<n> | ! | <string>.";

    // Other TMS commands

    public static final String CMD_SHOW_USER_NAME = "userName";
    public static final String[] CMDALIAS_SHOW_USER_NAME = new String[] {"user"};
    public static final String CMDDESCR_SHOW_USER_NAME = "Display TMS user name";

    public Command(String name, ICmdHandler handler) {

        // Leaves usage null, aliases empty and confirmation off.
        this(name, handler, null, null, false);
    }

    public Command(String name, ICmdHandler handler, boolean confirm) {

        this(name, handler, null, null, confirm);
    }

    public Command(String name, ICmdHandler handler, String usage, String[] aliases, boolean confirm) {

        this.name = name;
        this.usage = usage;
        this.handler = handler;
        this.confirm = confirm;

        // A null alias array gives an empty alias list rather than an error.
        if (aliases != null) {
            for (int i = 0; i < aliases.length; i++) {
                this.aliases.add(aliases[i]);
            }
        }
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getName() {

        return this.name;
    }

    public void setAliases(String[] aliases) {

        // Replaces the existing aliases; a null array throws NullPointerException after the list
        // has already been cleared.
        this.aliases.clear();

        for (int i = 0; i < aliases.length; i++) {
            this.aliases.add(aliases[i]);
        }
    }

    public void addAliases(String[] aliases) {

        // Appends without checking, so an alias already present is stored twice.
        for (int i = 0; i < aliases.length; i++) {
            this.aliases.add(aliases[i]);
        }
    }

    public String[] getAliases() {

        // Builds a new array on each call, so changes to it never reach the stored list.
        String[] aliases = new String[this.aliases.size()];

        for (int i = 0; i < aliases.length; i++) {
            aliases[i] = (String) this.aliases.get(i);
        }

        return aliases;
    }

    public void setUsage(String usage) {

        this.usage = usage;
    }

    public String getUsage() {

        return this.usage;
    }

    public void setHandler(ICmdHandler handler) {

        this.handler = handler;
    }

    public ICmdHandler getHandler() {

        return this.handler;
    }

    public void setConfirm(boolean confirm) {

        this.confirm = confirm;
    }

    public boolean isConfirm() {

        return this.confirm;
    }
}
