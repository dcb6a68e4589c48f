/*
 * DateFormat whose patterns extend SimpleDateFormat with custom letters written inside braces,
 * each served by a registered IDateFormatHandler. Compiling a pattern splits it into text,
 * standard and custom parts and builds a SimpleDateFormat from the pattern with the braces and
 * custom letters removed. Parsing walks the parts with per-type analyzers to cut the source into
 * pieces. The standard and text pieces are joined and parsed by that SimpleDateFormat, and then
 * each custom piece is applied to the resulting Date by its handler. Formatting delegates to the
 * SimpleDateFormat, and a pattern must be applied before parse or format is used.
 */
package com.zalrizo.util.text.date;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Pair;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Adds an ability to register a pattern letters handlers to {@link java.text.SimpleDateFormat}
 * If any pattern letter handler fails while parsing, the error is logged and the error index
 * of the parse position is set to the position of its source part
 */
public class SerialDateFormat extends DateFormat {
    private static final long serialVersionUID = 4564670692728169433L;

    private static final char QUOTE = '\'';
    /**
     * Braces enclose custom letters and are recognised only outside quotes; inside quotes they are
     * ordinary text.
     */
    private static final char OPEN_BRACE = '{';
    private static final char CLOSE_BRACE = '}';

    private final Locale locale;
    /**
     * Built once from the locale and passed to every analyzer and handler.
     */
    private final DateFormatSymbols formatSymbols;
    /**
     * Null until a pattern is applied; parse reads its parts directly.
     */
    private CompiledPattern compiledPattern;
    /**
     * Replaced by every applyPattern; it parses the reduced source string and does all formatting.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Kept separately so that a zone set before any pattern exists can be applied to the
     * SimpleDateFormat created later.
     */
    private TimeZone timeZone;

    /**
     * Unquoted characters outside braces that appear here become standard parts; any other
     * character becomes a text part but is still copied into the SimpleDateFormat pattern.
     */
    private static final String PATTERN_LETTERS = "GyMdkHmsSEDFwWahKzZ";

    //map (pattern letter -> date format handler)
    private Map<Character, IDateFormatHandler> handlersByLetter = new HashMap<Character, IDateFormatHandler>();
    /**
     * Holds one analyzer per part type; both formatted types share a single
     * FormattedSourceAnalyzer.
     */
    private Map<IPatternPart.PatternPartType, ISourceStringAnalyzer<? extends IPatternPart>> analyzersByType =
            new HashMap<IPatternPart.PatternPartType, ISourceStringAnalyzer<? extends IPatternPart>>();

    /**
     * Each handler goes through addDateFormatHandler, so a null handler, a pattern letter without
     * case, or two unequal handlers for one letter make construction throw
     * IllegalArgumentException.
     */
    public SerialDateFormat(Locale locale, IDateFormatHandler... dateFormatHandlers) {
        if (locale == null) {
            throw new NullPointerException("Locale cannot be null");
        }

        this.locale = locale;
        this.formatSymbols = new DateFormatSymbols(locale);

        if (dateFormatHandlers != null && dateFormatHandlers.length > 0) {
            for (IDateFormatHandler eachHandler : dateFormatHandlers) {
                addDateFormatHandler(eachHandler);
            }
        }

        initAnalyzers();
    }

    /**
     * A null pattern leaves the instance without a compiled pattern.
     */
    public SerialDateFormat(String pattern, Locale locale, IDateFormatHandler... dateFormatHandlers) {
        this(locale, dateFormatHandlers);

        if (pattern != null) {
            applyPattern(pattern);
        }
    }

    /**
     * @throws IllegalArgumentException if handler is null, its pattern letter is illegal
     * or another handler is already registered for its pattern letter
     * @param handler is date format handler
     */
    protected void addDateFormatHandler(IDateFormatHandler handler) throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null");
        }

        // Only characters that have case pass, so digits, punctuation, the quote and the braces
        // can never be custom letters.
        if (!Character.isUpperCase(handler.getPatternLetter()) && !Character.isLowerCase(handler.getPatternLetter())) {
            throw new IllegalArgumentException(new Formatter().format("Pattern letter '%s' is illegal", handler.getPatternLetter()).toString());
        }

        // Registering an equal handler again is allowed and simply replaces the entry.
        if (hasConflictingHandler(handler)) {
            throw new IllegalArgumentException(new Formatter().format("Handler for pattern letter '%s' is already exists", handler.getPatternLetter()).toString());
        }

        // A custom letter may match a standard letter, because custom letters are looked up only
        // inside braces and for custom parts.
        handlersByLetter.put(handler.getPatternLetter(), handler);
    }

    /**
     * Initializes analyzers for particular part types
     */
    private void initAnalyzers() {
        analyzersByType.put(IPatternPart.PatternPartType.TEXT, new TextSourceAnalyzer());

        // A single instance serves both formatted types, since its only state is its fixed map of
        // analyzers.
        FormattedSourceAnalyzer formattedPatternPartAnalyzer = new FormattedSourceAnalyzer();
        analyzersByType.put(IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN, formattedPatternPartAnalyzer);
        analyzersByType.put(IPatternPart.PatternPartType.STANDARD_FORMAT_PATTERN, formattedPatternPartAnalyzer);
    }

    /**
     * Applies given pattern to this instance.<br/>
     * @param pattern is a pattern to be applied to this instance
     * @throws IllegalArgumentException if pattern letter is illegal or has no handler,
     * if there are unterminated braces around letter(s),
     * if there are unterminated quotes for text
     */
    public void applyPattern(String pattern) {
        // If compiling throws, both the compiled parts and the SimpleDateFormat stay as they were,
        // because each is assigned only after its construction succeeds.
        compiledPattern = compilePattern(pattern);
    }

    /**
     * Also pushes the zone into the current SimpleDateFormat, which does the actual parsing and
     * formatting; the superclass is not called, so the inherited calendar keeps its own zone.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;

        if (simpleDateFormat != null) {
            simpleDateFormat.setTimeZone(timeZone);
        }
    }

    /**
     * Null only while no pattern has been applied and no zone has been set; compiling fills it
     * from the SimpleDateFormat's default.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Walks the compiled parts from left to right, each paired with the part after it, and
     * advances currentSourceStringIndex by whatever each analyzer consumed. Standard and text
     * pieces are joined into str so that it lines up with the compiled SimpleDateFormat pattern;
     * custom pieces are stored by letter. Example: with pattern "yyyy{Q}MM" and source "2024305",
     * if the Q part takes "3", str becomes "202405", which is parsed as yyyyMM, and Q's handler
     * then receives "3". Any failure returns null with the error index set and leaves pp's index
     * at its start.
     */
    public Date parse(String s, ParsePosition pp) {
        IPatternPart[] parts = compiledPattern.parts;
        int startPosition = pp.getIndex();
        int currentSourceStringIndex = startPosition;
        // The linked map keeps first-seen order, so handlers run in the order their letters first
        // appear in the source.
        Map<Character, ISourceStringAnalyzer.IFormattedSourcePart> formattedSourcePartMap = new LinkedHashMap<Character, ISourceStringAnalyzer.IFormattedSourcePart>();

        StringBuilder str = new StringBuilder();
        ISourceStringAnalyzer.ISourceStringAnalysisResult previousPartsAnalysisResult = null;
        Pair<IPatternPart, IPatternPart> patternPartsToAnalyze;
        int firstIndex = 0;
        int secondIndex = firstIndex + 1;
        // A raw type is used because the map holds analyzers for different part types, so the pair
        // is passed without a type check.
        ISourceStringAnalyzer analyzer;
        ISourceStringAnalyzer.ISourceStringAnalysisResult partsAnalysisResult;

        while (firstIndex < parts.length) {
            // The last part is paired with null, which tells number parsing that no field follows.
            patternPartsToAnalyze = new Pair<IPatternPart, IPatternPart>(parts[firstIndex], secondIndex < parts.length ? parts[secondIndex] : null);
            analyzer = analyzersByType.get(parts[firstIndex].getType());

            if (analyzer == null) {
                // The error index is where the previous part ended, or the start position for the
                // first part.
                pp.setErrorIndex(previousPartsAnalysisResult != null
                                     ? previousPartsAnalysisResult.getCurrentSourceStringIndex()
                                     : pp.getIndex());

                return null;
            }

            partsAnalysisResult = analyzer.analyzeSourceString(s, currentSourceStringIndex, patternPartsToAnalyze, formatSymbols);

            if (!partsAnalysisResult.isSuccess()) {
                // The formatted analyzers report failure at the index they were given, so the
                // error points at the start of the failing piece.
                pp.setErrorIndex(partsAnalysisResult.getCurrentSourceStringIndex());

                return null;
            }

            IPatternPart firstPart = patternPartsToAnalyze.getFirst();

            if (firstPart.getType() == IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN) {
                ISourceStringAnalyzer.IFormattedSourcePart formattedSourcePart = 
                        ((ISourceStringAnalyzer.ISourceDateFormatAnalysisResult) partsAnalysisResult).getFormattedSourcePart();

                // Only the first occurrence of a repeated custom letter is kept; later pieces for
                // that letter are consumed from the source but never applied.
                if (formattedSourcePart != null && !formattedSourcePartMap.containsKey(formattedSourcePart.getPatternLetter())) {
                       formattedSourcePartMap.put(formattedSourcePart.getPatternLetter(), formattedSourcePart);
                   }
            } else {
                // The consumed slice is copied exactly as it appears, so str follows compiledText
                // piece by piece.
                str.append(s.substring(currentSourceStringIndex, partsAnalysisResult.getCurrentSourceStringIndex()));
            }

            previousPartsAnalysisResult = partsAnalysisResult;
            currentSourceStringIndex = previousPartsAnalysisResult.getCurrentSourceStringIndex();
            ++firstIndex;
            ++secondIndex;
        }

        // The reduced string is parsed from its own start with a separate position, so pp keeps
        // referring to positions in s.
        Date result = simpleDateFormat.parse(str.toString(), new ParsePosition(0));

        // A rejection by SimpleDateFormat is reported at the start position, because offsets in
        // the reduced string do not map back to s.
        if (result == null) {
            pp.setErrorIndex(startPosition);
            return null;
        }

        // Each handler receives the Date built so far and returns the next one, so later letters
        // see the changes made by earlier ones.
        for (ISourceStringAnalyzer.IFormattedSourcePart eachFormattedSourcePart : formattedSourcePartMap.values()) {
            IDateFormatHandler handler = handlersByLetter.get(eachFormattedSourcePart.getPatternLetter());

            // This case throws instead of returning null as the other parse failures do.
            if (handler == null) {
                throw new IllegalArgumentException(new Formatter().format("Illegal pattern character '%s'", eachFormattedSourcePart.getPatternLetter()).toString());
            }

            try {
                result = handler.parse(result, eachFormattedSourcePart.getSourcePart(), formatSymbols);
            } catch (Exception e) {
                // A handler failure is logged and marked in pp, and parsing fails.
                GlobalSystem.getLogFacility().error().write(e);

                // The error points at the source start of the piece whose handler failed, and the
                // index goes back to where parsing began.
                pp.setErrorIndex(eachFormattedSourcePart.getSourceIndex());
                pp.setIndex(startPosition);
                return null;
            }
        }

        // On success the index moves to the end of s.
        pp.setIndex(s.length());

        return result;
    }

    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        if (simpleDateFormat == null) {
            throw new IllegalArgumentException("Pattern is not applied yet");
        }

        // Custom letters are absent from the SimpleDateFormat pattern, so their fields never
        // appear in the output.
        return simpleDateFormat.format(date, toAppendTo, fieldPosition);
    }

    /**
     * Scans the pattern once, tracking quote and brace state, and classifies each character. It is
     * custom inside braces, standard for an unquoted letter from PATTERN_LETTERS, and text
     * otherwise, which covers quotes, quoted characters and everything else. appendToPart groups
     * consecutive characters into parts and builds compiledText from everything except braces and
     * custom letters. Example: "yyyy{QQ}-MM" gives the parts yyyy, QQ, "-" and MM, and the
     * compiled text "yyyy-MM". The method also creates the SimpleDateFormat and settles the time
     * zone.
     */
    private CompiledPattern compilePattern(String pattern) {
        char[] chars = pattern.toCharArray();
        StringBuilder compiledText = new StringBuilder();
        boolean insideQuotes = false;
        boolean insideBraces = false;
        StringBuilder sb = new StringBuilder();
        IPatternPart.PatternPartType type = null;
        List<IPatternPart> parts = new LinkedList<IPatternPart>();
        // Counts pattern characters other than braces, which skip the increment through continue;
        // the start index of each part is derived from this count.
        int currentIndex = 0;

        // One holder per compile supplies the handlers for every standard part created below.
        StandardFormatHandlerHolder standardFormatHandlerHolder = new StandardFormatHandlerHolder();

        for (char eachChar : chars) {
            //braces mark custom pattern letters; they are neither counted nor passed to SimpleDateFormat
            if (!insideQuotes) {
                switch (eachChar) {
                    case OPEN_BRACE:
                        // Nested or repeated opening braces throw.
                        if (insideBraces) {
                            throw new IllegalArgumentException("Unterminated brace");
                        }
                        insideBraces = true;
                        continue;

                    case CLOSE_BRACE:
                        if (!insideBraces) {
                            throw new IllegalArgumentException("Unterminated brace");
                        }
                        insideBraces = false;
                        continue;

                    //do nothing here
                    default: break;
                }
            }


            // Inside braces every character must be a registered custom letter, so a space or
            // quote there throws.
            if (insideBraces) {
                Character character = eachChar;

                if (!handlersByLetter.containsKey(character)) {
                    throw new IllegalArgumentException(new Formatter().format("Illegal pattern character '%s'", character).toString());
                }

                sb = appendToPart(compiledText, sb, type, IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN, eachChar, currentIndex, insideQuotes, parts, standardFormatHandlerHolder);
                type = IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN;
            } else if (eachChar == QUOTE) {
                sb = appendToPart(compiledText, sb, type, IPatternPart.PatternPartType.TEXT, eachChar, currentIndex, insideQuotes, parts, standardFormatHandlerHolder);
                type = IPatternPart.PatternPartType.TEXT;
                insideQuotes = !insideQuotes;
            } else if (insideQuotes) {
                sb = appendToPart(compiledText, sb, type, IPatternPart.PatternPartType.TEXT, eachChar, currentIndex, insideQuotes, parts, standardFormatHandlerHolder);
                type = IPatternPart.PatternPartType.TEXT;
            } else if (PATTERN_LETTERS.indexOf(eachChar) > -1) {
                sb = appendToPart(compiledText, sb, type, IPatternPart.PatternPartType.STANDARD_FORMAT_PATTERN, eachChar, currentIndex, insideQuotes, parts, standardFormatHandlerHolder);
                type = IPatternPart.PatternPartType.STANDARD_FORMAT_PATTERN;
            } else {
                sb = appendToPart(compiledText, sb, type, IPatternPart.PatternPartType.TEXT, eachChar, currentIndex, insideQuotes, parts, standardFormatHandlerHolder);
                type = IPatternPart.PatternPartType.TEXT;
            }

            ++currentIndex;
        }

        // Flushes the final part; an empty pattern gives no parts at all.
        if (sb.length() > 0 && type != null) {
            parts.add(createPart(sb, type, currentIndex - sb.length(), standardFormatHandlerHolder));
        }

        String compiledPatternText = compiledText.toString();

        // The SimpleDateFormat constructor throws IllegalArgumentException for a pattern it
        // rejects, such as one with an unclosed quote.
        simpleDateFormat = new SimpleDateFormat(compiledPatternText, locale);
        
        // A zone set earlier wins; otherwise the instance adopts the SimpleDateFormat's default,
        // so getTimeZone is non-null from this point on.
        if (timeZone != null) {
            simpleDateFormat.setTimeZone(timeZone);
        } else {
            timeZone = simpleDateFormat.getTimeZone();
        }

        return new CompiledPattern(pattern, compiledPatternText, parts.toArray(new IPatternPart[0]));

    }

    /**
     *
     * @param compiledText pattern text passed to SimpleDateFormat
     * @param builder given text part
     * @param previousType stands for previous part type
     * @param currentType stands for current part type
     * @param currentChar current character to append
     * @param currentIndex stands for current character index
     * @param quoted specifies whether part has been quoted or not
     * @param parts already collected list of parts
     * @param standardFormatHandlerHolder stand handlers holder
     * @return given builder, either reinitialized by new StringBuilder instance or not
     */
    private StringBuilder appendToPart(StringBuilder compiledText, StringBuilder builder,
                                       IPatternPart.PatternPartType previousType,
                                       IPatternPart.PatternPartType currentType,
                                       char currentChar,
                                       int currentIndex,
                                       boolean quoted,
                                       List<IPatternPart> parts,
                                       StandardFormatHandlerHolder standardFormatHandlerHolder) {

        // A type change closes the previous part, whose start is the current index minus the
        // length collected so far.
        if (previousType != null && currentType != previousType) {
            parts.add(createPart(builder, previousType, currentIndex - builder.length(), standardFormatHandlerHolder));
            builder = new StringBuilder();
        } else if (IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN == currentType || IPatternPart.PatternPartType.STANDARD_FORMAT_PATTERN == currentType) {
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != currentChar) {
                parts.add(createPart(builder, previousType, currentIndex - builder.length(), standardFormatHandlerHolder));
                builder = new StringBuilder();
            }
        }

        if (IPatternPart.PatternPartType.CUSTOM_FORMAT_PATTERN != currentType) {
            //custom pattern letters are handled by registered handlers, not by SimpleDateFormat
            compiledText.append(currentChar);
        }

        // Quote characters are kept out of the part text unless the previous compiledText
        // character is also a quote, so "'at'" yields the text at and "''" yields a single quote.
        if (IPatternPart.PatternPartType.TEXT == currentType && currentChar == QUOTE
            && (compiledText.length() < 2 || compiledText.charAt(compiledText.length() - 2) != QUOTE)) {
            return builder;
        }

        builder.append(currentChar);

        return builder;
    }
    
    /**
     * Turns a collected run into a part; a formatted run takes its letter from the first character
     * and its count from the run length, and a custom letter's handler was already checked during
     * the scan.
     */
    private IPatternPart createPart(StringBuilder text,
                                    IPatternPart.PatternPartType type,
                                    int startIndex,
                                    StandardFormatHandlerHolder standardFormatHandlerHolder) {

        switch (type) {
            case TEXT:
                return new TextPatternPart(startIndex, text.toString());

            case CUSTOM_FORMAT_PATTERN:
                Character character = text.charAt(0);
                IDateFormatHandler handler = handlersByLetter.get(character);
                return new CustomFormatPatternPart(startIndex, text.charAt(0), text.length(), handler);

            case STANDARD_FORMAT_PATTERN:
                IDateFormatHandler standardHandler = standardFormatHandlerHolder.getHandler(text.charAt(0));
                return new StandardFormatPatternPart(startIndex, text.charAt(0), text.length(), standardHandler);

            default: return null;
        }

    }

    /**
     * A conflict means that another handler, not equal by equals, already owns the letter.
     */
    private boolean hasConflictingHandler(IDateFormatHandler handler) {
        Character key = handler.getPatternLetter();

        IDateFormatHandler registeredHandler = handlersByLetter.get(key);

        if (registeredHandler != null && !registeredHandler.equals(handler)) {
            return true;
        }

        return false;
    }

    /**
     * Immutable result of one compile: the original pattern, the text given to SimpleDateFormat
     * and the ordered parts that parse walks.
     */
    private static final class CompiledPattern {
        private final String pattern;
        private final String compiledText;
        private final IPatternPart[] parts;

        CompiledPattern(String pattern, String compiledText, IPatternPart[] parts) {
            this.pattern = pattern;
            this.compiledText = compiledText;
            this.parts = parts;
        }
    }

}
