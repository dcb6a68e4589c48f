/*
 * Pattern part for a custom letter written inside braces, whose source text a registered handler
 * reads and applies.
 */
package com.zalrizo.util.text.date;

public final class CustomFormatPatternPart extends AbstractFormattedPatternPart {

    public CustomFormatPatternPart(int startIndex, char letter, int letterCount, IDateFormatHandler dateFormatHandler) {
        super(startIndex, letter, letterCount, dateFormatHandler);
    }

    public PatternPartType getType() {
        return PatternPartType.CUSTOM_FORMAT_PATTERN;
    }
}
