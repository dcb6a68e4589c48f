/*
 * Pattern part for a repeated letter, with the handler that reads it.
 */
package com.zalrizo.util.text.date;

interface IFormattedPatternPart extends IPatternPart {
    char getLetter();
    int getLetterCount();
    IDateFormatHandler getDateFormatHandler();
}
