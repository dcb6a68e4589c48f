/*
 * Base for pattern parts made of one letter repeated letterCount times, keeping that letter, its
 * count, its start in the pattern and the handler that reads its source text. The text is built by
 * repeating the letter, so 'y' with count 4 gives "yyyy"; subclasses only supply the part type.
 */
package com.zalrizo.util.text.date;

import java.util.Arrays;

abstract class AbstractFormattedPatternPart implements IFormattedPatternPart {
    private final int startIndex;
    private final String text;
    private final char letter;
    private final int letterCount;
    private final IDateFormatHandler dateFormatHandler;

    public AbstractFormattedPatternPart(int startIndex, char letter, int letterCount, IDateFormatHandler dateFormatHandler) {
        this.startIndex = startIndex;
        this.letter = letter;
        this.letterCount = letterCount;

        // A count of zero gives empty text, and a negative count makes this allocation throw.
        char[] chars = new char[letterCount];
        Arrays.fill(chars, letter);

        text = new String(chars);

        this.dateFormatHandler = dateFormatHandler;
    }

    public char getLetter() {
        return letter;
    }

    public int getLetterCount() {
        return letterCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getText() {
        return text;
    }

    public IDateFormatHandler getDateFormatHandler() {
        return dateFormatHandler;
    }

    public String toString() {
        return "[" + getClass() + "@" + getStartIndex() + "; " + getLetter() + "; " + getLetterCount() + "]";
    }
}
