/*
 * Formats a Value with a regular expression, under the format type "R" that the static creator
 * registers. The constructor parses a delimited expression once into a compiled pattern, an
 * optional replacement and option switches. With no replacement, format returns the first match;
 * with one, it returns the input with the first or every match replaced. The lowercase and
 * uppercase switches are applied to that result afterwards.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExprFormatter implements IFormatter {

    public static final String REGEXPR_FORMAT_TYPE = "R";
    
    /**
     * Returns a creator of regular expression formatters.
     * 
     * @return a creator of {@code RegExprFormatter} objects.
     */
    public static IFormatterCreator getCreator() {
        return creator;
    }

    /**
     * Formats an input value by a regular expression.
     * 
     * @param value the input value.
     * @param metaData metadata.
     * @return the formatted string.
     */
    @Override
    public String format(Object value, IFieldMetaData metaData) {
        // Stays empty when the value is not a Value, when no pattern was parsed (null or empty
        // expression), or when a search finds no match.
        String ret = "";
        if (pattern != null && value instanceof Value) {
            Matcher matcher = pattern.matcher(value.toString());
            if (replacement == null) {
                if (matcher.find()) {
                    // group() with no argument returns the whole match, not a capture group.
                    ret = matcher.group();
                }
            } else {
                // The replacement uses Matcher syntax, so "$1" inserts the first capture group.
                ret = globalReplace 
                    ? matcher.replaceAll(replacement)
                    : matcher.replaceFirst(replacement);
            }
            if (lowerCase) {
                ret = ret.toLowerCase();
            }
            // Runs after lowercasing, so when both L and U are set, the result ends up uppercase.
            if (upperCase) {
                ret = ret.toUpperCase();
            }
        }
        return ret;
    }

    /**
     * Initializes a {@code RegExprFormatter} instance using a specified
     * string.
     * 
     * @param expression an expression starting with a delimiter: either
     *     {@code #pattern#flags} for searching, or {@code
     *     #pattern#replacement#flags} for replacing.
     */
    public RegExprFormatter(final String expression) {
        if (expression != null && ! expression.isEmpty()) {
            parse(expression);
        }
    }

    /**
     * Parses configuration expression.
     * 
     * @param expression configuration expression.
     */
    private void parse(final String expression) {
        // The first character is the delimiter. For example, "#(\d+)x#$1#g" gives the parts
        // "(\d+)x", "$1" and "g", with delimiterCount 3. The expression "#\d+#i" gives "\d+" and
        // "i", with delimiterCount 2.
        char delimiter = expression.charAt(0);
        int delimiterCount = 1;
        List<String> args = new ArrayList<String>(3);
        StringBuilder sb = new StringBuilder();
        for (int i = 1, len = expression.length(); i < len; ++i) {
            char c = expression.charAt(i);
            if (c == delimiter) {
                args.add(sb.toString());
                sb.setLength(0);
                ++delimiterCount;
            } else {
                sb.append(c);
            }
        }
        args.add(sb.toString());
        String patternString = args.remove(0);
        // A replacement is taken only with exactly three delimiters, so a two-part expression
        // treats its second part as flags.
        if (delimiterCount == 3) {
            replacement = args.remove(0);
        }
        String flags = args.size() > 0 
            ? args.remove(0)
            : ""
            ;
        globalReplace = flags.indexOf(GLOBAL_REPLACEMENT) >= 0;
        lowerCase = flags.indexOf(DO_LOWERCASE) >= 0;
        upperCase = flags.indexOf(DO_UPPERCASE) >= 0;
        // The two flag groups use distinct bits, so adding them equals OR-ing them. Flag i also
        // adds Unicode case folding, and m also makes '.' match line breaks.
        pattern = Pattern.compile(
            patternString, 
            (flags.indexOf(IGNORE_CASE) >= 0 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
                + (flags.indexOf(MULTILINE) >= 0 ? Pattern.MULTILINE | Pattern.DOTALL : 0)
        );
    }

    private String replacement;
    private Pattern pattern;
    private boolean globalReplace = false;
    private boolean lowerCase = false;
    private boolean upperCase = false;
    
    static final char GLOBAL_REPLACEMENT = 'g';
    static final char IGNORE_CASE = 'i';
    static final char MULTILINE = 'm';
    static final char DO_LOWERCASE = 'L';
    static final char DO_UPPERCASE = 'U';
    static final String DEFAULT_REGEXPR_FORMAT_DELIMITER = "#";

    /**
     * A creator of regular expression formatters.
     */
    private static final IFormatterCreator creator = new IFormatterCreator.OfType(REGEXPR_FORMAT_TYPE) {

        @Override
        protected IFormatter create(String argument) {
            return new RegExprFormatter(argument);
        }

    };

}
