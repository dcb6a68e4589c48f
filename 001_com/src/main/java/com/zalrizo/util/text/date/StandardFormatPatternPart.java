package com.zalrizo.util.text.date;

/**
 * Class <code>StandardFormatPatternPart</code> represents a pattern part
 * defined by a standard date formatting token
 */
class StandardFormatPatternPart extends AbstractFormattedPatternPart {

	public StandardFormatPatternPart(int startIdx, char patternLetter, int letterCount, IDateFormatHandler handler) {
		super(startIdx, patternLetter, letterCount, handler);
	}

	public PatternPartType getType() {
		return PatternPartType.STANDARD_FORMAT_PATTERN;
	}
	
}
