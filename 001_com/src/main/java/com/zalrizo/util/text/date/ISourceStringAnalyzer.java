/*
 * Contract for reading the source text that belongs to one pattern part. An analyzer gets the
 * source, a start index, the current part paired with the next one (null at the end) and locale
 * symbols. It returns success and the index after the matched text; formatted results also carry
 * the matched piece.
 */
package com.zalrizo.util.text.date;

import com.zalrizo.util.Pair;

import java.text.DateFormatSymbols;

interface ISourceStringAnalyzer<T extends IPatternPart> {
    interface ISourceStringAnalysisResult {
        int getCurrentSourceStringIndex();
        boolean isSuccess();
    }

    interface IFormattedSourcePart {
        char getPatternLetter();

        String getSourcePart();

        int getSourceIndex();
    }

    interface ISourceDateFormatAnalysisResult extends ISourceStringAnalysisResult {

        IFormattedSourcePart getFormattedSourcePart();

    }

    ISourceStringAnalyzer.ISourceStringAnalysisResult analyzeSourceString(String sourceString,
                                                                          int currentSourceStringIndex,
                                                                          Pair<T, IPatternPart> parts,
                                                                          DateFormatSymbols formatSymbols);
}
