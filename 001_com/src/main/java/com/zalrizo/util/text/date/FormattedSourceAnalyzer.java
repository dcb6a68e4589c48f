/*
 * Cuts off the source text for one formatted pattern part, meaning a run of one repeated letter,
 * by dispatching on the presentation its handler reports. The constructor builds one analyzer per
 * presentation. The text analyzer keeps the longest prefix the handler accepts, the number
 * analyzer reads a run of digits that may be signed for YEAR, and the month analyzer picks number
 * or text by letter count. Each call receives the current part and the one after it, so a number
 * can be capped at its letter count when the next part could also begin with a digit. Results
 * carry the new index and, on success, the matched text with its letter and start index.
 */
package com.zalrizo.util.text.date;

import com.zalrizo.util.Pair;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;

class FormattedSourceAnalyzer implements ISourceStringAnalyzer<IFormattedPatternPart> {

    /**
     * Letter-count threshold for months: with 3, 'M' and 'MM' are read as digits, while 'MMM' and
     * longer are read as text.
     */
    private static final int LETTER_COUNT_LIMIT = 3;

    //map (source presentation -> source string analyzer)
    private Map<IDateFormatHandler.SourcePresentation, ISourceStringAnalyzer<IFormattedPatternPart>>
            analyzersByPresentation = new HashMap<IDateFormatHandler.SourcePresentation, ISourceStringAnalyzer<IFormattedPatternPart>>();

    FormattedSourceAnalyzer() {
        // The text and unsigned number analyzers are shared between several presentations
        ISourceStringAnalyzer<IFormattedPatternPart> textAnalyzer = new FormattedTextSourceAnalyzer();
        ISourceStringAnalyzer<IFormattedPatternPart> unsignedNumberAnalyzer = new NumberSourceAnalyzer(false);
        ISourceStringAnalyzer<IFormattedPatternPart> signedNumberAnalyzer = new NumberSourceAnalyzer(true);
        // The month analyzer reuses the same text and unsigned number instances, so in each branch
        // it behaves exactly like those presentations.
        ISourceStringAnalyzer<IFormattedPatternPart> monthAnalyzer = new MonthSourceAnalyzer(textAnalyzer, unsignedNumberAnalyzer);

        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.TEXT, textAnalyzer);
        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.NUMBER, unsignedNumberAnalyzer);
        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.YEAR, signedNumberAnalyzer);
        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.MONTH, monthAnalyzer);
        // Both time zone presentations are matched as text, so the handler's isSourceLegal alone
        // decides how long the zone piece is.
        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.GENERAL_TIME_ZONE, textAnalyzer);
        analyzersByPresentation.put(IDateFormatHandler.SourcePresentation.RFC_822_TIME_ZONE, textAnalyzer);
    }

    /**
     * Fails without consuming when the index is at or past the end of the source or the first part
     * has no handler; otherwise the result comes wholly from the analyzer chosen for the handler's
     * presentation.
     */
    public ISourceStringAnalyzer.ISourceStringAnalysisResult analyzeSourceString(String sourceString, int currentSourceStringIndex,
                                                                                 Pair<IFormattedPatternPart, IPatternPart> parts,
                                                                                 DateFormatSymbols formatSymbols) {
        // An empty remainder can never match, because every analyzer here needs at least one
        // character.
        if (sourceString.length() <= currentSourceStringIndex) {
            return new CustomFormatSourceAnalysisResult(false, currentSourceStringIndex, null);
        }

        IDateFormatHandler dateFormatHandler = parts.getFirst().getDateFormatHandler();

        if (dateFormatHandler == null) {
            return new CustomFormatSourceAnalysisResult(false, currentSourceStringIndex, null);
        }

        //delegate analysis to particular analyzer based on current dateFormatPart source presentation
        return getAnalyzer(dateFormatHandler.getSourcePresentation())
                .analyzeSourceString(sourceString,
                        currentSourceStringIndex,
                        parts,
                        formatSymbols);
    }

    private ISourceStringAnalyzer<IFormattedPatternPart> getAnalyzer(IDateFormatHandler.SourcePresentation sourcePresentation) {
        return analyzersByPresentation.get(sourcePresentation);
    }

    /**
     * Immutable record of what one formatted part matched: its pattern letter, the matched text
     * and the source index where that text starts, which SerialDateFormat uses as the error index
     * if the handler later fails.
     */
    private static class FormattedSourcePart implements ISourceStringAnalyzer.IFormattedSourcePart {
        private final char patternLetter;
        private final String sourcePart;
        private final int sourceIndex;

        FormattedSourcePart(char patternLetter, String sourcePart, int sourceIndex) {
            this.patternLetter = patternLetter;
            this.sourcePart = sourcePart;
            this.sourceIndex = sourceIndex;
        }

        public char getPatternLetter() {
            return patternLetter;
        }

        public String getSourcePart() {
            return sourcePart;
        }

        public int getSourceIndex() {
            return sourceIndex;
        }
    }

    /**
     * Result type returned by every analyzer in this file; on failure the source part is null and
     * the index is the one passed in, so callers read the error position from it.
     */
    private static class CustomFormatSourceAnalysisResult extends AbstractSourceStringAnalysisResult
                                                          implements ISourceStringAnalyzer.ISourceDateFormatAnalysisResult {

        private final ISourceStringAnalyzer.IFormattedSourcePart formattedSourcePart;

        CustomFormatSourceAnalysisResult(boolean success,
                                         int currentSourceStringIndex,
                                         ISourceStringAnalyzer.IFormattedSourcePart formattedSourcePart) {
            super(success, currentSourceStringIndex);

            this.formattedSourcePart = formattedSourcePart;
        }

        public ISourceStringAnalyzer.IFormattedSourcePart getFormattedSourcePart() {
            return formattedSourcePart;
        }
    }

    /**
     * Counts leading characters of sourceString that are digits, stopping at the first other
     * character or once maxIndex characters are counted; with canHaveLeadingSign, a '+' or '-' at
     * index 0 also counts. Example: "-12ab" gives 3 with sign allowed and 0 without; "20240512"
     * with maxIndex 4 gives 4; a lone "-" gives 1. Character.isDigit also accepts non-ASCII
     * digits.
     */
    protected static int getSerialDigitsCount(String sourceString, int maxIndex, boolean canHaveLeadingSign) {
        char[] chars = sourceString.toCharArray();
        int i = 0;

        // The maxIndex test is an equality, so a maxIndex beyond the string length leaves the
        // array length as the only bound, and a maxIndex of 0 counts nothing.
        for (; i < chars.length && i != maxIndex; ++i) {
            if (!Character.isDigit(chars[i]) && !(canHaveLeadingSign && i == 0 && (chars[i] == '-' || chars[i] == '+'))) {
                break;
            }
        }

        return i;
    }

    /**
     * Tries every prefix of the remaining source, from length 1 upward, and keeps the last one the
     * handler accepts, so the longest legal prefix wins even if shorter ones fail in between.
     * Example: if the rest is "Mon, 5" and the handler accepts only "Mon", the result is "Mon" and
     * the index advances by 3. This costs one handler call per remaining character. The handler is
     * not null-checked here because the dispatcher has already rejected a null handler.
     */
    protected static class FormattedTextSourceAnalyzer implements ISourceStringAnalyzer<IFormattedPatternPart> {

        public ISourceStringAnalyzer.ISourceStringAnalysisResult analyzeSourceString(String sourceString,
                                                                                     int currentSourceStringIndex,
                                                                                     Pair<IFormattedPatternPart, IPatternPart> parts,
                                                                                     DateFormatSymbols formatSymbols) {
            String result = null;
            String restString = sourceString.substring(currentSourceStringIndex);
            IDateFormatHandler dateFormatHandler = parts.getFirst().getDateFormatHandler();

            for (int i = 1; i <= restString.length(); ++i) {
                String partialResult = restString.substring(0, i);

                if (dateFormatHandler.isSourceLegal(partialResult, parts.getFirst().getLetterCount(), formatSymbols)) {
                    result = partialResult;
                }
            }

            if (result == null) {
                return new CustomFormatSourceAnalysisResult(false, currentSourceStringIndex, null);
            }

            return new CustomFormatSourceAnalysisResult(true,
                    currentSourceStringIndex + result.length(),
                    new FormattedSourcePart(parts.getFirst().getLetter(),
                                          result,
                                          currentSourceStringIndex));
        }

    }

    /**
     * Reads a run of digits for the current part, optionally with a leading sign. The run is
     * unbounded unless the next part could also begin with a digit, in which case it is capped at
     * this part's letter count. Example: with letter count 4, source "20240512" and a NUMBER next
     * part, the result is "2024" and the index advances by 4; without the cap, all eight digits
     * would be taken.
     */
    protected static class NumberSourceAnalyzer implements ISourceStringAnalyzer<IFormattedPatternPart> {
        /**
         * As wired in the outer constructor, only the YEAR analyzer has this set, which lets a
         * leading '+' or '-' count as part of the run.
         */
        private final boolean allowSign;

        protected NumberSourceAnalyzer(boolean allowSign) {
            this.allowSign = allowSign;
        }

        public ISourceStringAnalyzer.ISourceStringAnalysisResult analyzeSourceString(String sourceString,
                                                                                     int currentSourceStringIndex,
                                                                                     Pair<IFormattedPatternPart, IPatternPart> parts,
                                                                                     DateFormatSymbols formatSymbols) {
            boolean useLetterCount = false;

            // With no next part this is the last field, so it takes every digit left.
            if (parts.getSecond() != null) {
                switch (parts.getSecond().getType()) {
                    case CUSTOM_FORMAT_PATTERN:
                    case STANDARD_FORMAT_PATTERN:
                        // Note the substring starts right after the capped field, so the check
                        // below looks at the first character of the text that follows it.
                        int upToIndex = currentSourceStringIndex + parts.getFirst().getLetterCount();

                        String sourceSubstring = null;

                        if (upToIndex < sourceString.length()) {
                            sourceSubstring = sourceString.substring(upToIndex);
                        }

                        useLetterCount = isNumberCompatible((IFormattedPatternPart) parts.getSecond(), sourceSubstring);
                        break;

                    // A literal text part that begins with a digit also needs the cap; otherwise
                    // the digit run would swallow that literal.
                    case TEXT:
                        if (parts.getSecond() != null) {
                            useLetterCount = startsWithDigit(parts.getSecond().getText());
                        }
                        break;

                }
            }

            // This limit counts characters from currentSourceStringIndex, unlike the absolute
            // upToIndex above; when uncapped, the full source length only means the end of the
            // string stops the count.
            int upToIndex = useLetterCount ? parts.getFirst().getLetterCount() : sourceString.length();
            int serialDigitsCount = getSerialDigitsCount(sourceString.substring(currentSourceStringIndex), upToIndex, allowSign);

            // No digit, or sign, at the current position fails without consuming anything.
            if (serialDigitsCount == 0) {
                return new CustomFormatSourceAnalysisResult(false, currentSourceStringIndex, null);
            }

            String result = sourceString.substring(currentSourceStringIndex, currentSourceStringIndex + serialDigitsCount);
            IDateFormatHandler dateFormatHandler = parts.getFirst().getDateFormatHandler();

            // Unlike the text analyzer, this accepts the digits as they are when there is no
            // handler.
            if (dateFormatHandler != null && !dateFormatHandler.isSourceLegal(result, parts.getFirst().getLetterCount(), formatSymbols)) {
                return new CustomFormatSourceAnalysisResult(false, currentSourceStringIndex, null);
            }

            return new CustomFormatSourceAnalysisResult(true,
                currentSourceStringIndex + serialDigitsCount,
                new FormattedSourcePart(parts.getFirst().getLetter(),
                    result,
                    currentSourceStringIndex));
        }

        /**
         * Decides whether the next formatted part could start with a digit. It is true for NUMBER
         * and YEAR, true for MONTH only below the letter-count limit, and true for TEXT only when
         * the source just after this field's capped width starts with a digit. Any other
         * presentation, or a missing handler or presentation, gives false. Example: a next part
         * 'MMM' gives false, so this part reads all its digits.
         */
        private boolean isNumberCompatible(IFormattedPatternPart partToCompatibilityCheck, String sourceStringSubstring) {
            IDateFormatHandler dateFormatHandler = partToCompatibilityCheck.getDateFormatHandler();

            if (dateFormatHandler == null || dateFormatHandler.getSourcePresentation() == null) {
                return false;
            }

            switch (dateFormatHandler.getSourcePresentation()) {
                case TEXT:
                    return startsWithDigit(sourceStringSubstring);
                case MONTH:
                    return partToCompatibilityCheck.getLetterCount() < LETTER_COUNT_LIMIT;
                case NUMBER:
                case YEAR:
                    return true;
                default:
                    return false;
            }

        }

        /**
         * Null and empty strings count as not starting with a digit.
         */
        private boolean startsWithDigit(String str) {
            return str != null && str.length() > 0 && Character.isDigit(str.charAt(0));
        }
    }

    /**
     * Chooses by the current part's letter count: below 3 it reads an unsigned number, so 'M' or
     * 'MM' take "5" or "05"; at 3 or more it reads text checked by the handler.
     */
    protected static class MonthSourceAnalyzer implements ISourceStringAnalyzer<IFormattedPatternPart> {
        private final ISourceStringAnalyzer<IFormattedPatternPart> textAnalyzer;
        private final ISourceStringAnalyzer<IFormattedPatternPart> numberAnalyzer;

        protected MonthSourceAnalyzer(ISourceStringAnalyzer<IFormattedPatternPart> textAnalyzer,
                                      ISourceStringAnalyzer<IFormattedPatternPart> numberAnalyzer) {
            this.textAnalyzer = textAnalyzer;
            this.numberAnalyzer = numberAnalyzer;
        }

        public ISourceStringAnalyzer.ISourceStringAnalysisResult analyzeSourceString(String sourceString,
                                                                                     int currentSourceStringIndex,
                                                                                     Pair<IFormattedPatternPart, IPatternPart> parts,
                                                                                     DateFormatSymbols formatSymbols) {
            return parts.getFirst().getLetterCount() < LETTER_COUNT_LIMIT
                    ? numberAnalyzer.analyzeSourceString(sourceString, currentSourceStringIndex, parts, formatSymbols)
                    : textAnalyzer.analyzeSourceString(sourceString, currentSourceStringIndex, parts, formatSymbols);
        }
    }

}
