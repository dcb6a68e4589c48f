package com.zalrizo.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class contains low-level parsing primitives. All operations are relied on
 * the core finite state machine of the class; every operation has an entry
 * point condition (entry state) and leaving a normalized state. The example of
 * normalized state is just after consuming a character; the example of
 * non-normalized one is just after consuming a backslash.
 */
class Scanner {

    /**
     * Scans the key (start of the expression). Entry normalized state: the
     * scanner is positioned at the beginning of the key. Exit normalized state:
     * the scanner is positioned just after the end of the key.
     *
     * @param source {@code TextSource} which we should scan.
     * @return string containing the key name (without trailing) or null.
     */
    public String scanKeyStart(TextSource source) {
        String text = source.text();
        int position = source.position();
        // The key pattern is anchored by lookingAt at the current position, and leading whitespace
        // is allowed.
        Matcher matcher = keyPattern.matcher(text.substring(position));
        if (matcher.lookingAt()) {
            // The position moves past the opening parenthesis, so the next scan starts inside the
            // argument list.
            source.setPosition(position + matcher.end());
            // Only the word characters are returned; the surrounding whitespace and the '(' are
            // dropped.
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Scans the expression (or subexpression). Entry normalized state: the
     * scanner is positioned at the beginning of the expression (or
     * subexpression). Exit normalized state: the scanner is positioned
     * either at ',' or at ')' in zero nesting level.
     *
     * @param source {@code TextSource} which we should scan.
     * @return {@code String} object containing the expression or an empty
     * {@code String}.
     * @throws SyntaxException if the text ends before the expression ends.
     */
    public String scanExpression(TextSource source) {
        String text = source.text();
        int position = source.position();
        int nestingLevel = 0;
        boolean withinStringLiteral = false;
        boolean withinPlusEscape = false;
        int length = text.length();
        // Parentheses and commas inside single-quoted literals are ignored; a backslash inside a
        // literal skips the next character, so "'a\')'" stays one literal.
        for (int i = position; i < length; ++i) {
            char c = text.charAt(i);
            if (withinStringLiteral) {
                if (withinPlusEscape) {
                    withinPlusEscape = false;
                } else {
                    switch (c) {
                        case QUOTE:
                            withinStringLiteral = false;
                            break;
                        case ESCAPE:
                            withinPlusEscape = true;
                            break;
                    }
                }
            } else {
                switch (c) {
                    case QUOTE:
                        withinStringLiteral = true;
                        break;
                    case LPAREN:
                        ++nestingLevel;
                        break;
                    case RPAREN:
                        // A ')' at level zero closes the enclosing call and is not consumed; the
                        // caller must consume it.
                        if (nestingLevel == 0) {
                            return extractText(source, text, position, i);
                        } else {
                            --nestingLevel;
                        }
                        break;
                    case COMMA:
                        // A comma inside nested parentheses, such as the one in "f(a,b)", does not
                        // end the expression.
                        if (nestingLevel == 0) {
                            return extractText(source, text, position, i);
                        }
                }
            }
        }
        // Reaching the end without a terminator is an error; the reported position is the start of
        // the expression.
        throw new SyntaxException(position, 
            String.format("Unexpected end; nesting level = %d, within string literal = %b", nestingLevel, withinStringLiteral)
        );
    }

    /**
     * Leaves the source at the terminator, which is not consumed.
     */
    private static String extractText(TextSource source, String text, int position, int i) {
        source.setPosition(i);
        return text.substring(position, i);
    }

    /**
     * Scans a quoted text, like a text in a format specification of a
     * {@code <format>} expression. Entry normalized state: the scanner is
     * positioned at the beginning of the subexpression, just after a
     * comma. Exit normalized state: the scanner is positioned just after
     * the end of the text or just after the non-empty text before {@code $(}
     * or just after the non-empty text before {@code )}.
     *
     * @param source {@code TextSource} which we should scan.
     * @return {@code String} object containing the text or {@code null}.
     */
    public String scanQuotedText(TextSource source, boolean stopOnComma, boolean stopOnRParen, boolean processEscapes)
    {
        StringBuilder sb = new StringBuilder();
        String text = source.text();
        int position = source.position();
        int length = text.length();
        boolean withinPlusEscape = false;
        for (int i = position; i < length; ++i) {
            char c = text.charAt(i);
            if (withinPlusEscape) {
                // no check of c
                sb.append(c);
                withinPlusEscape = false;
            } else {
                switch (c) {
                    case DOLLAR:
                        // A lone '$' is literal text; only "$(" starts an expression and ends the
                        // text.
                        if (i + 1 < length && text.charAt(i + 1) == LPAREN) {
                            return takeQuotedText(source, sb, i);
                        } else {
                            sb.append(c);
                        }
                        break;
                    case RPAREN:
                        if (stopOnRParen) {
                            return takeQuotedText(source, sb, i);
                        } else {
                            sb.append(c);
                        }
                        break;
                    case COMMA:
                    // A colon separates fields just as a comma does.
                    case COLON:
                        if (stopOnComma) {
                            return takeQuotedText(source, sb, i);
                        } else {
                            sb.append(c);
                        }
                        break;
                    // When escapes are not processed, execution falls through to default and the
                    // backslash is kept literally.
                    case ESCAPE:
                        if (processEscapes) {
                            withinPlusEscape = true;
                            break;
                        }
                    default:
                        sb.append(c);
                }
            }
        }
        // When the text runs out, the whole remainder is taken; if nothing was consumed the result
        // is null.
        return takeQuotedText(source, sb, length);
    }

    private static String takeQuotedText(TextSource source, StringBuilder sb, int newPosition) {
        // Nothing was consumed, so null is returned and the position stays where it was.
        if (newPosition == source.position()) {
            return null;
        } else {
            source.setPosition(newPosition);
            return sb.toString();
        }
    }

    /**
     * Scans a format text up to a right parenthesis which is not escaped.
     * A right parenthesis preceded by an odd number of backslashes belongs to
     * the text; the backslashes before a right parenthesis are halved.
     * Exit normalized state: the scanner is positioned at the closing right
     * parenthesis or at the end of text.
     * 
     * @param source {@code TextSource} which we should scan.
     * @return {@code String} object containing the format text.
     */
    public String scanFormat(TextSource source) {
        StringBuilder sb = new StringBuilder();
        String text = source.text();
        int position = source.position();
        int length = text.length();
        int backslashCount = 0;
        // Counts runs of backslashes; they are written out only once the following character is
        // known.
        for (int i = position; i < length; ++i) {
            char c = text.charAt(i);
            switch (c) {
                case RPAREN: {
                    // Half of the run is kept before ')'. For example, "\\\)" (three backslashes)
                    // gives one backslash plus a literal ')', while "\\)" (two) gives one
                    // backslash and ends the text.
                    appendBackslashes(sb, backslashCount >>> 1);
                    if ((backslashCount & 1) == 0) {
                        return takeFormatText(source, sb, i);
                    } else {
                        backslashCount = 0;
                        sb.append(c);
                        break;
                    }
                }
                case ESCAPE: {
                    ++backslashCount;
                    break;
                }
                default: {
                    // Backslashes not followed by ')' are copied unchanged, so "\n" stays two
                    // characters.
                    appendBackslashes(sb, backslashCount);
                    backslashCount = 0;
                    sb.append(c);
                    break;
                }
            }
        }
        // Trailing backslashes at the end of the text are kept in full.
        appendBackslashes(sb, backslashCount);
        return takeFormatText(source, sb, length);
    }

    private static void appendBackslashes(StringBuilder sb, int backslashCount) {
        for (int j = 0; j < backslashCount; ++j) {
            sb.append(ESCAPE);
        }
    }

    private static String takeFormatText(TextSource source, StringBuilder sb, int newPosition) {
        source.setPosition(newPosition);
        return sb.toString();
    }

    /**
     * Returns true if the current position in a specified {@code TextSource}
     * matches a comma or a colon; otherwise returns false.
     * 
     * @param source {@code TextSource} which we should check.
     * @return true if there is a comma; otherwise false.
     */
    public boolean atComma(TextSource source) {
        String text = source.text();
        int position = source.position();
        // A colon counts as a comma, matching scanQuotedText.
        return position < text.length() && (text.charAt(position) == COMMA || text.charAt(position) == COLON);
    }

    public boolean consumeComma(TextSource source) {
        boolean ret = atComma(source);
        if (ret) {
            source.addPosition(1);
        }
        return ret;
    }

    /**
     * State required: the scanner is positioned at a place where a comma is 
     * expected. State result: the scanner is positioned just after {@code COMMA}.
     * 
     * @param source {@code TextSource} which we should check.
     * @throws SyntaxException if there is no the comma.
     */
    public void expectComma(TextSource source) {
        int position = source.position();
        if (! consumeComma(source)) {
            throw new SyntaxException(position, "',' is expected");
        }
    }

    /**
     * Returns true if the current position in a specified {@code TextSource}
     * matches a right parenthesis; otherwise returns false.
     * 
     * @param source {@code TextSource} which we should check.
     * @return true if there is a right parenthesis; otherwise false.
     */
    public boolean atRightParenthesis(TextSource source) {
        String text = source.text();
        int position = source.position();
        return position < text.length()
            && text.charAt(position) == RPAREN
            ;
    }

    public boolean consumeRightParenthesis(TextSource source) {
        boolean ret = atRightParenthesis(source);
        if (ret) {
            source.addPosition(1);
        }
        return ret;
    }

    /**
     * State required: the scanner is positioned at a place where a right
     * parenthesis is expected. State result: the scanner is positioned just 
     * after {@code RPAREN}.
     * 
     * @param source {@code TextSource} which we should check.
     * @throws SyntaxException if there is no the right parenthesis.
     */
    public void expectRightParenthesis(TextSource source) {
        int position = source.position();
        if (! consumeRightParenthesis(source)) {
            throw new SyntaxException(position, "')' is expected");
        }
    }

    /**
     * Returns true if it is an initial position of an expression (2 characters).
     * 
     * @param source {@code TextSource} which we should check.
     * @return true if there is an expression.
     */
    public boolean atExpressionStart(TextSource source) {
        String text = source.text();
        int position = source.position();
        int next = position + 1;
        int len = text.length();
        // Both characters must be present, so a '$' at the very end of the text is not an
        // expression start.
        return next < len
            && text.charAt(position) == DOLLAR
            && text.charAt(next) == LPAREN;
    }

    public boolean consumeExpressionStart(TextSource source) {
        boolean ret = atExpressionStart(source);
        if (ret) {
            source.addPosition(2);
        }
        return ret;
    }

    static final char LPAREN = '(';
    static final char RPAREN = ')';
    static final char QUOTE = '\'';
    static final char ESCAPE = '\\';
    static final char DOLLAR = '$';
    static final char COMMA = ',';
    static final char COLON = ':';

    /**
     * Matches a word key followed by '(' with optional whitespace, e.g. " if (" gives "if".
     */
    private static final Pattern keyPattern = Pattern.compile("\\s*(\\w+)\\s*\\(");

}
