/*
 * One piece of a compiled pattern: literal text, a standard letter run or a custom letter run.
 */
package com.zalrizo.util.text.date;

interface IPatternPart {
    enum PatternPartType {
        TEXT,
        STANDARD_FORMAT_PATTERN,
        CUSTOM_FORMAT_PATTERN
    }

    PatternPartType getType();

    int getStartIndex();

    String getText();
}
