package com.zalrizo.util;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 *
 * Utilities for the dictionary
 */
public class FieldDictionaryUtils {

    /**
     * The string for non-breakable space
     */
    private static final String NBSP = "&nbsp;";

    /**
     * The indentation width for the derived expression
     */
    private static final int INDENT_WIDTH = 4;

    /**
     * The string for breaking line
     */
    private static final String LINE_BREAK = "<br />";


    /**
     * Formats the specified field expression
     * @param name The field name, used only for logging error messages
     * @param expr The original expression
     * @return The formatted expression. If the original expression is null,
     * its value will be returned; if the length of its trimmed value is 0,
     * the expression itself will be returned. Otherwise:
     *   -the "=" operator will be replaced by "==";
     *   -the "NaN" operand will be interpreted as an empty field;
     *   -the HTML tags will be converted to the readable format;
     *   -the unnecessary brackets will be omitted;
     *   -each ternary operator will be  divided into
     *     two additional lines in a tabulated fashion.
     */
    public static String getExpressionDescription(String name, String expr) {
        String res;
        if (expr != null) {
            if (expr.trim().length() == 0) {
                res = expr;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Expression:");
                sb.append(LINE_BREAK);
                sb.append(
                        wrapTernaryOperators(
                                stripOuterBrackets(
                                        name,
                                        expr.replaceAll("\\b\\s*=\\s*\\b", " == ").
                                        replaceAll("(\\W+)NaN(\\W+)", "$1<empty>$2").
                                        replace("<", "&lt;").replace(">", "&gt;")), 0));
                res = sb.toString();
            }
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Removes the outer brackets if every pair of the brackets
     * turns out to be a part of the large outer pair
     * @param name The field, whose condition is being
     * processed. it is needed only for logging error messages
     * @param expr The expression to be processed
     * @return The resulting expression
     */
    private static String stripOuterBrackets(String name, String expr) {
        String res = expr.trim();
        // Scans every bracket, tracking in outer the index of the deepest pair that still encloses
        // all other content.
        if (res.startsWith("(") && res.endsWith(")")) {
            LinkedList<Pair<Integer, Integer>> pairs =
                    new LinkedList<Pair<Integer, Integer>>();

            int outer = -1;
            boolean hasOther = false;
            int depth = 0;
            for (int i=0; i<res.length(); ++i) {
                char ch = res.charAt(i);
                if (ch == '(') {
                    // A new bracket after a closed sibling pair means the earlier pair does not
                    // enclose everything, so outer goes back to the innermost pair still open.
                    if (outer >= depth) {
                        outer = depth - 1;
                    } else if (outer == pairs.size() - 1 && !hasOther) {
                        ++outer;
                    }
                    pairs.add(new Pair<Integer, Integer>(i, null));
                    ++depth;
                } else if (ch == ')') {
                    ListIterator<Pair<Integer, Integer>> liter =
                            pairs.listIterator(pairs.size());
                    boolean paired = false;
                    // Matches the innermost bracket that is still open.
                    while (liter.hasPrevious() && !paired) {
                        Pair<Integer, Integer> pair = liter.previous();
                        if (pair.getSecond() == null) {
                            pair.setSecond(i);
                            paired = true;
                            --depth;
                        }
                    }
                    if (!paired) {
                        GlobalSystem.getLogFacility().error().
                                write("Expression of field \"" + name +
                                "\"  lacks opening brackets: \"" + res + "\"");
                        // Unbalanced input is returned trimmed but otherwise unchanged.
                        return res;
                    }
                } else if (!Character.isWhitespace(ch) && !pairs.isEmpty()) {
                    // Text after a closed pair at the current level ends the enclosing run; text
                    // inside an open one stops deeper pairs from counting.
                    if (outer >= depth) {
                        outer = depth - 1;
                    } else if (outer == pairs.size() - 1) {
                        hasOther = true;
                    }
                }
            }

            if (!pairs.isEmpty() && pairs.getFirst().getSecond() == null) {
                GlobalSystem.getLogFacility().error().
                        write("Expression of field \"" + name +
                        "\"  lacks closing brackets: \"" + res + "\"");
                return res;
            }
            if (outer > -1) {
                Pair<Integer, Integer> firstPair =
                        pairs.get(outer);
                // For "((a+b))" the enclosing pair is index 1, so this gives "a+b".
                res = res.substring(firstPair.getFirst() + 1,
                        firstPair.getSecond());
            }
        }

        return res;
    }

    /**
     * Puts every ternary operator into the separate
     * lines ending with the line breaker and preceded by
     * INDENT_WIDTH non-breakable spaces for each level of tabulation.
     * @param expr The original expression
     * @param tabs The original indentaion
     * @return The expression with surrounded ternary operators
     */
    private static String wrapTernaryOperators(String expr, int tabs) {
        String res;
        if (!expr.contains("?")) {
            res = expr;
        } else {
            StringBuilder sb = new StringBuilder(expr);
            int ternOp = 0;
            boolean colon = false;
            int offset = 0;
            boolean inElseBranch = false;

            for (int i=0; i<expr.length(); ++i) {
                char ch = expr.charAt(i);

                if (ch == '?') {
                    ++ternOp;
                    int startPos = -1;
                    // Indexes in sb are shifted by offset, the total length inserted so far.
                    for (int j=i+offset; j>=0; --j) {
                        char ch1 = sb.charAt(j);
                        // Walks back to find a bracket group that opens the condition, so the
                        // condition can start on its own line.
                        if (ch1 == ')' || ch1 == '?' || ch1 == ':') {
                            break;
                        } else if (ch1 == '(') {
                            // A bracket at position 0 leaves the start of the expression as it is.
                            if (j <= 0) {
                                break;
                            } else {
                                startPos = j;
                            }
                        } else if (startPos > -1) {
                            String ins = LINE_BREAK +
                                    buildIndent(tabs + (ternOp - 1) *
                                    INDENT_WIDTH);
                            sb.insert(startPos, ins);
                            offset += ins.length();
                            break;
                        }
                    }

                    // The "?" branch is indented one level deeper than the condition.
                    String ins = LINE_BREAK +
                            buildIndent(tabs + ternOp * INDENT_WIDTH);
                    sb.insert(i + offset, ins);
                    offset += ins.length();
                    colon = false;
                    inElseBranch = false;
                } else if (ch == ':') {
                    // A second ":" at the same level closes a nested ternary, so one level of
                    // indent is removed.
                    if (colon) {
                        --ternOp;
                    }
                    String ins = LINE_BREAK + buildIndent(tabs + ternOp * INDENT_WIDTH);
                    sb.insert(i + offset, ins);
                    offset += ins.length();
                    colon = true;
                    inElseBranch = true;
                } else if (ch == '(') {
                    if (inElseBranch) {
                        inElseBranch = false;
                    }
                } else if (ch == ')') {
                    if (inElseBranch) {
                        // After a bracketed else branch, following content is moved to a new line
                        // at the outer level.
                        for (int j=i+1; j<expr.length(); ++j) {
                            char ch1 = expr.charAt(j);
                            if (ch1 == '?' || ch1 == ':') {
                                break;
                            }
                            if (!Character.isWhitespace(ch1) && ch1 != ')') {
                                String ins = LINE_BREAK +
                                        buildIndent(tabs + (ternOp - 1) *
                                        INDENT_WIDTH);
                                sb.insert(i + 1 + offset, ins);
                                offset += ins.length();
                                break;
                            }
                        }
                        inElseBranch = false;
                    }
                }
            }

            res = sb.toString();
        }

        return res;
    }

    /**
     * Builds a HTML string which skips the given number of spaces
     * @param tabs The number of spaces
     * @return The HTML string
     */
    private static String buildIndent(int tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<tabs; ++i) {
            sb.append(NBSP);
        }

        return sb.toString();
    }

    /**
     * PRevents from being instantiated
     */
    private FieldDictionaryUtils() {
    }

    /**
     * Encapsulates the functionality to facilitate printing out
     * the FIX specific information in the field description
     * @param desc The original field description. If it is not empty,
     * a line break is appended before the FIX tag text
     * @param fixCode The FIX tag code associated with the field.
     * If this number is non-negative, the "FIX tag fixCode." text
     * is appended to the description
     * @return The resulting description
     */
    public static String appendFixTagToDescription(String desc, int fixCode) {
        String res = desc;

        // A negative code means no FIX tag, and the description is returned unchanged, even when
        // it is null.
        if (fixCode >= 0) {
            if (desc == null) {
                // A null description becomes empty, so the result starts directly with "FIX tag".
                res = "";
            } else if (desc.length() > 0) {
                res += LINE_BREAK;
            }
            res += "FIX tag " + fixCode + ".";
        }

        return res;
    }
}
