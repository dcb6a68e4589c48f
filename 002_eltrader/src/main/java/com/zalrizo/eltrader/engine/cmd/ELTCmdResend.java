/*
 * Implements the forceResend console command. The nested Options parser splits the arguments into
 * one leading connection name and options that start with '-' or '/'. A date format is built from
 * the default pattern and time zone, and any -format or -timeZone option overrides its own part.
 * Optional start and end times are parsed with that format, and the engine proxy is asked, under
 * the system ticket, to resend messages for that connection in that window. Parse failures print
 * the error and then the description; date and engine failures print a stack trace to the same
 * writer.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.TimeZoneDateFormat;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ELTCmdResend extends ELTCmdSelfRegistrar implements ICmdHandler {
    public static final String COMMAND = "forceResend";
    private static final String START_TIME_OPTION = "startTime";
    private static final String END_TIME_OPTION = "endTime";
    private static final String FORMAT_OPTION = "format";
    private static final String TIME_ZONE_OPTION = "timeZone";

    private static final String DEFAULT_FORMAT = "MM/dd/yyyy HH:mm";
    private static final String DEFAULT_TIME_ZONE = "GMT";

    /**
     * Only the connection name is positional; Options rejects fewer arguments than this, and
     * rejects a positional slot that starts with '-' or '/'.
     */
    private static final int FIXED_PARAMETER_COUNT = 1;
    public static final String[] COMMAND_ALIASES = {"f"};

    public static final String DESCRIPTION =
        "Resend all messages sent so far.\n" +
        "Usage: forceResend <connectionName> " +
        "[-startTime <'00/00/0000 00:00'>] " +
        "[-endTime <'00/00/0000 00:00'>] " +
        "[-format <'MM/dd/yyyy HH:mm'>] " +
        "[-timeZone <GMT+0:00>]\n" +
        "Example: forceResend tcl -startTime 01.01.2005 -endTime 12.31.2005 -format MM.dd.yyyy -timeZone GMT-2:00\n" +
        "Default format='" + DEFAULT_FORMAT + "', " +
        "default timezone='" + DEFAULT_TIME_ZONE + "'";

    /**
     * Every option takes a value, so '-startTime 01.01.2005' consumes the next argument, while
     * '-startTime=01.01.2005' stores the same entry in a single argument.
     */
    private static final OptionInfo[] OPTION_INFOS = {
        new OptionInfo(START_TIME_OPTION, true),
        new OptionInfo(END_TIME_OPTION, true),
        new OptionInfo(FORMAT_OPTION, true),
        new OptionInfo(TIME_ZONE_OPTION, true)
    };

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    /**
     * Returns 0 on every path, including errors, so callers learn of a failure only from the text
     * written to dest.
     */
    public int commandEntered(Writer dest, String cmd, String[] args) {
        Options options;
        try {
            // Any parse error lands here, such as a missing connection name, an unknown option or
            // a rejected value; the description follows the error so the user sees the valid
            // syntax.
            options = new Options(args, OPTION_INFOS, FIXED_PARAMETER_COUNT);
        } catch (Exception e) {
            UtilityFunctions.writeln(dest, e.getMessage());
            UtilityFunctions.writeln(dest, DESCRIPTION);
            return 0;
        }

        Date startTime = null;
        Date endTime = null;

        // Defaults are set first so that -format and -timeZone can each be given alone and still
        // override only their own part.
        TimeZoneDateFormat dateFormat = new TimeZoneDateFormat();
        dateFormat.setFormat(DEFAULT_FORMAT);
        dateFormat.setTimeZone(DEFAULT_TIME_ZONE);

        ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
        String connectionName = options.getParameter(0);
        try {
            // Format and time zone are applied before either time is parsed, so argument order
            // does not matter: in 'tcl -startTime 01.01.2005 -format MM.dd.yyyy' the date is still
            // parsed with MM.dd.yyyy.
            if (options.containsOption(FORMAT_OPTION)) {
                dateFormat.setFormat(options.getOption(FORMAT_OPTION));
            }
            if (options.containsOption(TIME_ZONE_OPTION)) {
                dateFormat.setTimeZone(options.getOption(TIME_ZONE_OPTION));
            }
            // An absent bound stays null and is passed to the engine as null.
            if (options.containsOption(START_TIME_OPTION)) {
                startTime = dateFormat.parse(options.getOption(START_TIME_OPTION));
            }
            if (options.containsOption(END_TIME_OPTION)) {
                endTime = dateFormat.parse(options.getOption(END_TIME_OPTION));
            }

            engineProxy.resendMessages(UserTicket.getSystemTicket(), new ELTConnectionName(connectionName), startTime, endTime, null);

        } catch (ParseException e) {
            // A start or end time that does not match the active pattern is reported here, ahead
            // of the general failure branch.
            UtilityFunctions.writeln(dest, "Illegal date format");
            e.printStackTrace(new PrintWriter(dest, true));
        } catch (Exception e) {
            UtilityFunctions.writeln(dest, "Failed to resend messages: ");
            e.printStackTrace(new PrintWriter(dest, true));
        }
        return 0;
    }

    /**
     * The simple class to parse command's string options
     */
    static class Options {

        /**
         * Holds positional parameters and options in one ordered map; parameters go in first, with
         * the argument as both key and value, so index i of the map is parameter i.
         */
        private OrderedMap values = new OrderedMap();

        /**
         * Maps each option name to its OptionInfo; it is filled from the command's table before
         * parsing starts.
         */
        private Map validOptions;

        private int parameterCount = 0;

        public Options(String[] args, OptionInfo[] optionInfos, int parameterCount) {
            setValidOptions(optionInfos);
            this.parameterCount = parameterCount;
            parce(args);
        }

        private boolean isOptionPrefix(String arg) {
            // An empty argument is never an option, so it can serve as a parameter.
            return arg.length() > 0 && (arg.charAt(0) == '-' || arg.charAt(0) == '/');
        }

        /**
         * Parse arguments into parameters and options
         * @param strings  array of arguments
         */
        protected void parce(String[] strings) {
            // The message is empty; commandEntered follows it with the description.
            if (strings.length < parameterCount) {
                throw new IllegalArgumentException("");
            }
            for (int i = 0; i < parameterCount; i++) {
                if (isOptionPrefix(strings[i])) {
                    throw new IllegalArgumentException("");
                }
                putParameter(i, strings[i]);
            }

            // Arguments after the parameters that carry no prefix are skipped without error.
            for (int i = parameterCount; i < strings.length; i++) {
                if (isOptionPrefix(strings[i])) {
                    int j = strings[i].indexOf("=");
                    // When j > 0 the inline form is used: for '-format=MM.dd.yyyy' the key is
                    // 'format' and the value 'MM.dd.yyyy'; putOption checks the key against the
                    // valid set.
                    if (j > 0) {
                        putOption(strings[i].substring(1, j), strings[i].substring(j + 1));
                    } else {
                        String key = strings[i].substring(1);
                        if (!validOptions.containsKey(key)) {
                            throw new IllegalArgumentException("Unknown option \"" + key + "\" is specified.");
                        }
                        if (((OptionInfo)validOptions.get(key)).isValueNeeds()) {
                            // The value is taken from the following argument, and the loop index
                            // moves past it.
                            i++;
                            putOption(key, strings[i]);
                        } else {
                            // A flag stores its own name as its value; see putOption(String).
                            putOption(key);
                        }
                    }
                }
            }
        }

        /**
         * Save in the private map all valid options.
         * @param aOptions   The valid options.
         */
        public void setValidOptions(OptionInfo[] aOptions) {
            validOptions = new HashMap();
            for (int i = 0; i < aOptions.length; i++) {
                validOptions.put(aOptions[i].getName(), aOptions[i]);
            }
        }

        /**
         * Save in the private map option and value
         * @param key - option
         */
        public void putOption(String key) {
            putOption(key, key);
        }

        /**
         * Save in the private map option and value
         * @param key - option key
         * @param value - option value
         *
         * @throw IllegalArgumentException wrong value
         */
        public void putOption(String key, String value) {
            // Rejects a value that contains any valid option name preceded by '-' or '/', which
            // catches an option given where a value was expected. For example, '-startTime
            // -endTime x' fails because the value '-endTime' contains '-endTime', while 'GMT-2:00'
            // passes because '-2:00' names no option.
            if (validOptions.containsKey(key)) {
                Iterator it = validOptions.keySet().iterator();
                while (it.hasNext()) {
                    String k = (String)it.next();
                    if (value.indexOf("-" + k) >= 0 || value.indexOf("/" + k) >= 0) {
                        throw new IllegalArgumentException("Illegal value \"" + value + "\" for option \"" + key + "\"");
                    }
                }

                values.add(key, value);
            } else {
                throw new IllegalArgumentException("Unknown option \"" + key + "\" is specified.");
            }
        }

        /**
         * Counts parameters as well as options, since both are stored in values.
         */
        public int getOptionCount() {
            return values.size();
        }

        public void putParameter(int i, String value) {
            values.add(i, value, value);
        }

        /**
         * Returns an empty string rather than failing when fewer than i + 1 entries exist.
         */
        public String getParameter(int i) {
            String result = "";
            if (getOptionCount() > i) {
                result = (String)values.get(i);
            }
            return result;
        }

        public String getOption(String key) {
            return getOption(key, null);
        }

        /**
         * Looks up by option name; defaultValue is returned only when the option was not given.
         */
        public String getOption(String key, String defaultValue) {
            String result = defaultValue;
            if (this.containsOption(key)) {
                result = (String)values.get(key);
            }
            return result;
        }

        public boolean containsOption(String key) {
            return values.containsKey(key);
        }

        /**
         * Renders entries in stored order. An entry whose key equals its value, which covers
         * parameters and flags stored by putOption(String), is shown quoted; any other entry is
         * shown as -key="value", with the value part omitted when it is empty.
         */
        public String toString() {
            StringBuffer result = new StringBuffer();
            int s = values.size();
            for (int i = 0; i < s; i++) {
                String key = (String)values.getKey(i);
                String value = (String)values.get(i);
                if (key.equals(value)) {
                    result.append("\"").append(key).append("\"");
                } else {
                    result.append("-").append(key);
                    if (!value.equals("")) result.append("=\"").append(value).append("\"");
                }
                if (i + 1 < s) result.append(" ");
            }
            return result.toString();
        }
    }

    static class OptionInfo {
        private boolean valueNeeded = false;
        private String name = "";

        public OptionInfo(String name, boolean valueNeeded) {
            this.name = name;
            this.valueNeeded = valueNeeded;
        }

        public String getName() {
            return name;
        }

        /**
         * True when the option consumes a value, either inline after '=' or as the next argument.
         */
        public boolean isValueNeeds() {
            return valueNeeded;
        }

        public String toString() {
            return name;
        }
    }
}
