package com.zalrizo.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public abstract class AbstractOptionCmdHandler implements ICmdHandler {
    // ============================[ Part 1: class definitions ]=============

    public static class OptionBuilderEx {
        private String opt;

        public OptionBuilderEx() {
        }

        public OptionBuilderEx(String opt, String description) throws IllegalArgumentException {
            this(opt, null, false, description);
        }

        public OptionBuilderEx(String opt, boolean hasArg, String description) throws IllegalArgumentException {
            this(opt, null, hasArg, description);
        }

        /**
         * Settings go straight into OptionBuilder's static state, which every user of
         * OptionBuilder shares, so create must be called before any other option is built.
         */
        public OptionBuilderEx(String opt, String longOpt, boolean hasArg, String description)
                throws IllegalArgumentException {
            this.opt = opt;
            OptionBuilder.withLongOpt(longOpt);
            OptionBuilder.hasArg(hasArg);
            OptionBuilder.withDescription(description);
        }

        public OptionBuilderEx withLongOpt(String newLongopt) {
            OptionBuilder.withLongOpt(newLongopt);
            return this;
        }

        public OptionBuilderEx withDescription(String newDescription) {
            OptionBuilder.withDescription(newDescription);
            return this;
        }

        public OptionBuilderEx isRequired() {
            OptionBuilder.isRequired();
            return this;
        }

        public OptionBuilderEx setType(Object newType) {
            OptionBuilder.withType(newType);
            return this;
        }

        public OptionBuilderEx hasArg() {
            OptionBuilder.hasArg();
            return this;
        }

        public OptionBuilderEx hasArg(boolean hasArg) {
            OptionBuilder.hasArg(hasArg);
            return this;
        }

        public OptionBuilderEx hasArgs() {
            OptionBuilder.hasArgs();
            return this;
        }

        public OptionBuilderEx hasArgs(int num) {
            OptionBuilder.hasArgs(num);
            return this;
        }

        public OptionBuilderEx withArgName(String argName) {
            OptionBuilder.withArgName(argName);
            return this;
        }

        public OptionBuilderEx withValueSeparator(char sep) {
            OptionBuilder.withValueSeparator(sep);
            return this;
        }

        public Option create() {
            return OptionBuilder.create(opt);
        }

        public Option create(String opt1) {
            return OptionBuilder.create(opt1);
        }
    }

    public static class OptionsEx extends Options {
        private static final long serialVersionUID = 3971798762771205257L;

        public OptionsEx() {
            try {
                // Swaps the internal maps of Options for LinkedHashMaps through reflection so
                // options iterate in the order they were added; on failure the error is logged and
                // the default maps stay.
                ReflectionUtils.setFieldValue(this, "shortOpts", new LinkedHashMap());
                ReflectionUtils.setFieldValue(this, "longOpts", new LinkedHashMap());
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    public static class OptionsWithArgument extends OptionsEx {
        private static final long serialVersionUID = 7122990604261156789L;

        @Nonnull
        private String argumentName;

        private String description;

        public OptionsWithArgument(@Nonnull String argumentName) {
            this.argumentName = argumentName;
        }

        public OptionsWithArgument(@Nonnull String argumentName, @Nonnull String description) {
            this.argumentName = argumentName;
            this.description = description;
        }

        /**
         * Adds or removes the ARGUMENT entry in the short-option map; getUsage turns it on only
         * while options are rendered. Without a description nothing changes, so the argument then
         * appears only on the usage line.
         */
        public void setRenderActive(final HelpFormatter helpFormatter, boolean active) {
            if (description == null) {
                //hot patch by default leave the original rendering
                return;
            }

            //Set 'defaultOptPrefix' to empty String for arguments
            try {
                @SuppressWarnings("unchecked")
                final Map<String, Option> option = (Map<String, Option>) ReflectionUtils.getFieldValue(this, "shortOpts");
                if (active) {
                    option.put("ARGUMENT", new ArgumentOption(helpFormatter));
                } else {
                    option.remove("ARGUMENT");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class ArgumentOption extends Option {
            private static final long serialVersionUID = 1L;
            private final HelpFormatter helpFormatter;

            public ArgumentOption(final HelpFormatter helpFormatter) throws IllegalArgumentException {
                // The short name "z" is not what the help shows, because getOpt is overridden
                // below.
                super("z", description);
                this.helpFormatter = helpFormatter;
            }

            @Override
            public String getOpt() {
                // Clears the formatter's option prefix as a side effect so the argument name is
                // not printed like a flag; getUsage builds a new formatter on each call, so the
                // change does not outlast that call.
                helpFormatter.defaultOptPrefix = "";
                return argumentName;
            }
        }
    }

    // ====================[ Part 2: actual AbstractOptionCmdHandler implementation ]=============

    private static final Comparator<Option> constantComparator = new Comparator<Option>() {
        @Override
        public int compare(Option arg0, Option arg1) {
            // Never negative, so the formatter's sort treats the list as already ordered and
            // leaves options in the sequence the options map yields.
            return 1;
        }
    };

    protected AbstractOptionCmdHandler(Options options) {
        this.options = options;
    }

    protected void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public int commandEntered(Writer writer, String command, String[] args) throws IllegalArgumentException {
        try {
            String[] argsWithOptions = joinCommaArgs(args);

            // Reset option selections
            for (Object o : options.getOptions()) {
                Option option = (Option) o;
                OptionGroup og = options.getOptionGroup(option);
                if (og != null) {
                    // The same Options object serves every command, and a group remembers the
                    // option picked by the previous parse; clearing it stops a different choice
                    // from that group being rejected as already selected.
                    ReflectionUtils.setFieldValue(og, "selected", null);
                }
            }

            final CommandLineParser parser = new GnuParser();
            final CommandLine line = parser.parse(options, argsWithOptions);

            return commandEnteredImpl(writer, command, line);
        } catch (Throwable e) {
            // Parse errors, missing required options and exceptions from commandEnteredImpl all
            // end here: the message plus usage is written and -1 is returned.
            UtilityFunctions.writeln(writer, e.getMessage() + "\n" + getUsage());
        }
        return -1;
    }

    /**
     * Joins every argument that starts with a comma onto the previous argument. A lone comma also takes the
     * argument following it, so both "a ,b" and "a , b" become "a,b".
     *
     * @return joined commas
     */
    private static String[] joinCommaArgs(String[] args) {
        List<String> list = null;
        for (int i = 0, len = args.length; i < len; ++i) {
            String arg = args[i];
            if (arg.startsWith(",")) {
                // The copy is made at the first comma argument and holds the arguments before it;
                // if no argument starts with a comma, the original array is returned unchanged.
                if (list == null) {
                    list = new ArrayList<String>(Arrays.asList(Arrays.copyOf(args, i)));
                }
                // E.g. {"a", ",b", "c"} yields {"a,b", "c"}; a comma argument in first place has
                // no previous entry, so get(-1) throws and commandEntered reports it with usage.
                String joinString = list.get(list.size() - 1) + arg;
                if (arg.length() == 1) {
                    // A lone comma also consumes the next argument, so {"a", ",", "b"} becomes
                    // {"a,b"}; a lone comma at the end runs past the array and fails the same way.
                    joinString = joinString + args[++i];
                }
                list.set(list.size() - 1, joinString);
            } else if (list != null) {
                list.add(arg);
            }
        }
        return list != null ? list.toArray(new String[list.size()]) : args;
    }

    /**
     * Creates and returns a usage print out text, this is based on options defined
     *
     * @return usage text
     */
    protected String getUsage() {
        final String usage = "Usage:";
        final HelpFormatter helpFormatter = new HelpFormatter() {
            @Override
            protected StringBuffer renderWrappedText(StringBuffer sb, int width, int nextLineTabStop, String text) {
                // The generated usage line contains "Usage:", so the argument name is appended to
                // it; other wrapped text passes through unchanged unless it contains that word
                // too.
                if (options instanceof OptionsWithArgument && text.contains(usage)) {
                    text += " " + ((OptionsWithArgument) options).argumentName;
                }
                return super.renderWrappedText(sb, width, nextLineTabStop, text);
            }

            @Override
            protected StringBuffer renderOptions(StringBuffer sb, int width, Options options, int leftPad, int descPad) {
                OptionsWithArgument ownArgumentForTx = null;
                if (options instanceof OptionsWithArgument) {
                    ownArgumentForTx = (OptionsWithArgument) options;
                }
                try {
                    if (ownArgumentForTx != null) {
                        ownArgumentForTx.setRenderActive(this, true);
                    }
                    return super.renderOptions(sb, width, options, leftPad, descPad);
                } finally {
                    if (ownArgumentForTx != null) {
                        ownArgumentForTx.setRenderActive(this, false);
                    }
                }
            }
        };

        // Handle missing argName
        for (final Object o : options.getOptions()) {
            Option option = (Option) o;
            if (option.hasArg() && !option.hasArgName()) {
                // Gives options that take a value a placeholder name; this changes the shared
                // Option objects, so the name stays after this call.
                option.setArgName("...");
            }
        }

        helpFormatter.defaultSyntaxPrefix = "";
        helpFormatter.setOptionComparator(constantComparator);
        StringWriter writer = new StringWriter();
        // Width Integer.MAX_VALUE keeps every entry on one line; leftPad 1 and descPad 3 set the
        // indent and the gap before descriptions; the final true makes the formatter build the
        // usage line from the options.
        helpFormatter.printHelp(new PrintWriter(writer), Integer.MAX_VALUE, usage, "", options, 1, 3, "",
                true);

        return writer.toString();
    }

    /**
     * Handles the command once its arguments have been parsed.
     *
     * @param writer Writer use command handler
     * @param command Command string entered
     * @param line parsed commandline object
     * @return status code
     */
    protected abstract int commandEnteredImpl(final Writer writer, final String command, final CommandLine line);

    /**
     * Set by the constructor or setOptions and read by both commandEntered and getUsage, so
     * replacing it changes parsing and help together.
     */
    private Options options;
}
