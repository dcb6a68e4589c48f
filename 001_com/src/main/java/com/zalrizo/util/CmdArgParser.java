package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses command line arguments of the form "-option value1 value2 -flag ...". A token that starts
 * with '-' (or "--") and is not a number names an option; the tokens after it, up to the next
 * option, are its values. An option given twice collects the values of both.
 * <p>
 * The valid options are described by a map from option name to {argCount, required}: argCount is
 * the number of values the option needs at least (0 for a flag, which needs none, or for a list
 * that may be empty), and required 1 means the option must be given.
 */
public class CmdArgParser
{
    private static final int ARG_COUNT_INDEX = 0;
    private static final int REQUIRED_INDEX = 1;

    /**
     * Insertion order keeps the errors listed in the order the options were given.
     */
    private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
    private Map<String, int[]> validOptionMetaData;
    private final List<String> errors = new ArrayList<String>();

    public CmdArgParser(String[] args)
    {
        List<String> current = null;
        if (args != null)
        {
            for (String arg : args)
            {
                if (arg == null)
                    continue;
                if (isOptionName(arg))
                {
                    // "--x" and "-x" are the same option; "---x" names "-x".
                    String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
                    // A repeated option appends its values to the same list.
                    current = options.get(name);
                    if (current == null)
                    {
                        current = new ArrayList<String>();
                        options.put(name, current);
                    }
                }
                else if (current != null)
                    current.add(arg);
            }
        }
    }

    private static boolean isOptionName(String arg)
    {
        // "-" alone and tokens not starting with '-' are values.
        if (arg.length() < 2 || arg.charAt(0) != '-')
            return false;
        // "-5" or "-0.5" is a negative number given as a value.
        char c = arg.charAt(1);
        // "-5" and "-.5" are values; "-." and "-x" are options; "--5" is the option "5", since its
        // second character is '-'.
        return !(Character.isDigit(c) || (c == '.' && arg.length() > 2 && Character.isDigit(arg.charAt(2))));
    }

    /**
     * Sets the valid options and checks the parsed ones against them; isValid and getErrorsString
     * then tell the outcome.
     */
    @SuppressWarnings("unchecked")
    public void setValidOptionMetaData(Map metaData)
    {
        // Unchecked: every value must be an int[] of at least two elements, or validate fails with
        // ClassCastException or ArrayIndexOutOfBoundsException.
        validOptionMetaData = (Map<String, int[]>) metaData;
        validate();
    }

    private void validate()
    {
        // Errors are replaced on each check. With null metadata nothing is checked and the
        // arguments count as valid.
        errors.clear();
        if (validOptionMetaData == null)
            return;
        for (Map.Entry<String, List<String>> option : options.entrySet())
        {
            int[] meta = validOptionMetaData.get(option.getKey());
            if (meta == null)
            {
                errors.add("Unknown option: -" + option.getKey());
                continue;
            }
            int argCount = meta[ARG_COUNT_INDEX];
            int valueCount = option.getValue().size();
            // argCount is only a lower bound; extra values are never an error.
            if (valueCount < argCount)
                errors.add("Option -" + option.getKey() + " needs " + argCount + " value(s), but got " + valueCount);
        }
        for (Map.Entry<String, int[]> meta : validOptionMetaData.entrySet())
        {
            // Only presence is checked here; the value count was checked in the loop above.
            if (meta.getValue()[REQUIRED_INDEX] != 0 && !options.containsKey(meta.getKey()))
                errors.add("Missing required option: -" + meta.getKey());
        }
    }

    public boolean isValid()
    {
        // Also true before setValidOptionMetaData has been called.
        return errors.isEmpty();
    }

    /**
     * The problems found by the last check, one a line; empty when the arguments are valid.
     */
    public String getErrorsString()
    {
        StringBuilder sb = new StringBuilder();
        for (String error : errors)
        {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(error);
        }
        return sb.toString();
    }

    public boolean isOptionSet(String name)
    {
        return options.containsKey(name);
    }

    /**
     * The first value of the option, or null when the option is not set or has no value.
     */
    public String getOptionValue(String name)
    {
        return getOptionValue(name, null);
    }

    public String getOptionValue(String name, String defaultValue)
    {
        List<String> values = options.get(name);
        // An option given without values yields the default; isOptionSet tells it apart from an
        // option not given.
        return values == null || values.isEmpty() ? defaultValue : values.get(0);
    }

    /**
     * All values of the option, or null when the option is not set or has no value.
     */
    public String[] getOptionValues(String name)
    {
        return getOptionValues(name, null);
    }

    public String[] getOptionValues(String name, String[] defaultValues)
    {
        List<String> values = options.get(name);
        // A new array on every call.
        return values == null || values.isEmpty() ? defaultValues : values.toArray(new String[values.size()]);
    }

    /**
     * The syntax the options allow, for usage messages: required options first, optional ones in
     * brackets, e.g. " -bootstrapDataFile <value> [-name <value>] [-h]".
     */
    @SuppressWarnings("unchecked")
    public static String generateValidSyntax(Map metaData)
    {
        StringBuilder required = new StringBuilder();
        StringBuilder optional = new StringBuilder();
        // Required options always come before optional ones, whatever the map order. For example
        // {name:{1,0}, file:{1,1}} gives " -file <value> [-name <value>]", with a leading space.
        for (Iterator<Map.Entry<String, int[]>> it = ((Map<String, int[]>) metaData).entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, int[]> entry = it.next();
            int[] meta = entry.getValue();
            StringBuilder option = new StringBuilder("-").append(entry.getKey());
            for (int i = 0; i < meta[ARG_COUNT_INDEX]; i++)
                option.append(" <value>");
            if (meta[REQUIRED_INDEX] != 0)
                required.append(' ').append(option);
            else
                optional.append(" [").append(option).append(']');
        }
        return required.append(optional).toString();
    }
}
